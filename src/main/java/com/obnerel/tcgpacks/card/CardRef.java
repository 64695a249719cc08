package com.obnerel.tcgpacks.card;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * A reference to one card of one set in one variant, given by the set id, the card
 * number and the variant id.
 */
public record CardRef(String set, int number, String variant) {

    public static final Codec<CardRef> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("set").forGetter(CardRef::set),
            Codec.INT.fieldOf("number").forGetter(CardRef::number),
            // A missing variant means the plain card.
            Codec.STRING.optionalFieldOf("variant", Variant.UNLIMITED.id())
                    .forGetter(CardRef::variant)
    ).apply(i, CardRef::new));

    /**
     * The field order is the wire order, and both sides must agree on it. Unlike CODEC, this codec
     * always writes the variant.
     */
    public static final StreamCodec<ByteBuf, CardRef> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, CardRef::set,
            ByteBufCodecs.VAR_INT, CardRef::number,
            ByteBufCodecs.STRING_UTF8, CardRef::variant,
            CardRef::new
    );

    /** The plain card of its set. */
    public CardRef(String set, int number) { this(set, number, Variant.UNLIMITED.id()); }

    /**
     * Refers to the unlimited variant. Record equality includes the variant, so this ref matches
     * only unlimited refs.
     */
    public static CardRef of(CardData card) { return of(card, Variant.UNLIMITED); }
    public static CardRef of(CardData card, Variant variant) {
        return new CardRef(card.set().id(), card.number(), variant.id());
    }

    /** The referenced card, looked up in the loaded card sets. */
    public CardData resolve() { return CardSets.card(set, number); }

    public Variant variantOrUnlimited() { return Variant.orUnlimited(variant); }
}
