// Stand-in for Minecraft's LevelHeightAccessor: the game is the host and is not rebuilt here; only the members this mod
// calls. Every level here has the overworld's height (y -64 up to 320, 24 sections).
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    default int getHeight() {
        return 384;
    }

    default int getMinBuildHeight() {
        return -64;
    }

    default int getMaxBuildHeight() {
        return getMinBuildHeight() + getHeight();
    }

    default int getSectionsCount() {
        return getHeight() >> 4;
    }

    default int getSectionIndex(int y) {
        return getSectionIndexFromSectionY(y >> 4);
    }

    default int getSectionIndexFromSectionY(int sectionY) {
        return sectionY - (getMinBuildHeight() >> 4);
    }
}
