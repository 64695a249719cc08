package com.obnerel.tcgpacks.compat;

import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.cabinet.StorageCabinetBlockEntity;
import com.obnerel.tcgpacks.cabinet.StorageCabinetContents;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.cardbox.CardBoxBlockEntity;
import com.obnerel.tcgpacks.display.BoosterDisplayBlockEntity;
import com.obnerel.tcgpacks.grading.SlabWallBlockEntity;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.pallet.PalletBlockEntity;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.store.GlassCabinetBlockEntity;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.SealedShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShowcaseBlockEntity;
import com.obnerel.tcgpacks.store.Stock;
import com.obnerel.tycoonretail.api.RetailAPI;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Teaches Tycoon Retail ({@code tycoonretail}) about TCG Packs' cards, shelves and stock rooms.
 *
 * <p>Every call into Tycoon Retail's API sits in a nested class that is only touched after
 * {@link #available()} has seen the mod loaded, so without it this file does nothing.
 *
 * <p>Goods are identified by a key string built from their {@link Product}; the key is what
 * Tycoon Retail sells and prices by.
 */
public final class RetailStoreBridge {
    private RetailStoreBridge() {
    }

    /**
     * The id the goods provider is registered under; registered() checks for a provider under this
     * same id.
     */
    public static final ResourceLocation GOODS = ResourceLocation.fromNamespaceAndPath("tcgpacks", "goods");

    /** Whether Tycoon Retail is loaded. */
    public static boolean available() {
        // Before the mod list exists this answers false, so nothing touches Tycoon Retail that
        // early.
        return net.neoforged.fml.ModList.get() != null
                && net.neoforged.fml.ModList.get().isLoaded("tycoonretail");
    }

    /**
     * Bridge is reached only through the available() check, so its RetailAPI references are never
     * resolved without the mod.
     */
    public static void register() {
        if (available()) {
            Bridge.register();
        }
    }

    /**
     * Registers the card store's furniture as sales places and the storage cabinet and card
     * box as storage with Tycoon Retail.
     *
     * <p>A Tycoon Retail that lacks either call is logged and skipped rather than failing.
     */
    public static void registerFixtures() {
        if (!available()) {
            return;
        }
        // Fixtures and storages sit under separate guards, so a Tycoon Retail lacking one still
        // gets the other.
        try {
            Fixtures.register();
        } catch (LinkageError e) {
            TCGPacks.LOGGER.warn("TCG Packs: this Tycoon Retail has no fixtures yet - the card store's furniture sells only in the card store");
        }
        try {
            Storages.register();
        } catch (LinkageError e) {
            TCGPacks.LOGGER.warn("TCG Packs: this Tycoon Retail has no stock rooms yet - storage cabinet and card box are not counted there");
        }
    }

    /**
     * The fixture registrations, in a class of their own so that a Tycoon Retail without
     * fixtures fails with a LinkageError only at this call.
     */
    private static final class Fixtures {
        static void register() {
            add(ModBlockEntities.SHELF.get(), "booster_shelf", false);
            add(ModBlockEntities.SEALED_SHELF.get(), "sealed_shelf", false);
            add(ModBlockEntities.SHOWCASE.get(), "card_showcase", false);
            // The glass cabinet is the only fixture reported as locked; every other type is open.
            add(ModBlockEntities.GLASS_CABINET.get(), "card_cabinet", true);
            add(ModBlockEntities.SLAB_WALL.get(), "slab_wall", false);
            add(ModBlockEntities.PALLET.get(), "pallet", false);
            add(ModBlockEntities.BOOSTER_DISPLAY.get(), "booster_display", false);
            TCGPacks.LOGGER.info("TCG Packs: shelves, showcase, cabinet, slab wall, pallet and display registered as sales places with Tycoon Retail");
        }

        /**
         * Every fixture type shares the same static handlers, which tell types apart by
         * instanceof; only kind and locked differ per registration.
         */
        private static void add(net.minecraft.world.level.block.entity.BlockEntityType<?> type, String kind, boolean locked) {
            RetailAPI.registerFixture(type, new RetailAPI.Fixture() {
                public java.util.List<ItemStack> goods(BlockEntity be) {
                    return goodsOf(be);
                }

                public ItemStack take(BlockEntity be, ItemStack like) {
                    return takeFrom(be, like);
                }

                public boolean put(BlockEntity be, ItemStack piece) {
                    return putInto(be, piece);
                }

                public java.util.UUID owner(BlockEntity be) {
                    return ownerOf(be);
                }

                public boolean locked(BlockEntity be) {
                    // Fixed per block entity type at registration; the block entity's own state is
                    // not consulted.
                    return locked;
                }

                public String kind() {
                    return kind;
                }
            });
        }
    }

    /**
     * The storage registrations, kept under their own guard because a Tycoon Retail may have
     * fixtures but no stock rooms.
     */
    private static final class Storages {
        static void register() {
            RetailAPI.Storage storage = new RetailAPI.Storage() {
                public java.util.List<ItemStack> goods(BlockEntity be) {
                    return storedIn(be);
                }

                public ItemStack take(BlockEntity be, ItemStack like, int count) {
                    return takeStored(be, like, count);
                }

                public java.util.UUID owner(BlockEntity be) {
                    return storageOwner(be);
                }
            };
            // One storage object serves both types; storedIn, takeStored and storageOwner dispatch
            // on the block entity's class.
            RetailAPI.registerStorage(ModBlockEntities.STORAGE_CABINET.get(), storage);
            RetailAPI.registerStorage(ModBlockEntities.CARD_BOX.get(), storage);
            TCGPacks.LOGGER.info("TCG Packs: storage cabinet and card box registered as storage with Tycoon Retail");
        }
    }

    /** Whether the goods provider is registered with Tycoon Retail. */
    public static boolean registered() {
        // available() runs first so Bridge is never loaded when Tycoon Retail is absent.
        return available() && Bridge.registered();
    }

    /**
     * Separator between the six parts of a goods key. A character that cannot occur in any
     * of them, so splitting costs no escaping.
     */
    private static final String SEP = "~";

    /** The identity a stack is sold and stocked by - or {@code null} if it is not one of ours. */
    public static String key(ItemStack stack) {
        Product p = GlassCabinetBlockEntity.kind(stack);
        // Stacks without a product, and products for which isExt() is true, get no key and so are
        // never sold.
        return p == null || p.isExt() ? null : key(p);
    }

    /** The sellable identity of a product; {@link #product} reads it back. */
    public static String key(Product p) {
        // The field order must match product(): setId, variant id, sealed, card, box as 1 or 0,
        // grade. Six fields give five separators.
        return p.setId() + SEP + p.variant().id() + SEP + p.sealed() + SEP + p.card() + SEP + (p.box() ? 1 : 0) + SEP + p.grade();
    }

    /** Back to the product, or {@code null} if it is not one of ours. */
    public static Product product(String key) {
        // The -1 limit keeps trailing empty fields: "a~b~c~1~0~" splits into six parts with an
        // empty grade, where a plain split would give five and the key would read back as null.
        String[] f = key.split(SEP, -1);
        if (f.length != 6) {
            return null;
        }
        try {
            // Any box field other than "1" reads as false; a non-integer card field ends up as
            // null below.
            return new Product(f[0], Variant.orUnlimited(f[1]), f[2],
                    Integer.parseInt(f[3]), "1".equals(f[4]), f[5]);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** What this fixture is showing. */
    public static List<ItemStack> goodsOf(BlockEntity be) {
        // Compartments may yield empty or foreign stacks; the removeIf at the end drops them.
        List<ItemStack> out = new ArrayList<>();
        if (be instanceof ShelfBlockEntity shelf) {
            for (int i = 0; i < shelf.compartments(); i++) {
                out.addAll(shelf.items(i));
            }
        } else if (be instanceof SealedShelfBlockEntity sealedShelf) {
            for (int i = 0; i < sealedShelf.compartments(); i++) {
                out.addAll(sealedShelf.items(i));
            }
        } else if (be instanceof ShowcaseBlockEntity showcase) {
            for (int i = 0; i < ShowcaseBlockEntity.COMPARTMENTS; i++) {
                out.add(showcase.item(i));
            }
        } else if (be instanceof GlassCabinetBlockEntity cabinet) {
            for (int i = 0; i < GlassCabinetBlockEntity.COMPARTMENTS; i++) {
                out.add(cabinet.item(i));
            }
        } else if (be instanceof SlabWallBlockEntity wall) {
            for (int i = 0; i < SlabWallBlockEntity.PLACES; i++) {
                out.add(wall.slab(i));
            }
        } else if (be instanceof PalletBlockEntity pallet) {
            for (PalletBlockEntity.Entry e : pallet.entries()) {
                out.add(e.stack());
            }
        } else if (be instanceof BoosterDisplayBlockEntity display && !display.isSealed()
                && display.count() > 0 && display.set() != null) {
            // An unsealed display offers its loose packs.
            out.add(BoosterPackItem.stack(display.set(), display.variant(), 0L).copyWithCount(display.count()));
        }
        // After this filter every listed stack has a non-null key(stack), so Tycoon Retail never
        // sees goods it cannot price.
        out.removeIf(st -> st == null || st.isEmpty() || GlassCabinetBlockEntity.kind(st) == null
                || GlassCabinetBlockEntity.kind(st).isExt());
        return out;
    }

    /** Takes one piece of the given kind from the fixture - the sale. */
    public static ItemStack takeFrom(BlockEntity be, ItemStack like) {
        Product p = GlassCabinetBlockEntity.kind(like);
        // Only fixtures implementing Stock can sell. Anything else, or an item we would not key,
        // yields EMPTY rather than null.
        if (p == null || p.isExt() || !(be instanceof Stock stock)) {
            return ItemStack.EMPTY;
        }
        return stock.takeOne(p);
    }

    /** Stocking: puts a copy of the piece in if the fixture accepts it. */
    public static boolean putInto(BlockEntity be, ItemStack piece) {
        // A copy is inserted, so the caller's stack is not changed here. Success means at least
        // one piece went in.
        if (!(be instanceof Stock stock) || !stock.accepts(piece)) {
            return false;
        }
        return stock.insert(piece.copy()) > 0;
    }

    /**
     * Null for any block entity that is not one of the registered fixture types.
     */
    public static UUID ownerOf(BlockEntity be) {
        if (be instanceof ShelfBlockEntity shelf) return shelf.owner();
        if (be instanceof SealedShelfBlockEntity sealedShelf) return sealedShelf.owner();
        if (be instanceof ShowcaseBlockEntity showcase) return showcase.owner();
        if (be instanceof GlassCabinetBlockEntity cabinet) return cabinet.owner();
        if (be instanceof SlabWallBlockEntity wall) return wall.owner();
        if (be instanceof PalletBlockEntity pallet) return pallet.owner();
        if (be instanceof BoosterDisplayBlockEntity display) return display.owner();
        return null;
    }

    /** What a stock room holds, as stacks - the cards themselves, not a cabinet or a box. */
    public static List<ItemStack> storedIn(BlockEntity be) {
        List<ItemStack> out = new ArrayList<>();
        if (be instanceof StorageCabinetBlockEntity cabinet) {
            for (var e : cabinet.entries()) {
                ItemStack piece = cabinet.peek(e.kind());
                // Entries whose stack cannot be rebuilt, or whose count is zero, are left out.
                if (!piece.isEmpty() && e.count() > 0) {
                    out.add(piece.copyWithCount(e.count()));
                }
            }
        } else if (be instanceof CardBoxBlockEntity box) {
            for (var e : box.contents().entries()) {
                out.add(CardBoxBlockEntity.cardStack(e.card(), e.count()));
            }
        }
        return out;
    }

    /**
     * Takes up to {@code count} pieces like the given stack out of a stock room, at most one
     * stack's worth; a card box finds the card again through {@link CardBoxBlockEntity#plainCard}.
     */
    public static ItemStack takeStored(BlockEntity be, ItemStack like, int count) {
        // A non-positive count or an empty pattern takes nothing and always returns EMPTY.
        if (count <= 0 || like.isEmpty()) {
            return ItemStack.EMPTY;
        }
        if (be instanceof StorageCabinetBlockEntity cabinet) {
            // Capped at the pattern's stack size. For example, count 100 on a 64-stack item takes
            // at most 64.
            return cabinet.take(StorageCabinetContents.Kind.of(like), Math.min(count, like.getMaxStackSize()));
        }
        if (be instanceof CardBoxBlockEntity box) {
            CardRef ref = CardBoxBlockEntity.plainCard(like);
            // A card box caps at a fixed 64. A stack that is not a plain card gives a null ref, so
            // nothing is removed.
            int n = ref == null ? 0 : box.remove(ref, Math.min(count, 64));
            return n <= 0 ? ItemStack.EMPTY : CardBoxBlockEntity.cardStack(ref, n);
        }
        return ItemStack.EMPTY;
    }

    /**
     * Null for anything but the storage cabinet and the card box.
     */
    public static java.util.UUID storageOwner(BlockEntity be) {
        if (be instanceof StorageCabinetBlockEntity cabinet) {
            return cabinet.owner();
        }
        return be instanceof CardBoxBlockEntity box ? box.owner() : null;
    }

    // The goods provider, in a nested class that is only loaded once available() has seen
    // Tycoon Retail.
    private static final class Bridge {
        static void register() {
            RetailAPI.register(GOODS, new RetailAPI.GoodsProvider() {
                public String key(ItemStack stack) {
                    return RetailStoreBridge.key(stack);
                }

                public long price(Level level, String key) {
                    Product p = product(key);
                    // An unreadable key is priced at -1.
                    return p == null ? -1 : p.market(level);
                }

                public net.minecraft.network.chat.Component name(String key) {
                    Product p = product(key);
                    // An unreadable key is named by the raw key string.
                    return p == null
                            ? net.minecraft.network.chat.Component.literal(key)
                            : p.name();
                }

                public String category() {
                    return "cards";
                }
            });
            TCGPacks.LOGGER.info("TCG Packs: cards and sealed goods registered as goods with Tycoon Retail");
        }

        static boolean registered() {
            return RetailAPI.provider(GOODS) != null;
        }

    }
}
