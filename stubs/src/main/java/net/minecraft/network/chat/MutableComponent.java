// Stand-in for Minecraft's mutable text component: own text (literal or translated) followed by
// appended siblings; styles are not kept (nothing is drawn).
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.resources.language.I18n;

public class MutableComponent implements Component {
    private final String key;
    private final String literal;
    private final String fallback;
    private final Object[] args;
    private final List<Component> siblings = new ArrayList<>();

    MutableComponent(String key, String literal, String fallback, Object[] args) {
        this.key = key;
        this.literal = literal;
        this.fallback = fallback;
        this.args = args;
    }

    /**
     * The style argument is ignored in this stub and nothing changes; in Minecraft, withStyle
     * applies the formatting to this component's style before returning it.
     */
    public MutableComponent withStyle(ChatFormatting style) {
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(key, literal, fallback, args);
        copy.siblings.addAll(siblings);
        return copy;
    }

    @Override
    public String getString() {
        StringBuilder text = new StringBuilder();
        if (literal != null) {
            text.append(literal);
        } else {
            Object[] shown = Arrays.stream(args).map(a -> a instanceof Component c ? c.getString() : a).toArray();
            String format = I18n.exists(key) || fallback == null ? I18n.get(key) : fallback;
            text.append(String.format(format, shown));
        }
        siblings.forEach(sibling -> text.append(sibling.getString()));
        return text.toString();
    }

    @Override
    public String toString() {
        return getString();
    }
}
