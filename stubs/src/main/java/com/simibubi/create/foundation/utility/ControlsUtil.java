// Stand-in for Create's ControlsUtil: the mod is not served by any registry here; only the members this mod calls.
package com.simibubi.create.foundation.utility;

import java.util.List;

import net.minecraft.client.KeyMapping;

public class ControlsUtil {
    /**
     * New mappings here; Create returns the game options' own movement keys.
     */
    private static final List<KeyMapping> CONTROLS = List.of(new KeyMapping("key.forward"), new KeyMapping("key.back"),
        new KeyMapping("key.left"), new KeyMapping("key.right"), new KeyMapping("key.jump"), new KeyMapping("key.sneak"));

    /** The movement keys train controls read. */
    public static List<KeyMapping> getControls() {
        return CONTROLS;
    }
}
