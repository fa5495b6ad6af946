// Stand-in for Create's CarriageContraptionVisual (a carriage's Flywheel visual, with its bogeys): the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
package com.simibubi.create.content.trains.entity;

import com.simibubi.create.content.contraptions.render.ContraptionVisual;

public class CarriageContraptionVisual extends ContraptionVisual {
}
