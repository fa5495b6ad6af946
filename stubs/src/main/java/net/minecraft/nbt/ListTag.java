// Stand-in for Minecraft's ListTag: the game is the host and is not rebuilt here; only the members this mod calls.
// A plain list of tags.
package net.minecraft.nbt;

import java.util.ArrayList;

public class ListTag extends ArrayList<Tag> implements Tag {
    /** The type id of the elements: 10 for compounds, 0 for an empty list or other tags. */
    public int getElementType() {
        // The game reports any element type, not only compounds.
        return !isEmpty() && get(0) instanceof CompoundTag ? TAG_COMPOUND : 0;
    }

    /** The compound at the index, or an empty one when the element is not a compound. */
    public CompoundTag getCompound(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        forEach(tag -> copy.add(tag.copy()));
        return copy;
    }
}
