/*
 * Declares the item data components of the "tcgpacks" namespace. Each one pairs a codec for the
 * data saved with an item stack with a stream codec for the copy sent to clients. The components
 * cover card identity, sealed-product fields (set, variant, pack seed, one seed per pack in a
 * box), container contents, card condition, grading slab, protection and album page count. All of
 * them are queued on one deferred register, and a holder only resolves after register has attached
 * that register to the mod event bus and the registry event has run. BOOSTER_SEED and BOX_PACKS
 * save seeds with the plain long codecs but sync them through SeedSecrecy stream codecs, so their
 * network form can differ from their saved form.
 */
package com.obnerel.tcgpacks.registry;

import com.mojang.serialization.Codec;
import com.obnerel.tcgpacks.binder.BinderData;
import com.obnerel.tcgpacks.cabinet.StorageCabinetContents;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.IdAliases;
import com.obnerel.tcgpacks.cardbox.CardBoxContents;
import com.obnerel.tcgpacks.grading.Condition;
import com.obnerel.tcgpacks.grading.Slab;
import com.obnerel.tcgpacks.item.Protection;
import com.obnerel.tcgpacks.item.SeedSecrecy;

import java.util.List;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.codec.ByteBufCodecs;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Data components: card identity, and the sealed-product defining fields. */
public final class ModComponents {

    /**
     * Every component below is added to this register as the class's static fields initialise. So
     * the class must be loaded, which calling register does, before the registry event fires;
     * anything added after that event is not registered.
     */
    public static final DeferredRegister.DataComponents COMPONENTS =
            DeferredRegister.createDataComponents(Registries.DATA_COMPONENT_TYPE, "tcgpacks");

    /**
     * Holds the card identity that every card stack carries. Stacks whose CARD values differ do
     * not merge, because stack merging compares components.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CardRef>> CARD =
            COMPONENTS.registerComponentType("card",
                    b -> b.persistent(CardRef.CODEC).networkSynchronized(CardRef.STREAM_CODEC));

    /** Sealed product: the booster set id. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> BOOSTER_SET =
            COMPONENTS.registerComponentType("booster_set",
                    b -> b.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));
    /**
     * Stored and synced as a raw string, like BOOSTER_SET. It is not passed through IdAliases the
     * way PRODUCT and COIN are, so its saved keys are read back exactly as written.
     */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> BOOSTER_VARIANT =
            COMPONENTS.registerComponentType("booster_variant",
                    b -> b.persistent(Codec.STRING).networkSynchronized(ByteBufCodecs.STRING_UTF8));

    /** Pack RNG seed. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Long>> BOOSTER_SEED =
            COMPONENTS.registerComponentType("booster_seed",
                    b -> b.persistent(Codec.LONG).networkSynchronized(SeedSecrecy.SEED_STREAM_CODEC));

    /** A binder's contained {@link BinderData}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BinderData>> BINDER =
            COMPONENTS.registerComponentType("binder",
                    b -> b.persistent(BinderData.CODEC).networkSynchronized(BinderData.STREAM_CODEC));

    /** Product key, aliased through {@link IdAliases}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> PRODUCT =
            COMPONENTS.registerComponentType("product",
                    b -> b.persistent(IdAliases.PRODUCT_CODEC).networkSynchronized(IdAliases.PRODUCT_STREAM_CODEC));

    /** Coin key, aliased through {@link IdAliases}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<String>> COIN =
            COMPONENTS.registerComponentType("coin",
                    b -> b.persistent(IdAliases.COIN_CODEC).networkSynchronized(IdAliases.COIN_STREAM_CODEC));

    /** The packs inside a booster box: one seed per pack. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<List<Long>>> BOX_PACKS =
            COMPONENTS.registerComponentType("box_packs",
                    b -> b.persistent(Codec.LONG.listOf())
                            .networkSynchronized(SeedSecrecy.SEEDS_STREAM_CODEC));

    /** A card-box item's contained {@link CardBoxContents}. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<CardBoxContents>> CARD_BOX =
            COMPONENTS.registerComponentType("card_box",
                    b -> b.persistent(CardBoxContents.CODEC)
                            .networkSynchronized(CardBoxContents.STREAM_CODEC));

    /** A storage cabinet's contents. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<StorageCabinetContents>> STORAGE_CABINET =
            COMPONENTS.registerComponentType("storage_cabinet",
                    b -> b.persistent(StorageCabinetContents.CODEC)
                            .networkSynchronized(StorageCabinetContents.STREAM_CODEC));

    /** Condition of a raw card. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Condition>> CONDITION =
            COMPONENTS.registerComponentType("condition",
                    b -> b.persistent(Condition.CODEC).networkSynchronized(Condition.STREAM_CODEC));

    /** A {@code tcgpacks:graded_card}'s grading slab. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Slab>> SLAB =
            COMPONENTS.registerComponentType("slab",
                    b -> b.persistent(Slab.CODEC).networkSynchronized(Slab.STREAM_CODEC));

    /** A card's protective shell. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Protection>> PROTECTION =
            COMPONENTS.registerComponentType("protection",
                    b -> b.persistent(Protection.CODEC).networkSynchronized(Protection.STREAM_CODEC));

    /** An album's page count. */
    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Integer>> ALBUM_PAGES =
            COMPONENTS.registerComponentType("album_pages",
                    b -> b.persistent(Codec.INT).networkSynchronized(ByteBufCodecs.VAR_INT));

    /**
     * Holds only static registrations, so it is never instantiated.
     */
    private ModComponents() {}

    /**
     * Call this once, with the mod's own event bus. Component holders stay unbound until this has
     * run and the registry event has fired.
     */
    public static void register(IEventBus modEventBus) {
        COMPONENTS.register(modEventBus);
    }
}
