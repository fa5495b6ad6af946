// Stand-in for Create's ControlsMovementBehaviour: the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
package com.simibubi.create.content.contraptions.actors.trainControls;

public class ControlsMovementBehaviour {
}
