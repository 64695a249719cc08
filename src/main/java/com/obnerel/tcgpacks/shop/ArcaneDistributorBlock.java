/*
 * A shop counter block that differs from its TcgShopBlock base only in the counter it reports
 * (ARCANE), its translated title and its tooltip key. The game tests show that a ShopMenu opened
 * with the ARCANE counter stays valid only while this block stands at the menu's position.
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

/**
 * The arcane distributor: a shop counter that sells only the arcane sets ({@link Counter#ARCANE}).
 */
public class ArcaneDistributorBlock extends TcgShopBlock {
	/**
	 * Built by simpleCodec from the properties-only constructor and returned by codec(), so the
	 * block is read back as this class.
	 */
	public static final MapCodec<ArcaneDistributorBlock> CODEC = simpleCodec(ArcaneDistributorBlock::new);
	private static final Component TITLE = Component.translatable("block.tcgpacks.arcane_distributor");

	public ArcaneDistributorBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	@Override
	protected Counter counter() {
		// This value ties the block to arcane goods: the tests check that ShopTrade.sells(ARCANE,
		// set) holds exactly for sets that are arcane and in shops.
		return Counter.ARCANE;
	}

	@Override
	protected Component title() {
		return TITLE;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		StoreTooltips.add(tooltip, "arcane_distributor", 2);
	}
}
