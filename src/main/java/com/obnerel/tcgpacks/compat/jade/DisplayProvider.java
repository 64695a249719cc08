/*
 * Feeds Jade's tooltip for booster display blocks in two halves. On the server, appendServerData
 * has JadeInfo write the display's state into the tag Jade sends along. On the client, getIcon
 * shows a booster box stack built from the display's set id, variant and seed, and appendTooltip
 * puts a themed title in the object-name slot and adds a state line that JadeInfo derives from the
 * display plus that server tag. One shared instance serves both registrations and holds no
 * per-block state.
 */
package com.obnerel.tcgpacks.compat.jade;

import com.obnerel.tcgpacks.compat.JadeInfo;
import com.obnerel.tcgpacks.display.BoosterDisplayBlockEntity;
import com.obnerel.tcgpacks.item.BoosterBoxItem;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.JadeIds;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.theme.IThemeHelper;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.IElementHelper;

/** Jade-Info zum Booster-Display: Icon, Titel und Zustand aus den Serverdaten. */
public class DisplayProvider implements IBlockComponentProvider, IServerDataProvider<BlockAccessor> {

    public static final DisplayProvider INSTANCE = new DisplayProvider();
    /**
     * Jade keys this provider by this id.
     */
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("tcgpacks", "booster_display");

    private DisplayProvider() {}

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public void appendServerData(CompoundTag data, BlockAccessor accessor) {
        if (accessor.getBlockEntity() instanceof BoosterDisplayBlockEntity display) {
            JadeInfo.writeDisplay(display, data);
        }
    }

    @Override
    public IElement getIcon(BlockAccessor accessor, IPluginConfig config, IElement currentIcon) {
        // An empty set id means there is no box to show, so Jade's default icon is kept.
        if (accessor.getBlockEntity() instanceof BoosterDisplayBlockEntity display && !display.setId().isEmpty()) {
            return IElementHelper.get().item(BoosterBoxItem.stack(
                    display.setId(), display.variant(), display.seed(), null));
        }
        return currentIcon;
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        if (!(accessor.getBlockEntity() instanceof BoosterDisplayBlockEntity display)) {
            return;
        }
        Component title = JadeInfo.displayTitle(display);
        // Without a title the tooltip is left as Jade built it, and no state line is added either.
        if (title == null) {
            return;
        }
        Component styled = IThemeHelper.get().title(title);
        // If replace reports false, the title is inserted as the first line, tagged with the core
        // name id so later lookups still find it.
        if (!tooltip.replace(JadeIds.CORE_OBJECT_NAME, styled)) {
            tooltip.add(0, styled, JadeIds.CORE_OBJECT_NAME);
        }
        tooltip.add(JadeInfo.displayState(display, accessor.getServerData()));
    }
}
