// Stand-in for Create's ControlsHandler (the client side of driving from a controls block): the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
package com.simibubi.create.content.contraptions.actors.trainControls;

public class ControlsHandler {
}
