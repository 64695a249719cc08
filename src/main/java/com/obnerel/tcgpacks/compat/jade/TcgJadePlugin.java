/*
 * Hooks the mod's providers into Jade, which finds this class through the @WailaPlugin annotation.
 * The common register step wires server data providers, while registerClient wires tooltip
 * components and icons per block class. StockProvider serves three block classes from one
 * instance. Only the display and the slab stand also replace the icon.
 */
package com.obnerel.tcgpacks.compat.jade;

import com.obnerel.tcgpacks.display.BoosterDisplayBlock;
import com.obnerel.tcgpacks.grading.SlabStandBlock;
import com.obnerel.tcgpacks.store.SealedShelfBlock;
import com.obnerel.tcgpacks.store.ShelfBlock;
import com.obnerel.tcgpacks.store.ShowcaseBlock;

import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/** Registriert Jade-Informationen für Displays, Regale, Vitrinen und Slab-Stands. */
@WailaPlugin
public class TcgJadePlugin implements IWailaPlugin {

    @Override
    public void register(IWailaCommonRegistration registration) {
        // The slab stand has no entry here, since SlabStandProvider implements no server data
        // interface.
        registration.registerBlockDataProvider(DisplayProvider.INSTANCE, BoosterDisplayBlock.class);
        registration.registerBlockDataProvider(StockProvider.INSTANCE, ShelfBlock.class);
        registration.registerBlockDataProvider(StockProvider.INSTANCE, SealedShelfBlock.class);
        registration.registerBlockDataProvider(StockProvider.INSTANCE, ShowcaseBlock.class);
    }

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        registration.registerBlockComponent(DisplayProvider.INSTANCE, BoosterDisplayBlock.class);
        registration.registerBlockIcon(DisplayProvider.INSTANCE, BoosterDisplayBlock.class);
        registration.registerBlockComponent(StockProvider.INSTANCE, ShelfBlock.class);
        registration.registerBlockComponent(StockProvider.INSTANCE, SealedShelfBlock.class);
        registration.registerBlockComponent(StockProvider.INSTANCE, ShowcaseBlock.class);
        registration.registerBlockComponent(SlabStandProvider.INSTANCE, SlabStandBlock.class);
        registration.registerBlockIcon(SlabStandProvider.INSTANCE, SlabStandBlock.class);
    }
}
