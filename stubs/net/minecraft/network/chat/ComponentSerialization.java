// Stand-in for Minecraft's net.minecraft.network.chat.ComponentSerialization: codecs for text components.
package net.minecraft.network.chat;

import com.google.gson.JsonParser;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

/**
 * Components as maps: {"text": ...} or {"translate": key, "fallback": ..., "with": [args]}, plus style fields
 * (color, bold, italic, underlined, strikethrough, obfuscated, insertion) and "extra" siblings.
 */
public final class ComponentSerialization {
    private static final String[] FLAGS = {"bold", "italic", "underlined", "strikethrough", "obfuscated"};

    public static final Codec<Component> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encode(Component input, DynamicOps<T> ops, T prefix) {
            return ComponentSerialization.encode(input, ops);
        }

        @Override
        public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return ComponentSerialization.decode(ops, input).map(c -> Pair.of(c, ops.empty()));
        }

        @Override
        public String toString() {
            return "Component";
        }
    };
    /** A component written as its JSON text. */
    public static final Codec<Component> FLAT_CODEC = Codec.STRING.comapFlatMap(
            s -> {
                try {
                    return CODEC.parse(JsonOps.INSTANCE, JsonParser.parseString(s));
                } catch (RuntimeException e) {
                    return DataResult.error(() -> "Bad component JSON: " + e.getMessage());
                }
            },
            c -> CODEC.encodeStart(JsonOps.INSTANCE, c).getOrThrow().toString());
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC).cast();
    /**
     * This stub uses the same codec as STREAM_CODEC, while in Minecraft the trusted codec reads
     * NBT without the size limit that the plain one enforces.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = STREAM_CODEC;

    private ComponentSerialization() {
    }

    private static <T> DataResult<T> encode(Component component, DynamicOps<T> ops) {
        Map<String, T> out = new LinkedHashMap<>();
        ComponentContents contents = component.getContents();
        if (contents instanceof TranslatableContents t) {
            out.put("translate", ops.createString(t.getKey()));
            if (t.getFallback() != null) {
                out.put("fallback", ops.createString(t.getFallback()));
            }
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object arg : t.getArgs()) {
                    DataResult<T> a = encodeArg(arg, ops);
                    if (a.isError()) {
                        return a;
                    }
                    args.add(a.getOrThrow());
                }
                out.put("with", ops.createList(args.stream()));
            }
        } else if (contents instanceof PlainTextContents p) {
            out.put("text", ops.createString(p.text()));
        } else {
            // This stub writes contents other than translatable or plain text as empty text, while
            // Minecraft writes keybind, score, selector and nbt contents with their own fields.
            out.put("text", ops.createString(""));
        }
        // This stub writes only the colour, the five flags and the insertion, while Minecraft's
        // codec also writes click and hover events and the font.
        Style style = component.getStyle();
        if (style.getColor() != null) {
            out.put("color", ops.createString(style.getColor().serialize()));
        }
        for (int i = 0; i < FLAGS.length; i++) {
            Boolean flag = style.rawFlag(i);
            if (flag != null) {
                out.put(FLAGS[i], ops.createBoolean(flag));
            }
        }
        if (style.getInsertion() != null) {
            out.put("insertion", ops.createString(style.getInsertion()));
        }
        if (!component.getSiblings().isEmpty()) {
            List<T> extra = new ArrayList<>();
            for (Component sibling : component.getSiblings()) {
                DataResult<T> s = encode(sibling, ops);
                if (s.isError()) {
                    return s;
                }
                extra.add(s.getOrThrow());
            }
            out.put("extra", ops.createList(extra.stream()));
        }
        return DataResult.success(ops.createMap(out));
    }

    private static <T> DataResult<T> encodeArg(Object arg, DynamicOps<T> ops) {
        if (arg instanceof Component c) {
            return encode(c, ops);
        }
        if (arg instanceof Boolean b) {
            return DataResult.success(ops.createBoolean(b));
        }
        if (arg instanceof Number n) {
            return DataResult.success(ops.createNumeric(n));
        }
        return DataResult.success(ops.createString(String.valueOf(arg)));
    }

    private static <T> DataResult<Component> decode(DynamicOps<T> ops, T input) {
        DataResult<String> plain = ops.getStringValue(input);
        if (plain.isSuccess()) {
            return DataResult.success(Component.literal(plain.getOrThrow()));
        }
        DataResult<Map<String, T>> fields = ops.getMapValues(input);
        if (fields.isError()) {
            return ops.getStream(input).flatMap(stream -> {
                MutableComponent first = null;
                for (Iterator<T> it = stream.iterator(); it.hasNext(); ) {
                    DataResult<Component> c = decode(ops, it.next());
                    if (c.isError()) {
                        return c;
                    }
                    if (first == null) {
                        first = c.getOrThrow().copy();
                    } else {
                        first.append(c.getOrThrow());
                    }
                }
                // This stub decodes an empty list as an empty component, while Minecraft rejects
                // an empty list.
                return DataResult.success(first == null ? Component.empty() : first);
            });
        }
        Map<String, T> map = fields.getOrThrow();
        MutableComponent component;
        if (map.containsKey("translate")) {
            String key = ops.getStringValue(map.get("translate")).result().orElse("");
            String fallback = map.containsKey("fallback") ? ops.getStringValue(map.get("fallback")).result().orElse(null) : null;
            List<Object> args = new ArrayList<>();
            if (map.containsKey("with")) {
                DataResult<List<Object>> decoded = ops.getStream(map.get("with")).flatMap(stream -> {
                    List<Object> out = new ArrayList<>();
                    for (Iterator<T> it = stream.iterator(); it.hasNext(); ) {
                        DataResult<Object> a = decodeArg(ops, it.next());
                        if (a.isError()) {
                            return DataResult.error(() -> a.error().orElseThrow().message());
                        }
                        out.add(a.getOrThrow());
                    }
                    return DataResult.success(out);
                });
                if (decoded.isError()) {
                    return DataResult.error(() -> decoded.error().orElseThrow().message());
                }
                args = decoded.getOrThrow();
            }
            component = MutableComponent.create(new TranslatableContents(key, fallback,
                    args.isEmpty() ? TranslatableContents.NO_ARGS : args.toArray()));
        } else {
            // This stub decodes a map with neither text nor translate, or with a text value that
            // is not a string, as empty text, while Minecraft reports an error.
            component = Component.literal(map.containsKey("text") ? ops.getStringValue(map.get("text")).result().orElse("") : "");
        }
        TextColor color = map.containsKey("color")
                ? ops.getStringValue(map.get("color")).flatMap(TextColor::parseColor).result().orElse(null) : null;
        Boolean[] flags = new Boolean[FLAGS.length];
        for (int i = 0; i < FLAGS.length; i++) {
            flags[i] = map.containsKey(FLAGS[i]) ? ops.getBooleanValue(map.get(FLAGS[i])).result().orElse(null) : null;
        }
        String insertion = map.containsKey("insertion") ? ops.getStringValue(map.get("insertion")).result().orElse(null) : null;
        component.setStyle(Style.create(color, flags[0], flags[1], flags[2], flags[3], flags[4], insertion));
        if (map.containsKey("extra")) {
            DataResult<Component> extra = ops.getStream(map.get("extra")).flatMap(stream -> {
                for (Iterator<T> it = stream.iterator(); it.hasNext(); ) {
                    DataResult<Component> s = decode(ops, it.next());
                    if (s.isError()) {
                        return s;
                    }
                    component.append(s.getOrThrow());
                }
                return DataResult.success(component);
            });
            if (extra.isError()) {
                return extra;
            }
        }
        return DataResult.success(component);
    }

    /** Strings and numbers come back as themselves, booleans too, maps as components. */
    private static <T> DataResult<Object> decodeArg(DynamicOps<T> ops, T input) {
        DataResult<Map<String, T>> map = ops.getMapValues(input);
        if (map.isSuccess()) {
            return decode(ops, input).map(c -> c);
        }
        DataResult<String> s = ops.getStringValue(input);
        DataResult<Number> n = ops.getNumberValue(input);
        if (n.isSuccess() && !(s.isSuccess() && isQuotedString(ops, input))) {
            Number number = n.getOrThrow();
            if (number.doubleValue() == number.longValue()) {
                long l = number.longValue();
                return DataResult.success(l == (int) l ? (Object) (int) l : (Object) l);
            }
            return DataResult.success(number.doubleValue());
        }
        if (s.isSuccess()) {
            return DataResult.success(s.getOrThrow());
        }
        return decode(ops, input).map(c -> c);
    }

    private static <T> boolean isQuotedString(DynamicOps<T> ops, T input) {
        return input instanceof com.google.gson.JsonPrimitive p ? p.isString()
                : input instanceof net.minecraft.nbt.StringTag;
    }
}
