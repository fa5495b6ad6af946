// Stand-in for Minecraft's component helpers: only the members this mod calls.
package net.minecraft.network.chat;

import java.util.Collection;

public class ComponentUtils {
    public static MutableComponent formatList(Collection<? extends Component> elements, Component separator) {
        MutableComponent list = Component.literal("");
        boolean first = true;
        for (Component element : elements) {
            if (!first) {
                list.append(separator);
            }
            list.append(element);
            first = false;
        }
        return list;
    }
}
