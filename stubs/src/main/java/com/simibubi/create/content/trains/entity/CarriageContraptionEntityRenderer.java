// Stand-in for Create's CarriageContraptionEntityRenderer: the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets. Nothing is drawn.
package com.simibubi.create.content.trains.entity;

public class CarriageContraptionEntityRenderer {
}
