/*
 * Shop block for the duel counter: a TcgShopBlock that supplies its own codec, reports the DUEL
 * counter, gives a translated menu title and adds its own item tooltip lines.
 */
package com.obnerel.tcgpacks.shop;

import com.mojang.serialization.MapCodec;
import com.obnerel.tcgpacks.store.StoreTooltips;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/** The shop block for the duel counter. */
public class DuelDistributorBlock extends TcgShopBlock {
    /**
     * Built from the constructor by simpleCodec, so the block needs nothing but its properties to
     * be rebuilt; codec() returns it.
     */
    public static final MapCodec<DuelDistributorBlock> CODEC = simpleCodec(DuelDistributorBlock::new);
    private static final Component TITLE = Component.translatable("block.tcgpacks.duel_distributor");

    public DuelDistributorBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() { return CODEC; }

    /**
     * The base block uses this value to tell which counter this shop serves.
     */
    @Override
    protected Counter counter() { return Counter.DUEL; }

    @Override
    protected Component title() { return TITLE; }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // Tooltip lines come from the shared store helper under the "duel_distributor" key with
        // argument 2; the stack, context and flag are not used.
        StoreTooltips.add(tooltip, "duel_distributor", 2);
    }
}
