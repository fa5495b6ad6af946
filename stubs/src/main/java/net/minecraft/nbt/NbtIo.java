// Stand-in for Minecraft's NbtIo: the game is the host and is not rebuilt here; only the members this mod calls.
// The game's binary NBT form: a tag as its type id and payload, compounds as named entries closed by an end byte.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.UUID;

public class NbtIo {
    /** The type id of a value as a compound holds it (a boolean is a byte, a UUID four ints). */
    static int typeOf(Object value) {
        if (value instanceof Boolean) return 1;
        if (value instanceof Integer) return 3;
        if (value instanceof Long) return 4;
        if (value instanceof Float) return 5;
        if (value instanceof Double) return 6;
        if (value instanceof String) return 8;
        if (value instanceof ListTag) return 9;
        if (value instanceof CompoundTag) return 10;
        if (value instanceof int[] || value instanceof UUID) return 11;
        throw new IllegalArgumentException("No NBT type for " + value);
    }

    static void writePayload(DataOutput out, Object value) throws IOException {
        switch (typeOf(value)) {
            case 1 -> out.writeByte((Boolean) value ? 1 : 0);
            case 3 -> out.writeInt((Integer) value);
            case 4 -> out.writeLong((Long) value);
            case 5 -> out.writeFloat((Float) value);
            case 6 -> out.writeDouble((Double) value);
            case 8 -> out.writeUTF((String) value);
            case 9 -> {
                ListTag list = (ListTag) value;
                out.writeByte(list.isEmpty() ? 0 : typeOf(list.get(0)));
                out.writeInt(list.size());
                for (Tag tag : list) {
                    writePayload(out, tag);
                }
            }
            case 10 -> ((CompoundTag) value).write(out);
            default -> {
                int[] ints = value instanceof UUID uuid ? new int[] {(int) (uuid.getMostSignificantBits() >> 32), (int) uuid.getMostSignificantBits(),
                    (int) (uuid.getLeastSignificantBits() >> 32), (int) uuid.getLeastSignificantBits()} : (int[]) value;
                out.writeInt(ints.length);
                for (int i : ints) {
                    out.writeInt(i);
                }
            }
        }
    }

    /** One payload of the given type. */
    static Object readPayload(DataInput in, int type) throws IOException {
        return switch (type) {
            case 1 -> in.readByte() != 0;
            case 3 -> in.readInt();
            case 4 -> in.readLong();
            case 5 -> in.readFloat();
            case 6 -> in.readDouble();
            case 8 -> in.readUTF();
            case 9 -> {
                int elementType = in.readByte();
                int size = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < size; i++) {
                    // Only compound or list elements pass the Tag cast, so a list of ints or
                    // strings fails here; the game reads any element type.
                    list.add((Tag) readPayload(in, elementType));
                }
                yield list;
            }
            case 10 -> read(in);
            case 11 -> {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                yield ints;
            }
            // Short, byte-array and long-array types (2, 7, 12) fail here, though the game reads
            // them.
            default -> throw new IOException("Unknown NBT type " + type);
        };
    }

    /** A compound's entries up to its end byte. */
    public static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int type = in.readByte(); type != 0; type = in.readByte()) {
            tag.putRaw(in.readUTF(), readPayload(in, type));
        }
        return tag;
    }
    /** Writes the compound gzip-compressed to the file, in the game's binary form. */
    public static void writeCompressed(CompoundTag tag, java.nio.file.Path file) throws IOException {
        try (java.io.DataOutputStream out = new java.io.DataOutputStream(
            new java.util.zip.GZIPOutputStream(java.nio.file.Files.newOutputStream(file)))) {
            out.writeByte(10);
            out.writeUTF("");
            writePayload(out, tag);
        }
    }

    /** Reads a compound written by {@link #writeCompressed}. */
    public static CompoundTag readCompressed(java.nio.file.Path file, NbtAccounter accounter) throws IOException {
        try (java.io.DataInputStream in = new java.io.DataInputStream(
            new java.util.zip.GZIPInputStream(java.nio.file.Files.newInputStream(file)))) {
            if (in.readByte() != 10) {
                throw new IOException("not a compound: " + file);
            }
            in.readUTF();
            return read(in);
        }
    }
}
