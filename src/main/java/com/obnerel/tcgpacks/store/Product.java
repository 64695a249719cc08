package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.IdAliases;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.grading.Grades;
import com.obnerel.tcgpacks.grading.Misprint;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.retail.RetailAPI;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * What a store trades in: a booster pack of a set in a {@link Variant}, a single card
 * (optionally graded), a sealed product ({@link SealedProduct}), a booster box of a set,
 * or an external retail goods item.
 *
 * <p>A card with a non-empty {@code grade} is graded; a booster box has {@code box} set with
 * {@code sealed} empty and no card. A non-empty {@code ext} marks a retail goods item
 * ({@link RetailAPI.Goods}) and clears every other field.</p>
 */
public record Product(
        String setId, Variant variant, String sealed, int card, boolean box, String grade, String ext) {

    /**
     * Offset that sorts singles after the pack (0), the box (1) and sealed products (2 + product
     * index); a card number n sorts as 1,000,000 + n, so card 7 comes before card 12.
     */
    private static final int CARDS_AFTER = 1_000_000;

    /**
     * The field order here is the wire format, and both sides must list the same six fields in it.
     * The variant travels as its id string.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Product> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, Product::setId,
            ByteBufCodecs.STRING_UTF8.map(Variant::orUnlimited, Variant::id), Product::variant,
            ByteBufCodecs.STRING_UTF8, Product::sealed,
            ByteBufCodecs.VAR_INT, Product::card,
            ByteBufCodecs.BOOL, Product::box,
            ByteBufCodecs.STRING_UTF8, Product::grade,
            (setId, variant, sealed, card, box, grade) ->
                    fromFields(setId, variant, sealed, card, box, grade));

    /**
     * Aisle order: by set index (unknown sets last), then within a set the booster pack,
     * its booster box, its sealed products and finally its singles by number; ties by
     * variant release order, grade and ext.
     */
    public static final Comparator<Product> ORDER = Comparator
            .<Product>comparingInt(product -> {
                // A negative index means the set is unknown. Mapping it to MAX_VALUE puts those
                // products after every known set instead of before them.
                int index = CardSets.index(product.setId());
                return index < 0 ? Integer.MAX_VALUE : index;
            })
            .thenComparingInt(product -> product.isCard() ? CARDS_AFTER + product.card
                    : product.isSealed() ? 2 + CardSets.productIndex(product.sealed)
                    : product.box ? 1 : 0)
            .thenComparing(Product::variant, Variant.RELEASE_ORDER)
            .thenComparing(Product::grade)
            .thenComparing(Product::ext);

    /** A booster pack of {@code setId} in the given variant. */
    public Product(String setId, Variant variant) {
        // A booster pack has no sealed id, card 0 and no box flag.
        this(setId, variant, "", 0, false, "");
    }

    /** A sealed product of {@code setId}; an empty {@code sealed} means a booster pack. */
    public Product(String setId, Variant variant, String sealed) {
        this(setId, variant, sealed, 0, false, "");
    }

    /**
     * A card number of 0 or below is clamped away by the canonical constructor, which leaves a
     * pack or sealed product.
     */
    public Product(String setId, Variant variant, String sealed, int card) {
        this(setId, variant, sealed, card, false, "");
    }

    /**
     * A product without an ext; a non-empty {@code grade} only sticks to a card.
     */
    public Product(String setId, Variant variant, String sealed, int card, boolean box, String grade) {
        this(setId, variant, sealed, card, box, grade, "");
    }

    /** Normalizes the fields, and clears every other field of an ext product. */
    public Product {
        // The steps run in this order because box and grade read the already normalized sealed and
        // card values. A null sealed id becomes empty; any other passes through IdAliases.product.
        sealed = sealed == null ? "" : IdAliases.product(sealed);
        // Negative numbers mean "no card", the same as 0, so isCard only needs card > 0.
        card = Math.max(0, card);
        // Box survives only with no sealed id and no card, so a product is never both a box and a
        // sealed product or a single.
        box = box && sealed.isEmpty() && card == 0;
        // A grade on anything but a card is dropped, and null becomes empty.
        grade = grade == null || card == 0 ? "" : grade;
        ext = ext == null ? "" : ext;
        // An ext product keeps only its ext, so equality, hashing and ORDER between ext products
        // depend on ext alone.
        if (!ext.isEmpty()) {
            setId = "";
            variant = Variant.UNLIMITED;
            sealed = "";
            card = 0;
            box = false;
            grade = "";
        }
    }

    public Product(String setId, Variant variant, String sealed, int card, boolean box) {
        this(setId, variant, sealed, card, box, "");
    }

    /** The product a retail goods stack is, or null if it is not one. */
    @Nullable
    public static Product ofExt(ItemStack stack) {
        RetailAPI.Goods goods = RetailAPI.goods(stack);
        return goods == null ? null : new Product("", Variant.UNLIMITED, "", 0, false, "", goods.ext());
    }

    /** Whether this is an external retail goods item. */
    public boolean isExt() {
        return !ext.isEmpty();
    }

    /** The external goods behind this product — {@code null} unless {@link #isExt} and it parses. */
    @Nullable
    public RetailAPI.Goods goods() {
        // The ext string is parsed again on every call; nothing is cached.
        return isExt() ? RetailAPI.parse(ext) : null;
    }

    /** A single card or a retail goods item. */
    public boolean isSingle() {
        return isCard() || isExt();
    }

    /** An ungraded single card. */
    public static Product card(CardData card, Variant variant) {
        return card(card, variant, "");
    }

    /** A single card with the given grade (empty for an ungraded one). */
    public static Product card(CardData card, Variant variant, String grade) {
        // A card numbered 0 or below yields a booster pack of its set, because the constructor
        // clamps the number to 0.
        return new Product(card.set().id(), variant, "", card.number(), false, grade);
    }

    /** Whether this card carries a grade. */
    public boolean isGraded() {
        return !grade.isEmpty();
    }

    /** A graded card whose grade parses to a positive value. */
    public boolean isSlab() {
        // A graded card whose grade parses to 0 or below is graded but not a slab.
        return isGraded() && CardValue.parseGrade(grade) > 0;
    }

    /** A booster box of {@code setId} in the given variant. */
    public static Product display(String setId, Variant variant) {
        return new Product(setId, variant, "", 0, true);
    }

    /**
     * The product a stack is as stock: a sealed product or booster pack, else an unopened
     * booster box; an opened box is no product.
     */
    @Nullable
    public static Product ofGoods(ItemStack stack) {
        // Packs and sealed products are tried first; only a stack that is neither is read as a
        // booster box.
        Product named = of(stack);
        if (named != null) return named;
        CardSet set = BoosterBoxItem.setOf(stack);
        // An opened box gives null rather than a product, so it is never stocked or priced as a
        // box.
        return set == null || BoosterBoxItem.isOpened(stack) ? null
                : Product.display(set.id(), BoosterPackItem.variantOf(stack));
    }

    /** The single card a card stack is, with its kind as the grade; null for anything else. */
    @Nullable
    public static Product ofCard(ItemStack stack) {
        CardRef ref = CardValue.ref(stack);
        CardData card = ref == null ? null : ref.resolve();
        // Any missing link gives null: no ref, an unresolved card, or no kind. An empty kind
        // yields an ungraded card.
        String grade = card == null ? null : CardValue.kind(stack);
        return grade == null ? null : card(card, ref.variantOrUnlimited(), grade);
    }

    /** The product a sealed card product is. */
    public static Product of(SealedProduct product) {
        // Sealed products always carry the UNLIMITED variant, whatever the stack holds.
        return new Product(product.set().id(), Variant.UNLIMITED, product.id());
    }

    /** The product a pack stack is — a sealed product outranks a booster pack. */
    @Nullable
    public static Product of(ItemStack stack) {
        // A stack that reads as both is a sealed product, because that check comes first.
        SealedProduct product = SealedProductItem.productOf(stack);
        if (product != null) return of(product);
        CardSet set = BoosterPackItem.setOf(stack);
        return set == null ? null : new Product(set.id(), BoosterPackItem.variantOf(stack));
    }

    /* ======================================================================
       Persistence
       ====================================================================== */

    public CompoundTag save() {
        // Only fields that differ from their defaults are written. Load reads an absent key as "",
        // 0 or false, which rebuilds the same product.
        CompoundTag t = new CompoundTag();
        t.putString("Set", setId);
        t.putString("Variant", variant.id());
        if (isSealed()) t.putString("Product", sealed);
        if (isCard()) t.putInt("Card", card);
        if (box) t.putBoolean("Box", true);
        if (isGraded()) t.putString("Grade", grade);
        if (isExt()) t.putString("Ext", ext);
        return t;
    }

    public static Product load(CompoundTag t) {
        // Loading goes through the canonical constructor, so stored data is normalized again.
        return new Product(t.getString("Set"), Variant.orUnlimited(t.getString("Variant")),
                t.getString("Product"), t.getInt("Card"), t.getBoolean("Box"), t.getString("Grade"),
                t.getString("Ext"));
    }

    /* ======================================================================
       What the key names
       ====================================================================== */

    public boolean isSealed() {
        return !sealed.isEmpty();
    }

    public boolean isCard() {
        return card > 0;
    }

    /** Whether this is a booster box. */
    public boolean isDisplay() {
        return box;
    }

    /** Null for anything but a card, or an unknown card. */
    @Nullable
    public CardData cardData() {
        return isCard() ? CardSets.card(setId, card) : null;
    }

    /** Null for anything but a sealed product, or an unknown one. */
    @Nullable
    public SealedProduct sealedProduct() {
        return isSealed() ? CardSets.product(sealed) : null;
    }

    /** Whether what this product names is still known. */
    public boolean exists() {
        // The branches use the same precedence as market and name: ext, card, sealed, then pack or
        // box.
        if (isExt()) {
            RetailAPI.Goods goods = goods();
            return goods != null && RetailAPI.provider(goods.provider()) != null;
        }
        if (isCard()) {
            CardData card = cardData();
            return card != null && card.has(variant);
        }
        if (isSealed()) return sealedProduct() != null;
        CardSet set = set();
        // A pack needs the set to print the variant; a box also needs the set to have a box.
        return set != null && set.print(variant) != null && (!box || set.box() != null);
    }

    @Nullable
    public CardSet set() {
        return CardSets.get(setId);
    }

    /* ======================================================================
       Markets
       ====================================================================== */

    public long market(Level level) {
        // -1 marks a product that can no longer be priced. released only keeps prices above 0.
        if (isExt()) {
            RetailAPI.Goods goods = goods();
            return goods == null ? -1 : RetailAPI.price(level, goods);
        }
        if (isCard()) {
            CardData card = cardData();
            return card == null ? -1 : CardValue.price(Market.today(level), card, variant, grade);
        }
        if (isSealed()) {
            SealedProduct product = sealedProduct();
            return product == null ? -1 : Market.productPrice(level, product);
        }
        CardSet set = set();
        if (box) return set == null ? -1 : Market.boxPrice(level, set, variant);
        return set == null ? -1 : Market.boosterPrice(level, set, variant);
    }

    /* ======================================================================
       Names
       ====================================================================== */

    public Component name() {
        if (isExt()) {
            RetailAPI.Goods goods = goods();
            return goods == null ? Component.literal(ext) : RetailAPI.name(goods);
        }
        if (isCard()) {
            CardData card = cardData();
            // An unknown card still shows as "setId #number".
            Component name = card == null ? Component.literal(setId + " #" + this.card)
                    : CardItem.displayName(card, variant);
            return isGraded() ? Component.translatable("tcgpacks.slab.named", name, gradeName()) : name;
        }
        if (isSealed()) {
            SealedProduct product = sealedProduct();
            return product == null ? Component.literal(sealed) : SealedProductItem.displayName(product);
        }
        CardSet set = set();
        if (set == null) return Component.literal(setId + " · " + variant.id());
        return box ? Component.translatable("item.tcgpacks.booster_box.of", BoosterPackItem.kindName(set, variant))
                : BoosterPackItem.kindName(set, variant);
    }

    /** The grade's name, with the misprint's name added when the grade carries one. */
    public Component gradeName() {
        // The misprint and the base grade are both read from the one grade string.
        Misprint misprint = Misprint.ofKind(grade);
        Component base = baseGradeName(Misprint.baseKind(grade));
        return misprint == null ? base
                : Component.translatable("tcgpacks.variant.named", base, Component.translatable(misprint.translationKey()));
    }

    /** A grade without misprint: a named tier, else the numeric grade (black label for a {@code "b"} suffix). */
    private static Component baseGradeName(String grade) {
        Grades.Tier tier = Grades.Tier.byId(grade);
        if (tier != null) return Component.translatable(tier.translationKey() + ".short");
        int half = CardValue.parseGrade(grade);
        // A trailing "b" selects the black-label text. The number shown is parseGrade's value
        // passed to Grades.format unchanged.
        return grade.endsWith("b")
                ? Component.translatable("tcgpacks.slab.grade_black", Grades.format(half))
                : Component.translatable("tcgpacks.slab.grade", Grades.format(half));
    }

    /** The set's name, with the card number for a single — unknown sets show their raw id. */
    public Component setName() {
        CardSet set = set();
        if (set == null) return Component.literal(setId);
        // Card 25 of a 102-card set appends " 25/102".
        return isCard() ? set.displayName().append(" " + card + "/" + set.cards().size()) : set.displayName();
    }

    /* ======================================================================
       Stock
       ====================================================================== */

    /**
     * Every booster pack, booster box and sealed product with a positive market price,
     * in {@link #ORDER}.
     */
    public static List<Product> released(Level level) {
        List<Product> out = new ArrayList<>();
        // Loop order follows CardSets.all(), so the sort at the end sets the order callers see.
        for (CardSet set : CardSets.all()) {
            for (Variant v : set.variants()) {
                if (Market.boosterPrice(level, set, v) > 0) out.add(new Product(set.id(), v));
                // Boxes are only listed for sets that have one, and only at a positive price.
                if (set.box() != null && Market.boxPrice(level, set, v) > 0) out.add(display(set.id(), v));
            }
            for (SealedProduct product : set.products())
                if (Market.productPrice(level, product) > 0) out.add(of(product));
        }
        out.sort(ORDER);
        return out;
    }

    /**
     * StreamCodec.composite hands over boxed Integer and Boolean values, which are unboxed here on
     * the way to the six-field constructor.
     */
    private static Product fromFields(String setId, Variant variant, String sealed, Integer card,
                                      Boolean box, String grade) {
        return new Product(setId, variant, sealed, card, box, grade);
    }
}
