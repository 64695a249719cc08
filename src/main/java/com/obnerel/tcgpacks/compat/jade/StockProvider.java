/*
 * Carries a shop block's stock from server to client for Jade. The server side writes the stock
 * into the tag Jade sends, and the client side turns that tag into tooltip lines. Both halves go
 * through JadeInfo, so its tag layout links them.
 */
package com.obnerel.tcgpacks.compat.jade;

import com.obnerel.tcgpacks.compat.JadeInfo;
import com.obnerel.tcgpacks.store.Stock;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;

/** Jade-Info zu Regalen und Vitrinen: was sie führen, aus den Serverdaten. */
public class StockProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {

    /**
     * One shared instance; the private constructor keeps others from being made.
     */
    public static final StockProvider INSTANCE = new StockProvider();
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("tcgpacks", "stock");

    private StockProvider() {}

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor) {
        // Only block entities implementing Stock add data; for others the tag is sent unchanged.
        if (accessor.getBlockEntity() instanceof Stock stock) {
            JadeInfo.writeStock(stock, data);
        }
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // Without stock data, as for any other block, no line is added.
        if (!JadeInfo.hasStock(accessor.getServerData())) {
            return;
        }
        for (Component line : JadeInfo.stockLines(accessor.getServerData())) {
            tooltip.add(line);
        }
    }
}
