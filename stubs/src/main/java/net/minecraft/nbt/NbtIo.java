// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.NbtIo: reads and writes real gzip'd binary NBT.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag m_128939_(InputStream stream) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(stream)))) {
            byte type = in.readByte();
            if (type != 10) {
                throw new IOException("Root tag must be a named compound tag");
            }
            in.readUTF();
            return (CompoundTag) read(in, type);
        }
    }

    // Host side: writes the compound as Minecraft does (gzip, root compound with an empty name); closes the stream.
    public static void writeCompressed(CompoundTag tag, OutputStream stream) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(stream)))) {
            out.writeByte(10);
            out.writeUTF("");
            write(out, tag);
        }
    }

    static byte typeOf(Tag tag) {
        if (tag instanceof ByteTag) {
            return 1;
        } else if (tag instanceof ShortTag) {
            return 2;
        } else if (tag instanceof IntTag) {
            return 3;
        } else if (tag instanceof LongTag) {
            return 4;
        } else if (tag instanceof FloatTag) {
            return 5;
        } else if (tag instanceof DoubleTag) {
            return 6;
        } else if (tag instanceof ByteArrayTag) {
            return 7;
        } else if (tag instanceof StringTag) {
            return 8;
        } else if (tag instanceof ListTag) {
            return 9;
        } else if (tag instanceof CompoundTag) {
            return 10;
        } else if (tag instanceof IntArrayTag) {
            return 11;
        } else if (tag instanceof LongArrayTag) {
            return 12;
        }
        throw new IllegalArgumentException("Unknown tag " + tag);
    }

    /**
     * Nesting depth is not checked here, whereas the game rejects lists and compounds nested more
     * than 512 deep, so very deep input recurses until the stack runs out.
     */
    private static Tag read(DataInput in, byte type) throws IOException {
        return switch (type) {
            case 1 -> new ByteTag(in.readByte());
            case 2 -> new ShortTag(in.readShort());
            case 3 -> new IntTag(in.readInt());
            case 4 -> new LongTag(in.readLong());
            case 5 -> new FloatTag(in.readFloat());
            case 6 -> new DoubleTag(in.readDouble());
            case 7 -> {
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                yield new ByteArrayTag(bytes);
            }
            case 8 -> new StringTag(in.readUTF());
            case 9 -> {
                byte elementType = in.readByte();
                int length = in.readInt();
                if (elementType == 0 && length > 0) {
                    throw new IOException("Missing type on ListTag");
                }
                ListTag list = new ListTag();
                for (int i = 0; i < length; i++) {
                    list.add(read(in, elementType));
                }
                list.elementType = elementType;
                yield list;
            }
            case 10 -> {
                CompoundTag compound = new CompoundTag();
                for (byte t = in.readByte(); t != 0; t = in.readByte()) {
                    String key = in.readUTF();
                    compound.m_128365_(key, read(in, t));
                }
                yield compound;
            }
            case 11 -> {
                int[] ints = new int[in.readInt()];
                for (int i = 0; i < ints.length; i++) {
                    ints[i] = in.readInt();
                }
                yield new IntArrayTag(ints);
            }
            case 12 -> {
                long[] longs = new long[in.readInt()];
                for (int i = 0; i < longs.length; i++) {
                    longs[i] = in.readLong();
                }
                yield new LongArrayTag(longs);
            }
            default -> throw new IOException("Invalid tag id: " + type);
        };
    }

    private static void write(DataOutput out, Tag tag) throws IOException {
        if (tag instanceof ByteTag t) {
            out.writeByte(t.value());
        } else if (tag instanceof ShortTag t) {
            out.writeShort(t.value());
        } else if (tag instanceof IntTag t) {
            out.writeInt(t.value());
        } else if (tag instanceof LongTag t) {
            out.writeLong(t.value());
        } else if (tag instanceof FloatTag t) {
            out.writeFloat(t.value());
        } else if (tag instanceof DoubleTag t) {
            out.writeDouble(t.value());
        } else if (tag instanceof ByteArrayTag t) {
            out.writeInt(t.value().length);
            out.write(t.value());
        } else if (tag instanceof StringTag t) {
            out.writeUTF(t.value());
        } else if (tag instanceof ListTag t) {
            out.writeByte(t.isEmpty() ? 0 : t.elementType);
            out.writeInt(t.size());
            for (Tag element : t) {
                write(out, element);
            }
        } else if (tag instanceof CompoundTag t) {
            for (String key : t.keys()) {
                Tag value = t.get(key);
                out.writeByte(typeOf(value));
                out.writeUTF(key);
                write(out, value);
            }
            out.writeByte(0);
        } else if (tag instanceof IntArrayTag t) {
            out.writeInt(t.value().length);
            for (int v : t.value()) {
                out.writeInt(v);
            }
        } else if (tag instanceof LongArrayTag t) {
            out.writeInt(t.value().length);
            for (long v : t.value()) {
                out.writeLong(v);
            }
        }
    }
}
