/*
 * Draws the shelf menu's window: a panel, a framed box per compartment with a fill bar and count
 * label, slot backgrounds for every menu slot, and a custom tooltip for compartment slots. The bar
 * and label read compartment i's stack from menu slot i and treat a ghost compartment as holding
 * none. The panel, slot and withDistributor helpers are public static, so other screens can draw
 * the same frame and tooltip line.
 */
package com.obnerel.tcgpacks.store.client;

import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShelfMenu;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The booster shelf: four bays with a count and fill bar each, a tooltip
 *  naming what is stocked, and the player inventory to restock. Also draws
 *  the plain panel and slots the other store screens share. */
public class ShelfScreen extends AbstractContainerScreen<ShelfMenu> {

    private static final int PANEL = 0xFFC6C6C6;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SHADE = 0xFF555555;
    private static final int EDGE = 0xFF000000;
    private static final int SLOT_DARK = 0xFF373737;
    private static final int SLOT = 0xFF8B8B8B;
    private static final int BOX = 0xFFB0B0B0;
    /**
     * Text colours have no alpha byte; the font renders such colours fully opaque.
     */
    private static final int LABEL = 0x404040;
    private static final int MUTED = 0x707070;
    private static final int BAR = 0xFF4E9A4E;
    private static final int BAR_BG = 0xFF555555;

    public ShelfScreen(ShelfMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        imageWidth = ShelfMenu.WIDTH;
        imageHeight = ShelfMenu.HEIGHT;
        inventoryLabelX = ShelfMenu.INV_X;
        // Places the inventory title 11px above the inventory grid.
        inventoryLabelY = ShelfMenu.INV_Y - 11;
    }

    /** A raised grey panel with a dark rim. */
    public static void panel(GuiGraphics g, int x, int y, int w, int h) {
        // Layers from the outside in: a 1px black rim, a white highlight on the top and left, a
        // shade on the right and bottom, then the grey face. For w = 176 the face spans x + 2 to x
        // + 174.
        g.fill(x, y, x + w, y + h, EDGE);
        g.fill(x + 1, y + 1, x + w - 1, y + h - 1, LIGHT);
        g.fill(x + 2, y + 2, x + w - 1, y + h - 1, SHADE);
        g.fill(x + 2, y + 2, x + w - 2, y + h - 2, PANEL);
    }

    /** A sunken 18px slot behind the 16px item at (x, y). */
    public static void slot(GuiGraphics g, int x, int y) {
        // The dark square is 18px wide starting at x - 1. The light fill covers all of it except
        // the top and left edges. The 16px grey face then leaves light showing only on the right
        // and bottom, which gives a sunken look.
        g.fill(x - 1, y - 1, x + 17, y + 17, SLOT_DARK);
        g.fill(x, y, x + 17, y + 17, LIGHT);
        g.fill(x, y, x + 16, y + 16, SLOT);
    }

    /** The lines with the distributor's standing of the product added, where it has one. */
    public static List<Component> withDistributor(@Nullable Product product, List<Component> lines) {
        Component line = product == null ? null
                : ShopTrade.availabilityLine(Minecraft.getInstance().level, product);
        if (line == null) return lines;
        // Copied before adding because callers may pass an immutable List.of list. Without an
        // availability line, the input list is returned unchanged.
        List<Component> out = new ArrayList<>(lines);
        out.add(line);
        return out;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        panel(g, x, y, imageWidth, imageHeight);
        for (int i = 0; i < ShelfBlockEntity.COMPARTMENTS; i++) {
            int cx = x + ShelfMenu.compartmentX(i);
            int cy = y + ShelfMenu.COMP_Y;
            int w = ShelfMenu.COMP_W;
            int h = 40;
            g.fill(cx, cy, cx + w, cy + h, SLOT_DARK);
            g.fill(cx + 1, cy + 1, cx + w, cy + h, LIGHT);
            g.fill(cx + 1, cy + 1, cx + w - 1, cy + h - 1, BOX);

            ItemStack shown = menu.slots.get(i).getItem();
            int bx = cx + 3;
            // The bar is 2px high, sits 6px above the box's bottom and is inset 3px on each side.
            int by = cy + h - 6;
            int bw = w - 6;
            g.fill(bx, by, bx + bw, by + 2, BAR_BG);
            if (!shown.isEmpty() && !menu.ghost(i)) {
                int filled = Math.min(shown.getCount(), ShelfBlockEntity.PER_COMPARTMENT);
                // Multiplying before dividing keeps integer precision, and the count is capped so
                // the bar never overruns. With a 30px bar and 8 per compartment, 3 items fill 30 *
                // 3 / 8 = 11px.
                g.fill(bx, by, bx + bw * filled / ShelfBlockEntity.PER_COMPARTMENT, by + 2, BAR);
            }
        }
        // Slot backgrounds are drawn after the compartment boxes so they sit on top; this covers
        // the player inventory slots too.
        for (Slot s : menu.slots) slot(g, x + s.x, y + s.y);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 8, 6, LABEL, false);
        g.drawString(font, Component.translatable("tcgpacks.store.shelf.gui_hint"), 8, 16, MUTED, false);
        for (int i = 0; i < ShelfBlockEntity.COMPARTMENTS; i++) {
            ItemStack shown = menu.slots.get(i).getItem();
            Component line = shown.isEmpty()
                    ? Component.translatable("tcgpacks.store.shelf.compartment", i + 1)
                    : Component.literal((menu.ghost(i) ? 0 : shown.getCount()) + "/"
                            + ShelfBlockEntity.PER_COMPARTMENT);
            g.drawString(font, line, ShelfMenu.compartmentX(i) + 3, ShelfMenu.COMP_Y + 3,
                    shown.isEmpty() ? MUTED : LABEL, false);
        }
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Only compartment slots get the custom tooltip, and only when nothing is carried on the
        // cursor; everything else falls back to the default tooltip.
        if (hoveredSlot instanceof ShelfMenu.CompartmentSlot && menu.getCarried().isEmpty()) {
            ItemStack shown = hoveredSlot.getItem();
            if (shown.isEmpty()) {
                g.renderTooltip(font,
                        Component.translatable("tcgpacks.store.shelf.compartment_empty"), mouseX, mouseY);
                return;
            }
            Product product = Product.ofGoods(shown);
            // hoveredSlot.index is passed as the compartment number, matching renderBg, which
            // reads compartment i from menu slot i.
            List<Component> lines = menu.ghost(hoveredSlot.index)
                    ? List.of(product == null ? shown.getHoverName() : product.name(),
                            Component.translatable("tcgpacks.store.shelf.label_empty").withStyle(ChatFormatting.GOLD),
                            Component.translatable("tcgpacks.store.shelf.label_hint").withStyle(ChatFormatting.GRAY))
                    : List.of(product == null ? shown.getHoverName() : product.name(),
                            Component.translatable("tcgpacks.store.shelf.compartment_hint")
                                    .withStyle(ChatFormatting.GRAY));
            g.renderComponentTooltip(font, withDistributor(product, lines), mouseX, mouseY);
            return;
        }
        super.renderTooltip(g, mouseX, mouseY);
    }
}
