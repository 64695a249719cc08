package com.obnerel.tcgpacks.card;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.obnerel.tcgpacks.TCGPacks;

import io.netty.buffer.ByteBuf;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * Renamed ids: the product id, the coin design, and the registry ids. Every read
 * maps through the shipped table. A rename is one entry, with the old id as the
 * key and the current id as its value.
 */
public final class IdAliases {

    private IdAliases() {}

    /** Which table an id belongs to. */
    public static final String PRODUCT = "product";
    public static final String COIN = "coin";
    public static final String REGISTRY = "registry";

    /**
     * Built once, when the class is first used. read() catches every exception, so a bad file
     * never stops class loading; it leaves the tables empty, or keeps the kinds that were read
     * before the failure.
     */
    private static final Map<String, Map<String, String>> TABLES = read();

    /** Decoding maps an old id to the current one; encoding writes the id as it is. */
    public static final Codec<String> PRODUCT_CODEC = Codec.STRING.xmap(IdAliases::product, s -> s);
    /**
     * Nothing maps a current id back to an old one, so old ids are upgraded when read and the
     * current id is what gets written.
     */
    public static final StreamCodec<ByteBuf, String> PRODUCT_STREAM_CODEC = ByteBufCodecs.STRING_UTF8
            .map(IdAliases::product, s -> s);

    public static final Codec<String> COIN_CODEC = Codec.STRING.xmap(IdAliases::coin, s -> s);
    public static final StreamCodec<ByteBuf, String> COIN_STREAM_CODEC = ByteBufCodecs.STRING_UTF8
            .map(IdAliases::coin, s -> s);

    /** Keys in the file are written ROT13 and decoded here. */
    private static Map<String, Map<String, String>> read() {
        Map<String, Map<String, String>> out = new LinkedHashMap<>();
        try (InputStream in = IdAliases.class.getResourceAsStream("/tcgpacks/aliases.json")) {
            if (in == null) {
                TCGPacks.LOGGER.error("Id aliases missing: /tcgpacks/aliases.json - old worlds lose renamed goods");
                return out;
            }
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            // Every kind gets a table even when the file lacks it, so later lookups find an empty
            // map rather than nothing.
            for (String kind : new String[] {PRODUCT, COIN, REGISTRY}) {
                Map<String, String> table = new LinkedHashMap<>();
                if (root.has(kind)) {
                    for (Map.Entry<String, JsonElement> e : root.getAsJsonObject(kind).entrySet()) {
                        // Only keys are rotated; values are taken as written. A value that is not
                        // a string throws here and drops the rest of the file. A repeated key
                        // keeps the later value.
                        table.put(rot13(e.getKey()), e.getValue().getAsString());
                    }
                }
                out.put(kind, Collections.unmodifiableMap(table));
            }
        } catch (Exception e) {
            TCGPacks.LOGGER.error("Id aliases /tcgpacks/aliases.json could not be read", e);
        }
        return out;
    }

    /** Letters rotate by 13, everything else passes through unchanged. */
    public static String rot13(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (char c : s.toCharArray()) {
            if (c >= 'a' && c <= 'z') out.append((char) ('a' + (c - 'a' + 13) % 26));
            else if (c >= 'A' && c <= 'Z') out.append((char) ('A' + (c - 'A' + 13) % 26));
            else out.append(c);
        }
        return out.toString();
    }

    public static Map<String, String> table(String kind) {
        // An unknown kind gives an empty map, so its ids pass through unchanged.
        return TABLES.getOrDefault(kind, Map.of());
    }

    private static String map(String kind, String id) {
        // Null and empty ids are returned as they are and never looked up.
        if (id == null || id.isEmpty()) return id;
        // One step only: if the value is itself an old key, it is not followed further.
        return table(kind).getOrDefault(id, id);
    }

    public static String product(String id) { return map(PRODUCT, id); }

    public static String coin(String design) { return map(COIN, design); }

    public static Map<String, String> registry() { return table(REGISTRY); }
}
