/*
 * A shop counter block that keeps the counter of its TcgShopBlock base and overrides only its
 * codec, title, tooltip and the unlimited flag, which it sets to true.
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
 * The collector's shop: a shop counter whose menu is unlimited.
 */
public class CollectorShopBlock extends TcgShopBlock {
	/**
	 * Built by simpleCodec from the properties-only constructor and returned by codec(), so the
	 * block is read back as this class.
	 */
	public static final MapCodec<CollectorShopBlock> CODEC = simpleCodec(CollectorShopBlock::new);
	private static final Component TITLE = Component.translatable("block.tcgpacks.collector_shop");

	public CollectorShopBlock(BlockBehaviour.Properties properties) {
		super(properties);
	}

	@Override
	protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
		return CODEC;
	}

	/**
	 * This override is the block's only change in behaviour from the base shown here; counter() is
	 * inherited unchanged.
	 */
	@Override
	protected boolean unlimited() {
		return true;
	}

	@Override
	protected Component title() {
		return TITLE;
	}

	@Override
	public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		StoreTooltips.add(tooltip, "collector_shop", 1);
	}
}
