// Stand-in for Minecraft's net.minecraft.nbt.NbtOps: codec operations over NBT tags.
package net.minecraft.nbt;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

/** Reads and writes tags; lists of only bytes, ints or longs become array tags. */
public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {
    }

    @Override
    public Tag empty() {
        return EndTag.INSTANCE;
    }

    @Override
    public Tag createNumeric(Number value) {
        // This stub picks the tag type from the number's class, while Minecraft's NbtOps turns
        // every number into a DoubleTag.
        if (value instanceof Byte b) {
            return ByteTag.valueOf(b);
        }
        if (value instanceof Short s) {
            return ShortTag.valueOf(s);
        }
        if (value instanceof Integer i) {
            return IntTag.valueOf(i);
        }
        if (value instanceof Long l) {
            return LongTag.valueOf(l);
        }
        if (value instanceof Float f) {
            return FloatTag.valueOf(f);
        }
        return DoubleTag.valueOf(value.doubleValue());
    }

    @Override
    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    @Override
    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    @Override
    public Tag createList(Stream<Tag> values) {
        List<Tag> all = values.toList();
        if (!all.isEmpty() && all.stream().allMatch(t -> t instanceof LongTag)) {
            return new LongArrayTag(all.stream().mapToLong(t -> ((LongTag) t).getAsLong()).toArray());
        }
        if (!all.isEmpty() && all.stream().allMatch(t -> t instanceof IntTag)) {
            return new IntArrayTag(all.stream().mapToInt(t -> ((IntTag) t).getAsInt()).toArray());
        }
        if (!all.isEmpty() && all.stream().allMatch(t -> t instanceof ByteTag)) {
            byte[] bytes = new byte[all.size()];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = ((ByteTag) all.get(i)).getAsByte();
            }
            return new ByteArrayTag(bytes);
        }
        ListTag list = new ListTag();
        boolean mixed = all.stream().map(Tag::getId).distinct().count() > 1;
        for (Tag t : all) {
            list.add(mixed ? wrapElement(t) : t);
        }
        return list;
    }

    @Override
    public Tag createMap(Map<String, Tag> fields) {
        CompoundTag tag = new CompoundTag();
        fields.forEach(tag::put);
        return tag;
    }

    @Override
    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.getAsNumber()) : DataResult.error(() -> "Not a number: " + input);
    }

    @Override
    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.getAsString()) : DataResult.error(() -> "Not a string: " + input);
    }

    /** Lists of mixed types keep each element inside a compound under the empty key. */
    private static Tag wrapElement(Tag tag) {
        if (tag instanceof CompoundTag c && !(c.size() == 1 && c.contains(""))) {
            return c;
        }
        CompoundTag wrapper = new CompoundTag();
        wrapper.put("", tag);
        return wrapper;
    }

    private static Tag unwrapElement(Tag tag) {
        return tag instanceof CompoundTag c && c.size() == 1 && c.contains("") ? c.get("") : tag;
    }

    @Override
    public DataResult<Stream<Tag>> getStream(Tag input) {
        if (input instanceof ListTag list && list.getElementType() == Tag.TAG_COMPOUND) {
            return DataResult.success(new ArrayList<Tag>(list).stream().map(NbtOps::unwrapElement));
        }
        if (input instanceof CollectionTag<?> c) {
            return DataResult.success(new ArrayList<Tag>(c).stream());
        }
        return DataResult.error(() -> "Not a list: " + input);
    }

    @Override
    public DataResult<Map<String, Tag>> getMapValues(Tag input) {
        if (input instanceof CompoundTag c) {
            Map<String, Tag> out = new LinkedHashMap<>();
            // This stub returns keys in sorted order, while Minecraft returns them in the
            // compound's own unsorted order.
            c.getAllKeys().stream().sorted().forEach(k -> out.put(k, c.get(k)));
            return DataResult.success(out);
        }
        return DataResult.error(() -> "Not a map: " + input);
    }

    @Override
    public String toString() {
        return "NBT";
    }
}
