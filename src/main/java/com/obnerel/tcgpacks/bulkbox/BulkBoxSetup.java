package com.obnerel.tcgpacks.bulkbox;

import com.obnerel.tcgpacks.registry.ModBlockEntities;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.items.wrapper.InvWrapper;
import net.neoforged.neoforge.items.wrapper.SidedInvWrapper;

/**
 * Publishes the boxes' item handlers: hoppers and everything else that speaks
 * "item handler" can read and feed them.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class BulkBoxSetup {
    private BulkBoxSetup() { }

    @SubscribeEvent
    static void capabilities(RegisterCapabilitiesEvent event) {
        // The plain box exposes every slot, both for putting in and taking out.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.BULK_BOX.get(),
                (box, side) -> new InvWrapper(box));
        // The sale box goes through its sided rules: cards in through any face,
        // nothing out; a query without a side counts as the top.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, ModBlockEntities.BULK_SALE_BOX.get(),
                (box, side) -> new SidedInvWrapper(box, side == null ? Direction.UP : side));
    }
}
