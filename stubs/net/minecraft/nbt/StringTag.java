// Stand-in for Minecraft's net.minecraft.nbt.StringTag: an NBT string.
package net.minecraft.nbt;

/** A string value. */
public final class StringTag implements Tag {
    private final String data;

    private StringTag(String data) {
        this.data = data;
    }

    public static StringTag valueOf(String data) {
        return new StringTag(data);
    }

    @Override
    public byte getId() {
        return TAG_STRING;
    }

    @Override
    public StringTag copy() {
        return this;
    }

    @Override
    public String getAsString() {
        return data;
    }

    /** The string quoted and escaped as SNBT writes it. */
    public static String quoteAndEscape(String text) {
        // Always uses double quotes; Minecraft switches to single quotes when the text holds a
        // double quote.
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag s && s.data.equals(data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        return quoteAndEscape(data);
    }
}
