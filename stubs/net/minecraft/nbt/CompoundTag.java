// Stand-in for Minecraft's net.minecraft.nbt.CompoundTag: an NBT map of named tags.
package net.minecraft.nbt;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

/** Named tags; typed getters answer 0, "", false or empty values when a key is missing or of another type. */
public class CompoundTag implements Tag {
    /** Writes the compound into any format (and reads it back from NBT or JSON data). */
    public static final Codec<CompoundTag> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(CompoundTag input, DynamicOps<T> ops, T prefix) {
            return DataResult.success(convert(ops, input));
        }

        @Override
        public <T> DataResult<Pair<CompoundTag, T>> decode(DynamicOps<T> ops, T input) {
            // Decoding here accepts only input that is already a tag or a Gson JsonElement and
            // returns an error for anything else, whereas Minecraft's codec first converts input
            // from any ops into NBT.
            Tag tag = input instanceof Tag t ? t : input instanceof JsonElement j ? fromJson(j) : null;
            if (tag instanceof CompoundTag c) {
                return DataResult.success(Pair.of(c.copy(), ops.empty()));
            }
            return DataResult.error(() -> "Not a compound tag: " + input);
        }
    };

    private final Map<String, Tag> tags;

    public CompoundTag() {
        this(new HashMap<>());
    }

    protected CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    @Override
    public byte getId() {
        return TAG_COMPOUND;
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    public Tag put(String key, Tag tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        }
        return tags.put(key, tag);
    }

    public void putByte(String key, byte value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putShort(String key, short value) {
        tags.put(key, ShortTag.valueOf(value));
    }

    public void putInt(String key, int value) {
        tags.put(key, IntTag.valueOf(value));
    }

    public void putLong(String key, long value) {
        tags.put(key, LongTag.valueOf(value));
    }

    public void putFloat(String key, float value) {
        tags.put(key, FloatTag.valueOf(value));
    }

    public void putDouble(String key, double value) {
        tags.put(key, DoubleTag.valueOf(value));
    }

    public void putString(String key, String value) {
        tags.put(key, StringTag.valueOf(value));
    }

    public void putBoolean(String key, boolean value) {
        tags.put(key, ByteTag.valueOf(value));
    }

    public void putLongArray(String key, long[] value) {
        tags.put(key, new LongArrayTag(value));
    }

    public void putLongArray(String key, List<Long> value) {
        tags.put(key, new LongArrayTag(value));
    }

    /** Stores the UUID as an int array of four. */
    public void putUUID(String key, UUID value) {
        long most = value.getMostSignificantBits();
        long least = value.getLeastSignificantBits();
        tags.put(key, new IntArrayTag(new int[]{(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public UUID getUUID(String key) {
        int[] v = getIntArray(key);
        if (v.length != 4) {
            throw new IllegalArgumentException("Expected UUID-Tag to be of type IntArray with 4 ints, but found " + get(key));
        }
        return new UUID(((long) v[0] << 32) | (v[1] & 0xFFFFFFFFL), ((long) v[2] << 32) | (v[3] & 0xFFFFFFFFL));
    }

    public boolean hasUUID(String key) {
        return get(key) instanceof IntArrayTag t && t.getAsIntArray().length == 4;
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    /** The type id of the key's tag, or 0 when missing. */
    public byte getTagType(String key) {
        Tag tag = tags.get(key);
        return tag == null ? TAG_END : tag.getId();
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** Whether the key holds a tag of the type (TAG_ANY_NUMERIC matches every number type). */
    public boolean contains(String key, int type) {
        int actual = getTagType(key);
        if (actual == type) {
            return true;
        }
        return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    public byte getByte(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsByte() : 0;
    }

    public short getShort(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsShort() : 0;
    }

    public int getInt(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsInt() : 0;
    }

    public long getLong(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsLong() : 0L;
    }

    public float getFloat(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsFloat() : 0.0F;
    }

    public double getDouble(String key) {
        return tags.get(key) instanceof NumericTag n ? n.getAsDouble() : 0.0;
    }

    public String getString(String key) {
        return tags.get(key) instanceof StringTag s ? s.getAsString() : "";
    }

    public int[] getIntArray(String key) {
        return tags.get(key) instanceof IntArrayTag t ? t.getAsIntArray() : new int[0];
    }

    public long[] getLongArray(String key) {
        return tags.get(key) instanceof LongArrayTag t ? t.getAsLongArray() : new long[0];
    }

    /** The compound under the key, or a new empty (unattached) one. */
    public CompoundTag getCompound(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** The list under the key if its elements are of the type (or it is empty), else a new empty list. */
    public ListTag getList(String key, int type) {
        if (tags.get(key) instanceof ListTag list && (list.isEmpty() || list.getElementType() == type)) {
            return list;
        }
        return new ListTag();
    }

    public boolean getBoolean(String key) {
        return getByte(key) != 0;
    }

    public void remove(String key) {
        tags.remove(key);
    }

    @Override
    public CompoundTag copy() {
        Map<String, Tag> copy = new HashMap<>();
        tags.forEach((k, v) -> copy.put(k, v.copy()));
        return new CompoundTag(copy);
    }

    @Override
    public boolean equals(Object o) {
        return o == this || (o instanceof CompoundTag c && tags.equals(c.tags));
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        return tags.keySet().stream().sorted()
                .map(k -> (isSimpleKey(k) ? k : StringTag.quoteAndEscape(k)) + ":" + tags.get(k))
                .collect(Collectors.joining(",", "{", "}"));
    }

    /** A tag rewritten with the given ops. */
    @SuppressWarnings("unchecked")
    private static <T> T convert(DynamicOps<T> ops, Tag tag) {
        if (ops instanceof NbtOps) {
            return (T) tag.copy();
        }
        if (tag instanceof CompoundTag c) {
            Map<String, T> fields = new LinkedHashMap<>();
            c.getAllKeys().stream().sorted().forEach(k -> fields.put(k, convert(ops, c.get(k))));
            return ops.createMap(fields);
        }
        if (tag instanceof CollectionTag<?> list) {
            List<T> out = new ArrayList<>();
            for (Tag t : list) {
                out.add(convert(ops, t));
            }
            return ops.createList(out.stream());
        }
        if (tag instanceof NumericTag n) {
            return ops.createNumeric(n.getAsNumber());
        }
        if (tag instanceof StringTag) {
            return ops.createString(tag.getAsString());
        }
        return ops.empty();
    }

    private static Tag fromJson(JsonElement json) {
        if (json instanceof JsonObject o) {
            CompoundTag c = new CompoundTag();
            o.entrySet().forEach(e -> c.put(e.getKey(), fromJson(e.getValue())));
            return c;
        }
        if (json instanceof JsonArray a) {
            List<Tag> out = new ArrayList<>();
            a.forEach(e -> out.add(fromJson(e)));
            return NbtOps.INSTANCE.createList(out.stream());
        }
        if (json instanceof JsonPrimitive p) {
            if (p.isBoolean()) {
                return ByteTag.valueOf(p.getAsBoolean());
            }
            if (p.isNumber()) {
                double d = p.getAsDouble();
                long l = p.getAsLong();
                // Whole numbers become int tags here, or long tags when they are out of int range.
                // Minecraft's JSON-to-NBT conversion picks the narrowest of byte, short, int and
                // long, so a small number such as 5 gives a byte tag there.
                if (d == l) {
                    return l == (int) l ? IntTag.valueOf((int) l) : LongTag.valueOf(l);
                }
                return DoubleTag.valueOf(d);
            }
            return StringTag.valueOf(p.getAsString());
        }
        return EndTag.INSTANCE;
    }

    private static boolean isSimpleKey(String key) {
        // Character.isLetterOrDigit also accepts non-ASCII letters and digits, so such keys print
        // unquoted here, whereas Minecraft's SNBT output quotes any key with characters outside
        // A-Z, a-z, 0-9 and the marks . _ + -.
        return !key.isEmpty() && key.chars().allMatch(c -> Character.isLetterOrDigit(c) || c == '_' || c == '-' || c == '.' || c == '+');
    }
}
