/*
 * Registers two things through the annotated event subscriber. It gives the pack opener and the
 * booster buyer an item-handler capability that exposes their inventories one face at a time, and
 * it adds both machine items to the mod's main creative tab.
 */
package com.obnerel.tcgpacks.automat;

import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.registry.ModBlocks;

import net.minecraft.core.Direction;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

@EventBusSubscriber(modid = "tcgpacks")
public final class MachineSetup {
    private MachineSetup() {}

    /**
     * When a caller asks without a side, the opener falls back to its top face, which means the
     * input slots. The buyer falls back to its bottom face, the face it gives items out of.
     */
    @SubscribeEvent
    static void capabilities(RegisterCapabilitiesEvent event) {
        // Per-side wrapper so hoppers and pipes stay in their lane.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.PACK_OPENER.get(),
                (be, side) -> new SidedInvWrapper(
                        be, side == null ? Direction.UP : side));
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK,
                ModBlockEntities.BOOSTER_BUYER.get(),
                (be, side) -> new SidedInvWrapper(
                        be, side == null ? Direction.DOWN : side));
    }

    @SubscribeEvent
    static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the mod's own tab gets the machines; building any other tab returns here.
        if (event.getTabKey() != TCGPacks.MAIN_TAB.getKey()) return;
        event.accept(ModBlocks.BOOSTER_BUYER_ITEM.get());
        event.accept(ModBlocks.PACK_OPENER_ITEM.get());
    }
}
