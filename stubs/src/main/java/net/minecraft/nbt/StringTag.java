// Stand-in for Minecraft 1.20.1 net.minecraft.nbt.StringTag (read from and written to real NBT files).
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    @Override
    public StringTag m_6426_() {
        return this;
    }

    @Override
    public String toString() {
        // This stub always uses double quotes, unlike Minecraft, which picks single quotes when
        // the first quote in the text is a double one.
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
