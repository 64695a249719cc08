/*
 * Client-side Jade provider for slab stands. The icon is the stand's held slab stack, the name
 * line becomes a themed title from JadeInfo, and JadeInfo's info lines are appended below. Unlike
 * the booster display it sends no server data, so everything is read from the block entity the
 * accessor returns on the client.
 */
package com.obnerel.tcgpacks.compat.jade;

import com.obnerel.tcgpacks.compat.JadeInfo;
import com.obnerel.tcgpacks.grading.SlabStandBlockEntity;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.JadeIds;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.theme.IThemeHelper;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.IElementHelper;

/** Jade-Info des Slab-Stands: Icon, Titel und Infozeilen. */
public class SlabStandProvider implements IBlockComponentProvider {

    public static final SlabStandProvider INSTANCE = new SlabStandProvider();
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("tcgpacks", "slab_stand");

    private SlabStandProvider() {}

    @Override
    public ResourceLocation getUid() {
        return UID;
    }

    @Override
    public IElement getIcon(BlockAccessor accessor, IPluginConfig config, IElement currentIcon) {
        // An empty stack keeps Jade's default block icon.
        if (accessor.getBlockEntity() instanceof SlabStandBlockEntity stand && !stand.slabStack().isEmpty()) {
            return IElementHelper.get().item(stand.slabStack());
        }
        return currentIcon;
    }

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        if (!(accessor.getBlockEntity() instanceof SlabStandBlockEntity stand)) {
            return;
        }
        Component title = JadeInfo.slabTitle(stand);
        // A null title keeps Jade's own name line, but the info lines are still added.
        if (title != null) {
            Component styled = IThemeHelper.get().title(title);
            if (!tooltip.replace(JadeIds.CORE_OBJECT_NAME, styled)) {
                tooltip.add(0, styled, JadeIds.CORE_OBJECT_NAME);
            }
        }
        for (Component line : JadeInfo.slabLines(stand)) {
            tooltip.add(line);
        }
    }
}
