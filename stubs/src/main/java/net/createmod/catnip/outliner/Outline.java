// Stand-in for Catnip's Outline: the mod is not served by any registry here; only the members this mod calls. Named by a mixin handler; nothing is drawn.
package net.createmod.catnip.outliner;

public abstract class Outline {
}
