// Stand-in for Create's BogeyVisual: the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
package com.simibubi.create.content.trains.bogey;

public interface BogeyVisual {
}
