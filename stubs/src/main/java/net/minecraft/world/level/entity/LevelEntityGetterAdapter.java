// Stand-in for Minecraft's LevelEntityGetterAdapter (a level's entity lookup); only named as a
// mixin target by this mod.
package net.minecraft.world.level.entity;

public class LevelEntityGetterAdapter<T> {
}
