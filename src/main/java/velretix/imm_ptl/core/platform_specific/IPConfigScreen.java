/*
 * Builds the mod's settings screen: addOptions lays out section headings and one row per config
 * field, each made by bool, range or choice and registered through add, which records an Edit
 * holding the row's starting value and a setter into IPConfig. The rows' own change callbacks do
 * nothing, so editing touches no config. Only on close does applyChanges compare each row with its
 * starting value, push the changed ones through their setters and save the file once. Changed
 * options listed in ON_WORLD_LOAD also raise a toast, but only while a world is open.
 */
package velretix.imm_ptl.core.platform_specific;

import com.mojang.serialization.Codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.MultiLineTextWidget;
import net.minecraft.client.gui.components.OptionsList;
import net.minecraft.client.gui.components.StringWidget;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.components.toasts.SystemToast;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.options.OptionsSubScreen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

import velretix.imm_ptl.core.IPGlobal;

public class IPConfigScreen extends OptionsSubScreen {
    
    /**
     * Prefix of every translation key used here; optionKey builds per-option keys from it as KEY +
     * "option." + field.
     */
    private static final String KEY = "text.autoconfig.immersive_portals.";
    
    /**
     * Options that only take effect when a world is loaded, so changing them needs a rejoin.
     * They get a gold asterisk, a tooltip note and a toast when changed in a world.
     */
    private static final Set<String> ON_WORLD_LOAD = Set.of(
        "clientTolerantVersionMismatchWithServer", "enableDatapackPortalGen"
    );
    
    /**
     * Filled in the order rows are added and read only in applyChanges.
     */
    private final List<Edit<?>> edits = new ArrayList<>();
    
    public IPConfigScreen(Screen parent) {
        super(parent, Minecraft.getInstance().options,
            Component.translatable(KEY + "title"));
    }
    
    @Override
    protected void addContents() {
        // The inherited list must be set to a Rows before addOptions runs, because add calls
        // list.addBig and addOptions casts list to Rows.
        list = layout.addToContents(new Rows(minecraft, width, this));
        addOptions();
    }
    
    protected void addOptions() {
        // Config values are read once here to seed the rows; the seeded values become each Edit's
        // shown value, which is what later counts as unchanged.
        IPConfig c = IPConfig.getConfig();
        Rows rows = (Rows) list;
        
        // Gold legend line that explains the gold asterisk added by caption to options needing a
        // world reload.
        rows.addText(heading(Component.translatable(KEY + "onWorldLoad")
            .withStyle(ChatFormatting.GOLD)));
        rows.addText(heading(Component.translatable(KEY + "category.client")));
        // Sliders clamp their start value, so a stored maxPortalLayer of 20 shows as 10 and stays
        // 20 in the config unless the slider is moved, since only changed rows are written.
        range("maxPortalLayer", 0, 10, c.maxPortalLayer, (o, v) -> o.maxPortalLayer = v);
        bool("lagAttackProof", c.lagAttackProof, (o, v) -> o.lagAttackProof = v);
        bool("enableCrossPortalSound", c.enableCrossPortalSound, (o, v) -> o.enableCrossPortalSound = v);
        bool("pureMirror", c.pureMirror, (o, v) -> o.pureMirror = v);
        bool("renderYourselfInPortal", c.renderYourselfInPortal, (o, v) -> o.renderYourselfInPortal = v);
        bool("correctCrossPortalEntityRendering", c.correctCrossPortalEntityRendering, (o, v) -> o.correctCrossPortalEntityRendering = v);
        bool("reducedPortalRendering", c.reducedPortalRendering, (o, v) -> o.reducedPortalRendering = v);
        range("dimensionStackViewDistance", 0, 256, c.dimensionStackViewDistance, (o, v) -> o.dimensionStackViewDistance = v);
        bool("netherPortalOverlay", c.netherPortalOverlay, (o, v) -> o.netherPortalOverlay = v);
        bool("enableNetherPortalEffect", c.enableNetherPortalEffect, (o, v) -> o.enableNetherPortalEffect = v);
        bool("enableClientPerformanceAdjustment", c.enableClientPerformanceAdjustment, (o, v) -> o.enableClientPerformanceAdjustment = v);
        // Listed in ON_WORLD_LOAD, so it gets the asterisk, the tooltip note and a toast if
        // changed in a world.
        bool("clientTolerantVersionMismatchWithServer", c.clientTolerantVersionMismatchWithServer, (o, v) -> o.clientTolerantVersionMismatchWithServer = v);
        bool("compatibilityRenderMode", c.compatibilityRenderMode, (o, v) -> o.compatibilityRenderMode = v);
        
        rows.addText(heading(Component.translatable(KEY + "category.default")));
        // Width 310 matches the heading widgets so the note lines up with the section titles.
        MultiLineTextWidget note = new MultiLineTextWidget(
            Component.translatable(KEY + "category.default.note"), font
        ).setMaxWidth(310).setCentered(true);
        note.setColor(ChatFormatting.GRAY.getColor());
        rows.addText(note);
        // Enum options cycle through the constants in declaration order.
        choice("netherPortalMode", IPGlobal.NetherPortalMode.class, c.netherPortalMode, (o, v) -> o.netherPortalMode = v);
        choice("endPortalMode", IPGlobal.EndPortalMode.class, c.endPortalMode, (o, v) -> o.endPortalMode = v);
        bool("enableMirrorCreation", c.enableMirrorCreation, (o, v) -> o.enableMirrorCreation = v);
        bool("enableWarning", c.enableWarning, (o, v) -> o.enableWarning = v);
        bool("lightVanillaNetherPortalWhenCrouching", c.lightVanillaNetherPortalWhenCrouching, (o, v) -> o.lightVanillaNetherPortalWhenCrouching = v);
        bool("enableServerPerformanceAdjustment", c.enableServerPerformanceAdjustment, (o, v) -> o.enableServerPerformanceAdjustment = v);
        // Also in ON_WORLD_LOAD, like clientTolerantVersionMismatchWithServer above.
        bool("enableDatapackPortalGen", c.enableDatapackPortalGen, (o, v) -> o.enableDatapackPortalGen = v);
        range("indirectLoadingRadiusCap", 1, 32, c.indirectLoadingRadiusCap, (o, v) -> o.indirectLoadingRadiusCap = v);
        range("regularPortalLengthLimit", 3, 64, c.regularPortalLengthLimit, (o, v) -> o.regularPortalLengthLimit = v);
        range("scaleLimit", 8, 128, c.scaleLimit, (o, v) -> o.scaleLimit = v);
        bool("easeCreativePermission", c.easeCreativePermission, (o, v) -> o.easeCreativePermission = v);
        bool("easeCommandStickPermission", c.easeCommandStickPermission, (o, v) -> o.easeCommandStickPermission = v);
        bool("portalsChangeGravityByDefault", c.portalsChangeGravityByDefault, (o, v) -> o.portalsChangeGravityByDefault = v);
        bool("portalWandUsableOnSurvivalMode", c.portalWandUsableOnSurvivalMode, (o, v) -> o.portalWandUsableOnSurvivalMode = v);
        bool("shipMountedPortals", c.shipMountedPortals, (o, v) -> o.shipMountedPortals = v);
    }
    
    /** A section heading row. */
    private StringWidget heading(Component text) {
        // Full row width of 310 and 20 high, so the heading occupies a whole entry of the list.
        return new StringWidget(310, 20, text, font);
    }
    
    @Override
    public void onClose() {
        if (list != null) list.applyUnsavedChanges(); // commit any slider value not yet applied
        // Must follow applyUnsavedChanges so a slider still being dragged is compared with its
        // final value, and must come before returning to the parent screen.
        applyChanges();
        minecraft.setScreen(lastScreen);
    }
    
    /** Writes the edited values back and persists the config once, on Done/close. */
    private void applyChanges() {
        // Only rows whose current value differs from their starting value are written, so fields
        // the user never touched keep whatever the config held, including out-of-range or null
        // values that the rows displayed clamped or defaulted.
        List<Edit<?>> changed = edits.stream().filter(Edit::changed).toList();
        // Nothing changed means no setter call, no file write and no toast.
        if (changed.isEmpty()) return;
        IPConfig config = IPConfig.getConfig();
        changed.forEach(edit -> apply(edit, config));
        // one write for the whole batch, not one per value
        config.saveConfigFile();
        
        // Changed options that only apply on world load can't take effect without rejoining.
        // Toast only when actually in a world so users see why and what.
        List<Component> needWorldLoad = changed.stream()
            .filter(edit -> ON_WORLD_LOAD.contains(edit.field()))
            .<Component>map(edit -> Component.translatable(optionKey(edit.field())))
            .toList();
        // A null level means no world is loaded, and then the setting will simply apply on the
        // next load, so no toast is shown.
        if (!needWorldLoad.isEmpty() && minecraft.level != null) {
            // The message lists the translated names of the changed world-load options joined by
            // ", "; if both were changed, both names appear in one toast.
            minecraft.getToasts().addToast(SystemToast.multiline(
                minecraft, new SystemToast.SystemToastId(8000L),
                Component.translatable(KEY + "onWorldLoad.toast.title"),
                Component.translatable(KEY + "onWorldLoad.toast",
                    ComponentUtils.formatList(needWorldLoad, Component.literal(", ")))
            ));
        }
    }
    
    // Captures Edit's wildcard so the typed setter can be applied without the unchecked warning.
    private static <T> void apply(Edit<T> edit, IPConfig config) {
        // Reads the row's current value and hands it to the setter, which assigns the matching
        // IPConfig field.
        edit.setter().accept(config, edit.instance().get());
    }
    
    private static String optionKey(String field) {
        return KEY + "option." + field;
    }
    
    /** Register a row and make sure its current value gets persisted on exit. */
    private <T> void add(String field, OptionInstance<T> instance, BiConsumer<IPConfig, T> setter) {
        // shown is taken from the instance, not from the config, so it is the clamped or defaulted
        // value the row actually started with.
        edits.add(new Edit<>(field, instance, instance.get(), setter));
        list.addBig(instance);
    }
    
    /** Tooltip from the option's @Tooltip key, plus a gold note for fields needing a world reload. */
    private static <T> OptionInstance.TooltipSupplier<T> tooltip(String field) {
        // For example pureMirror looks up KEY + "option.pureMirror.@Tooltip"; the key is used only
        // if the current language defines it.
        String tooltipKey = optionKey(field) + ".@Tooltip";
        MutableComponent text = I18n.exists(tooltipKey)
            ? Component.translatable(tooltipKey) : null;
        if (ON_WORLD_LOAD.contains(field)) {
            MutableComponent note = Component.translatable(KEY + "onWorldLoad")
                .withStyle(ChatFormatting.GOLD);
            // A world-load option with no tooltip text gets the gold note alone; otherwise the
            // note follows the text after a blank line.
            text = text == null ? note : text.append("\n\n").append(note);
        }
        // When there is neither tooltip text nor a note, the supplier returns null and the row has
        // no tooltip.
        Tooltip result = text == null ? null : Tooltip.create(text);
        return value -> result; // one shared instance — it holds no per-widget state
    }
    
    /** Appends a gold (*) marker to a field's caption if it needs a world reload. */
    private static Component caption(String field, Component caption) {
        // The caption is copied before appending, so the component passed in is left unmodified.
        return ON_WORLD_LOAD.contains(field)
            ? caption.copy().append(Component.literal("*").withStyle(ChatFormatting.GOLD))
            : caption;
    }
    
    private void bool(String field, boolean value, BiConsumer<IPConfig, Boolean> setter) {
        // The change callback is empty on purpose: values are only written in applyChanges on
        // close, so toggling back and forth before closing writes nothing.
        add(
            field,
            new OptionInstance<>(
                optionKey(field),
                tooltip(field),
                (caption, v) -> Options.genericValueLabel(
                    caption(field, caption), CommonComponents.optionStatus(v)
                ),
                OptionInstance.BOOLEAN_VALUES,
                value,
                v -> {
                }
            ),
            setter
        );
    }
    
    private void range(String field, int min, int max, int value, BiConsumer<IPConfig, Integer> setter) {
        // The start value is clamped into [min, max], so a stored 0 for regularPortalLengthLimit
        // (range 3 to 64) shows as 3.
        add(
            field,
            new OptionInstance<>(
                optionKey(field),
                tooltip(field),
                (caption, v) -> Options.genericValueLabel(caption(field, caption), v),
                new OptionInstance.IntRange(min, max),
                Mth.clamp(value, min, max),
                v -> {
                }
            ),
            setter
        );
    }
    
    @SuppressWarnings("unchecked")
    private <E extends Enum<E>> void choice(String field, Class<E> type, E value, BiConsumer<IPConfig, E> setter) {
        // Constants come in declaration order; a null stored value falls back to the first of
        // them.
        List<E> values = Arrays.asList(type.getEnumConstants());
        // Converts by constant name; a name that matches no constant makes Enum.valueOf throw.
        Codec<E> codec = Codec.STRING.xmap(name -> Enum.valueOf(type, name), Enum::name);
        // Labels use the key optionKey(field) + "." + constant name and fall back to the bare
        // constant name when that key has no translation.
        add(
            field,
            new OptionInstance<>(
                optionKey(field),
                tooltip(field),
                (caption, v) -> Options.genericValueLabel(
                    caption(field, caption),
                    Component.translatableWithFallback(
                        optionKey(field) + "." + v.name(), v.name()
                    )
                ),
                new OptionInstance.Enum<>(values, codec),
                value != null ? value : values.get(0),
                v -> {
                }
            ),
            setter
        );
    }
    
    /** One editable option's change record. */
    private record Edit<T>(String field, OptionInstance<T> instance, T shown,
                           BiConsumer<IPConfig, T> setter) {
        /**
         * Objects.equals compares boxed Integer and Boolean values by value and treats two nulls
         * as equal, so a value moved away and back counts as unchanged.
         */
        boolean changed() {
            return !Objects.equals(instance.get(), shown);
        }
    }
    
    /**
     * Adds addText, which puts any widget in a full-width entry so headings and notes sit between
     * option rows.
     */
    private static class Rows extends OptionsList {
        private final OptionsSubScreen screen;
        
        Rows(Minecraft minecraft, int width, OptionsSubScreen screen) {
            super(minecraft, width, screen);
            this.screen = screen;
        }
        
        /**
         * Each call appends one entry after the rows already added, so headings must be added
         * before the options they introduce.
         */
        void addText(AbstractWidget widget) {
            addEntry(OptionsList.Entry.big(List.of(widget), screen));
        }
    }
}
