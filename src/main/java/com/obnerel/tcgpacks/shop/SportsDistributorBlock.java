package com.obnerel.tcgpacks.shop;

import com.mojang.serialization.MapCodec;
import com.obnerel.tcgpacks.store.StoreTooltips;

import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * The sports distributor: the critter shop's counterpart selling sports cards.
 *
 * <p>Shares {@link TcgShopBlock}'s whole trade surface, with its own counter
 * in {@link Counter#SPORT}: {@link ShopTrade} sells it the sports sets that
 * are in shops, and their sealed products.
 */
public class SportsDistributorBlock extends TcgShopBlock {
    /**
     * codec() returns this codec so the block serializes as its own type rather than as a
     * TcgShopBlock.
     */
    public static final MapCodec<SportsDistributorBlock> CODEC = simpleCodec(SportsDistributorBlock::new);

    /** The title of the shop screen. */
    private static final net.minecraft.network.chat.Component TITLE =
            net.minecraft.network.chat.Component.translatable("block.tcgpacks.sports_distributor");

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    public SportsDistributorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected Counter counter() {
        // ShopTrade.sells() reads this counter to limit the shop to sports sets and their
        // products.
        return Counter.SPORT;
    }

    @Override
    protected net.minecraft.network.chat.Component title() {
        return TITLE;
    }

    /**
     * Only the store tooltip lines are added; the base tooltip is not called.
     */
    @Override
    public void appendHoverText(net.minecraft.world.item.ItemStack stack, net.minecraft.world.item.Item.TooltipContext context,
                                java.util.List<net.minecraft.network.chat.Component> tooltip,
                                net.minecraft.world.item.TooltipFlag flag) {
        StoreTooltips.add(tooltip, "sports_distributor", 2);
    }

}
