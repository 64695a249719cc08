/*
 * Turns a stack that carries a product id, and optionally a seed, into the product's contents.
 * productOf resolves the id through CardSets, and every other method works from that lookup.
 * contents rolls everything from one RandomSource built from the stored seed, so a given seed
 * always yields the same items. use opens one unit on the server and hands each resulting stack to
 * the player through Handout.give. The chat message and tooltip use summary and productLines to
 * describe the same product data.
 */
package com.obnerel.tcgpacks.item;

import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * A sealed product defined by {@link SealedProduct} content data. Using it opens it and hands out
 * its contents: booster packs, booster boxes, nested products, drawn and fixed cards, coins and
 * other items.
 */
public class SealedProductItem extends Item {

    public SealedProductItem(Item.Properties properties) {
        super(properties);
    }

    /** A fresh sealed product; products with sealed contents get their seed now. */
    public static ItemStack stack(SealedProduct product, RandomSource random) {
        ItemStack stack = new ItemStack(ModItems.SEALED_PRODUCT.get());
        // The product is stored only as its id and resolved again on every lookup, so a stack
        // whose id is unknown to CardSets acts as no product at all.
        stack.set(ModComponents.PRODUCT.get(), product.id());
        if (product.sealedContents()) {
            // Only products flagged sealedContents fix their seed when created; other stacks carry
            // no seed until contents or use runs.
            stack.set(ModComponents.BOOSTER_SEED.get(), random.nextLong());
        }
        return stack;
    }

    /** @return the product this stack packages, or {@code null} when the data is unloaded/unknown. */
    public static SealedProduct productOf(ItemStack stack) {
        return stack.getItem() instanceof SealedProductItem
                ? CardSets.product(stack.get(ModComponents.PRODUCT.get()))
                : null;
    }

    /** The display name shared by the item and chat messages. */
    public static Component displayName(SealedProduct product) {
        return product.displayName();
    }

    /**
     * Rolls the product's contents from its seed: booster packs, booster boxes, nested products,
     * drawn cards (merged into stacks), fixed cards, coins and other items.
     */
    public static List<ItemStack> contents(ItemStack stack, RandomSource random) {
        SealedProduct product = productOf(stack);
        List<ItemStack> out = new ArrayList<>();
        if (product == null) {
            return out;
        }
        // If a sealed product lacks a seed, a new one is drawn and written onto the given stack,
        // so contents can change the stack it is passed.
        Long seed = stack.get(ModComponents.BOOSTER_SEED.get());
        if (seed == null && product.sealedContents()) {
            seed = random.nextLong();
            stack.set(ModComponents.BOOSTER_SEED.get(), seed);
        }
        // With no seed, and only when the product is not sealedContents, the roll uses seed 0, so
        // every opening of such a product gives the same result.
        RandomSource packs = RandomSource.create(seed == null ? 0L : seed);
        for (SealedProduct.BoosterEntry b : product.boosters()) {
            CardSet set = CardSets.get(b.set());
            for (int i = 0; i < b.count(); i++) {
                // The seed is drawn before the set check, so a missing set or variant drops its
                // packs without shifting the rolls of anything after it.
                long packSeed = packs.nextLong();
                if (set != null && set.has(b.variant())) {
                    out.add(BoosterPackItem.stack(set, b.variant(), packSeed));
                }
            }
        }
        // Random boosters are inserted here, right after the fixed boosters.
        int randomAt = out.size();
        for (SealedProduct.BoxEntry b : product.boxes()) {
            CardSet set = CardSets.get(b.set());
            for (int i = 0; i < b.count(); i++) {
                long boxSeed = packs.nextLong();
                if (set != null && set.has(b.variant())) {
                    out.add(BoosterBoxItem.stack(set.id(), b.variant(), boxSeed, null));
                }
            }
        }
        // Nested products: each slot picks one id from its list, then seeds the picked product.
        for (SealedProduct.ProductEntry e : product.products()) {
            for (int i = 0; i < e.count(); i++) {
                // Both longs are always drawn, so a nested product that fails to resolve still
                // uses up its share of the sequence.
                long pick = packs.nextLong();
                long innerSeed = packs.nextLong();
                SealedProduct inner = CardSets.product(
                        e.ids().get((int) Math.floorMod(pick, (long) e.ids().size())));
                if (inner != null) {
                    // The inner product gets its own RandomSource from innerSeed, so its seed, and
                    // through it its contents, is fixed by the outer seed.
                    out.add(stack(inner, RandomSource.create(innerSeed)));
                }
            }
        }
        // Drawn cards merge into stacks of up to 64 keyed by set, number and variant.
        LinkedHashMap<String, ItemStack> drawn = new LinkedHashMap<>();
        for (SealedProduct.DrawEntry d : product.draws()) {
            CardSet set = CardSets.get(d.set());
            for (int i = 0; i < d.count(); i++) {
                CardData card = set == null ? null
                        : d.bySlot() ? set.drawSlot(d.slot(), packs) : set.randomCard(d.rarity(), packs);
                if (card == null) {
                    continue;
                }
                // A card that lacks the requested variant falls back to UNLIMITED, so its key and
                // stack use UNLIMITED as well.
                Variant v = card.has(d.variant()) ? d.variant() : Variant.UNLIMITED;
                String key = set.id() + "#" + card.number() + "/" + v.id();
                ItemStack have = drawn.get(key);
                // For 65 draws of one card, i=0 creates the stack, i=1 to 63 grow it to 64, and at
                // i=64 the full stack moves to key+"+64" while a fresh stack takes the key.
                if (have == null || have.getCount() >= 64) {
                    if (have != null) {
                        // the full stack moves aside so later draws merge into the new one
                        drawn.put(key + "+" + i, have);
                    }
                    // put on an existing key keeps its place in the LinkedHashMap, so the fresh
                    // stack takes the old slot and the moved full stack is appended at the end.
                    drawn.put(key, CardItem.stack(card, v));
                } else {
                    have.grow(1);
                }
            }
        }
        // Random boosters: each slot picks a set from the pool, then seeds the pack.
        List<ItemStack> randomPacks = new ArrayList<>();
        for (SealedProduct.RandomBoosterEntry r : product.randomBoosters()) {
            List<CardSet> pool = product.randomPool(r);
            for (int i = 0; i < r.count(); i++) {
                long pick = packs.nextLong();
                long packSeed = packs.nextLong();
                // The pick and seed are still drawn when the pool is empty, so later rolls stay
                // aligned.
                if (!pool.isEmpty()) {
                    randomPacks.add(BoosterPackItem.stack(
                            pool.get((int) Math.floorMod(pick, (long) pool.size())),
                            r.variant(), packSeed));
                }
            }
        }
        out.addAll(randomAt, randomPacks);
        out.addAll(drawn.values());
        // Fixed cards, split into stacks of at most 64.
        for (SealedProduct.CardEntry c : product.cards()) {
            CardData card = CardSets.card(c.set(), c.number());
            if (card == null) {
                continue;
            }
            // The count is split into chunks of at most 64; for example, 130 cards become stacks
            // of 64, 64 and 2.
            for (int left = c.count(); left > 0; left -= 64) {
                ItemStack cards = CardItem.stack(card,
                        card.has(c.variant()) ? c.variant() : Variant.UNLIMITED);
                cards.setCount(Math.min(64, left));
                out.add(cards);
            }
        }
        // Coins are spread evenly over the designs; the first designs take the remainder.
        if (product.coins() > 0) {
            List<String> designs = product.coinDesigns();
            for (int d = 0; d < designs.size(); d++) {
                // For example, 10 coins over 3 designs give 4, 3 and 3; with fewer coins than
                // designs, the later designs get 0 and add nothing.
                int count = product.coins() / designs.size() + (d < product.coins() % designs.size() ? 1 : 0);
                if (count > 0) {
                    out.add(CoinItem.stack(designs.get(d), count));
                }
            }
        }
        // Other items, stacked up to each item's default max stack size.
        for (SealedProduct.ItemEntry e : product.items()) {
            Item item = itemOf(e);
            // The loop stops at once for an unresolved item; for example, 20 of an item with max
            // stack size 16 give stacks of 16 and 4.
            for (int left = e.count(); item != null && left > 0; left -= item.getDefaultMaxStackSize()) {
                out.add(new ItemStack(item, Math.min(left, item.getDefaultMaxStackSize())));
            }
        }
        return out;
    }

    /** @return the item behind an entry, or {@code null} when the id is malformed or unregistered. */
    public static Item itemOf(SealedProduct.ItemEntry e) {
        ResourceLocation id = ResourceLocation.tryParse(e.item());
        // containsKey is checked first, because the item registry returns its default entry for an
        // unknown id rather than null.
        return id != null && BuiltInRegistries.ITEM.containsKey(id)
                ? BuiltInRegistries.ITEM.get(id)
                : null;
    }

    @Override
    public Component getName(ItemStack stack) {
        SealedProduct product = productOf(stack);
        // An unresolved product falls back to the plain item name rather than failing.
        return product == null ? super.getName(stack) : displayName(product);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        SealedProduct product = productOf(stack);
        if (product == null) {
            return InteractionResultHolder.pass(stack);
        }
        // Only the server rolls and hands out contents; the client just plays the sound and
        // reports success.
        if (!level.isClientSide) {
            // A one-count copy is rolled when the stack holds more than one, so the seed that
            // contents may write stays off the remaining units.
            List<ItemStack> contents = contents(stack.getCount() > 1 ? stack.copyWithCount(1) : stack,
                    player.getRandom());
            // Players with instabuild, as in creative mode, keep the product after opening it.
            if (!player.getAbilities().instabuild) {
                stack.shrink(1);
            }
            for (ItemStack item : contents) {
                Handout.give(player, item);
            }
            player.sendSystemMessage(Component.translatable("tcgpacks.message.product_opened",
                    displayName(product), summary(product)));
        }
        // Called on both sides with the player as source, so the opener hears it locally and the
        // server sends it to others.
        level.playSound(player, player.blockPosition(), SoundEvents.BUNDLE_DROP_CONTENTS, SoundSource.PLAYERS, 1.0F, 1.1F);
        // The hand is read again because the stack may have shrunk to empty.
        return InteractionResultHolder.sidedSuccess(player.getItemInHand(hand), level.isClientSide);
    }

    /** @return a short, localized line describing what the product contains. */
    public static Component summary(SealedProduct product) {
        List<Component> parts = new ArrayList<>();
        if (product.boxCount() > 0) {
            parts.add(Component.translatable("tcgpacks.tooltip.product_boxes", product.boxCount()));
        }
        if (product.productCount() > 0) {
            parts.add(Component.translatable("tcgpacks.tooltip.product_products", product.productCount()));
        }
        // Fixed and random boosters are shown as one total.
        if (product.boosterCount() + product.randomBoosterCount() > 0) {
            parts.add(Component.translatable("tcgpacks.tooltip.product_boosters",
                    product.boosterCount() + product.randomBoosterCount()));
        }
        if (product.drawCount() > 0) {
            parts.add(Component.translatable("tcgpacks.tooltip.product_random_cards", product.drawCount()));
        }
        if (product.cardCount() > 0) {
            parts.add(Component.translatable("tcgpacks.tooltip.product_cards", product.cardCount()));
        }
        if (product.coins() > 0) {
            parts.add(Component.translatable("tcgpacks.tooltip.product_coins", product.coins()));
        }
        for (SealedProduct.ItemEntry e : product.items()) {
            Item item = itemOf(e);
            if (item != null) {
                parts.add(Component.translatable("tcgpacks.tooltip.product_item", e.count(), item.getDescription()));
            }
        }
        // Parts are joined with " · "; a product with nothing to list gives an empty line.
        MutableComponent line = Component.empty();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                line.append(" · ");
            }
            line.append(parts.get(i));
        }
        return line;
    }

    /**
     * One line per nested product entry: its count and the products it may be, joined with "or".
     */
    public static List<Component> productLines(SealedProduct product) {
        List<Component> out = new ArrayList<>();
        for (SealedProduct.ProductEntry e : product.products()) {
            Component names = null;
            for (String id : e.ids()) {
                SealedProduct p = CardSets.product(id);
                Component name = p == null ? Component.literal(id) : p.displayName();
                // Names fold from the left, so ids a, b, c become or(or(a, b), c); an unknown id
                // shows as its raw string.
                names = names == null
                        ? name
                        : Component.translatable("tcgpacks.tooltip.product_or", names, name);
            }
            out.add(Component.translatable("tcgpacks.tooltip.product_inside", e.count(), names));
        }
        return out;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip,
                                TooltipFlag flag) {
        SealedProduct product = productOf(stack);
        if (product == null) {
            return;
        }
        // The context may have no level; the price is then passed as -1.
        Level level = context.level();
        tooltip.add(Component.translatable("tcgpacks.tooltip.product_kind",
                Component.translatableWithFallback(product.kindKey(), product.kind()),
                product.set().displayName()).withStyle(ChatFormatting.GRAY));
        tooltip.add(summary(product).copy().withStyle(ChatFormatting.GRAY));
        for (Component line : productLines(product)) {
            tooltip.add(line.copy().withStyle(ChatFormatting.DARK_GRAY));
        }
        PriceLines.add(tooltip, level, product.from(), level == null ? -1L : Market.productPrice(level, product));
        PriceLines.stores(tooltip, level, product);
        tooltip.add(Component.translatable("tcgpacks.tooltip.open_product").withStyle(ChatFormatting.DARK_GRAY));
    }
}
