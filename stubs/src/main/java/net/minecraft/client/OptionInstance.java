// Stand-in for Minecraft's option row model: a value with its caption, tooltip, allowed values and
// the widget that edits it (a cycle button for choices, a slider for ranges).
package net.minecraft.client;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * A value with its caption, tooltip, allowed values and editing widget; a change that passes
 * validation and differs from the current value reaches onValueUpdate, and a widget click cycles
 * or sets it.
 */
public final class OptionInstance<T> {
    public static final Enum<Boolean> BOOLEAN_VALUES = new Enum<>(List.of(Boolean.TRUE, Boolean.FALSE),
        Codec.STRING.xmap(Boolean::parseBoolean, String::valueOf));

    private final Component caption;
    private final TooltipSupplier<T> tooltip;
    private final CaptionBasedToString<T> toString;
    private final ValueSet<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public OptionInstance(String captionKey, TooltipSupplier<T> tooltip, CaptionBasedToString<T> toString,
                          ValueSet<T> values, T initialValue, Consumer<T> onValueUpdate) {
        this.caption = Component.translatable(captionKey);
        this.tooltip = tooltip;
        this.toString = toString;
        this.values = values;
        this.value = initialValue;
        this.onValueUpdate = onValueUpdate;
    }

    public T get() {
        return value;
    }

    public void set(T newValue) {
        // This stub repairs an invalid value (the first entry of a list, or a range clamped to its
        // bounds); the game instead rejects it and falls back to the option's initial value,
        // logging an error.
        T valid = values.validate(newValue);
        if (!Objects.equals(value, valid)) {
            value = valid;
            onValueUpdate.accept(valid);
        }
    }

    public AbstractWidget createButton(Options options, int x, int y, int width) {
        return values.createButton(this, x, y, width);
    }

    Component label() {
        return toString.toString(caption, value);
    }

    @Nullable
    Tooltip tooltip() {
        return tooltip.apply(value);
    }

    public interface TooltipSupplier<T> {
        @Nullable
        Tooltip apply(T value);
    }

    public interface CaptionBasedToString<T> {
        Component toString(Component caption, T value);
    }

    public interface ValueSet<T> {
        T validate(T value);

        AbstractWidget createButton(OptionInstance<T> option, int x, int y, int width);
    }

    public record Enum<T>(List<T> values, Codec<T> codec) implements ValueSet<T> {
        @Override
        public T validate(T value) {
            return values.contains(value) ? value : values.get(0);
        }

        @Override
        public AbstractWidget createButton(OptionInstance<T> option, int x, int y, int width) {
            return new CycleButton<>(option, this, x, y, width);
        }
    }

    public record IntRange(int minInclusive, int maxInclusive) implements ValueSet<Integer> {
        @Override
        public Integer validate(Integer value) {
            return Mth.clamp(value, minInclusive, maxInclusive);
        }

        @Override
        public AbstractWidget createButton(OptionInstance<Integer> option, int x, int y, int width) {
            return new SliderButton(option, this, x, y, width);
        }
    }

    /** A click moves to the next value. */
    public static class CycleButton<T> extends AbstractWidget {
        private final OptionInstance<T> option;
        private final Enum<T> values;

        CycleButton(OptionInstance<T> option, Enum<T> values, int x, int y, int width) {
            super(x, y, width, 20, option.label());
            this.option = option;
            this.values = values;
            setTooltip(option.tooltip());
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            List<T> all = values.values();
            option.set(all.get((all.indexOf(option.get()) + 1) % all.size()));
            setMessage(option.label());
            setTooltip(option.tooltip());
        }
    }

    /** A click sets the value under the mouse; it reaches the option only when applied. */
    public static class SliderButton extends AbstractWidget {
        private final OptionInstance<Integer> option;
        private final IntRange range;
        private int unsaved;

        SliderButton(OptionInstance<Integer> option, IntRange range, int x, int y, int width) {
            super(x, y, width, 20, option.label());
            this.option = option;
            this.range = range;
            this.unsaved = option.get();
            setTooltip(option.tooltip());
        }

        @Override
        public void onClick(double mouseX, double mouseY) {
            double fraction = Mth.clamp((mouseX - getX()) / (double) getWidth(), 0.0, 1.0);
            unsaved = (int) Math.round(range.minInclusive() + fraction * (range.maxInclusive() - range.minInclusive()));
        }

        public void applyUnsavedValue() {
            option.set(unsaved);
            setMessage(option.label());
        }
    }
}
