// Stand-in for Minecraft's CompoundTag: the game is the host and is not rebuilt here; only the members this mod calls.
// A plain map of named values; a getter of a missing or differently typed entry gives the game's default.
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> getAllKeys() {
        return values.keySet();
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    public void remove(String key) {
        values.remove(key);
    }

    public void putDouble(String key, double value) {
        values.put(key, value);
    }

    /**
     * Only an exact Double is read, as in the other number getters; the game converts any numeric
     * entry, so an int read as a double gives 0 here.
     */
    public double getDouble(String key) {
        return values.get(key) instanceof Double d ? d : 0;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        return values.get(key) instanceof Integer i ? i : 0;
    }

    public void putFloat(String key, float value) {
        values.put(key, value);
    }

    public float getFloat(String key) {
        return values.get(key) instanceof Float f ? f : 0;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean b && b;
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key) instanceof String s ? s : "";
    }

    public void putUUID(String key, UUID value) {
        // Kept as a UUID, so getIntArray and contains(key, 11) miss it; the game stores four ints.
        values.put(key, value);
    }

    /** A UUID, or the four ints the binary form turns it into. */
    public boolean hasUUID(String key) {
        return values.get(key) instanceof UUID || values.get(key) instanceof int[] a && a.length == 4;
    }

    public UUID getUUID(String key) {
        if (values.get(key) instanceof UUID uuid) {
            return uuid;
        }
        if (values.get(key) instanceof int[] a && a.length == 4) {
            return new UUID((long) a[0] << 32 | a[1] & 0xFFFFFFFFL, (long) a[2] << 32 | a[3] & 0xFFFFFFFFL);
        }
        throw new IllegalArgumentException("No UUID under " + key);
    }

    public Tag put(String key, Tag tag) {
        Object previous = values.put(key, tag);
        return previous instanceof Tag t ? t : null;
    }

    public Tag get(String key) {
        return values.get(key) instanceof Tag t ? t : null;
    }

    /** The list under the key when its elements have the given type id (or it is empty); else an empty list. */
    public ListTag getList(String key, int elementType) {
        return values.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType) ? l : new ListTag();
    }

    public void putLong(String key, long value) {
        values.put(key, value);
    }

    public long getLong(String key) {
        return values.get(key) instanceof Long l ? l : 0;
    }

    public void putIntArray(String key, int[] value) {
        values.put(key, value);
    }

    public int[] getIntArray(String key) {
        return values.get(key) instanceof int[] a ? a : new int[0];
    }

    /** Whether the key holds a value of the given tag type id. */
    public boolean contains(String key, int type) {
        Object value = values.get(key);
        return switch (type) {
            case 3 -> value instanceof Integer;
            case 4 -> value instanceof Long;
            case 6 -> value instanceof Double;
            case 8 -> value instanceof String;
            case Tag.TAG_LIST -> value instanceof ListTag;
            case Tag.TAG_COMPOUND -> value instanceof CompoundTag;
            case Tag.TAG_INT_ARRAY -> value instanceof int[];
            default -> false;
        };
    }

    /** The game's binary form: each entry as its type id, name and payload, then an end byte. */
    public void write(java.io.DataOutput out) throws java.io.IOException {
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            out.writeByte(NbtIo.typeOf(entry.getValue()));
            out.writeUTF(entry.getKey());
            NbtIo.writePayload(out, entry.getValue());
        }
        out.writeByte(0);
    }

    /** Reading side of {@link #write}: a value as read back. */
    void putRaw(String key, Object value) {
        values.put(key, value);
    }

    public CompoundTag getCompound(String key) {
        return values.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    @Override
    public CompoundTag copy() {
        CompoundTag copy = new CompoundTag();
        // Int arrays are shared with the copy; the game's copy clones them.
        values.forEach((k, v) -> copy.values.put(k, v instanceof Tag t ? t.copy() : v));
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.values.equals(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
