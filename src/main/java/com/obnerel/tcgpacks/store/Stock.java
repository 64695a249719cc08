package com.obnerel.tcgpacks.store;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * Anything a shopper can take products from.
 */
public interface Stock {
    /** The kinds on hand. */
    List<Product> products();

    /** How many of one product are on hand. */
    int count(Product product);

    /** Everything on hand. */
    int count();

    boolean isEmpty();

    /** Takes one item matching the product. */
    ItemStack takeOne(Product product);

    /** Whether the stack could go in. */
    boolean accepts(ItemStack stack);

    /** Inserts what fits; returns how much went in. */
    int insert(ItemStack stack);

    BlockPos getBlockPos();

    /**
     * What this holder charges for the product, in cents; a negative price
     * means defer to the sign.
     */
    default long priceFor(Product product) {
        // Any holder that does not override this defers every price to the sign.
        return -1;
    }

    /** The effective price, letting the holder override the sign. */
    default long priceIn(ShopSignBlockEntity sign, Product product) {
        long own = priceFor(product);
        // Only a negative own price defers; zero is an own price and is charged as zero.
        return own >= 0 ? own : sign.price(product);
    }

    /**
     * Whether this stock is a bulk display, counted as a whole rather than
     * by its products.
     */
    default boolean bulk() {
        // By default a holder is counted product by product.
        return false;
    }
}
