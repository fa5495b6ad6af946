// Stand-in for Create's ContraptionVisual (the Flywheel visual of a contraption entity): the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
package com.simibubi.create.content.contraptions.render;

public class ContraptionVisual {
}
