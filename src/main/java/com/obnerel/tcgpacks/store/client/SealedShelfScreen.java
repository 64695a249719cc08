/*
 * Draws the sealed-goods shelf menu: a bevelled box for each compartment with a fill bar, a
 * count/capacity label and a custom tooltip, on top of the standard slot handling of
 * AbstractContainerScreen. Capacity comes from resolving the shown stack to a Product and asking
 * the menu. The bar, the label and the tooltip all use the same capacity helper, so they agree.
 * Compartments marked by menu.ghost get a grey wash over their item, a zero count in the label, no
 * bar fill and their own tooltip. Compartment slots are read as the first menu.compartments()
 * entries of menu.slots.
 */
package com.obnerel.tcgpacks.store.client;

import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.SealedShelfMenu;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** The sealed-goods shelf: a counter and fill bar per compartment, a tooltip
 *  naming what is stocked, and the player inventory to restock. */
public class SealedShelfScreen extends AbstractContainerScreen<SealedShelfMenu> {

    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SLOT_DARK = 0xFF373737;
    private static final int BOX = 0xFFB0B0B0;
    private static final int LABEL = 0x404040;
    private static final int MUTED = 0x707070;
    private static final int BAR = 0xFF4E9A4E;
    private static final int BAR_BG = 0xFF555555;

    public SealedShelfScreen(SealedShelfMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // Compartments are taller than the normal 18px slot rows.
        imageWidth = SealedShelfMenu.WIDTH;
        imageHeight = SealedShelfMenu.HEIGHT;
        inventoryLabelX = SealedShelfMenu.INV_X;
        inventoryLabelY = 107;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // The tooltip is drawn after super.render so it lies above the slots, labels and items
        // already drawn.
        renderTooltip(g, mouseX, mouseY);
    }

    /** The compartment's capacity for the shown goods, or 0 when nothing
     *  known is shown. */
    private int capacity(ItemStack shown, int index) {
        Product product = shown.isEmpty() ? null : Product.ofGoods(shown);
        // A stack that resolves to no Product gives 0 here. renderBg then leaves the bar unfilled,
        // and the label reads n/0.
        return product == null ? 0 : menu.capacity(product, index);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        ShelfScreen.panel(g, x, y, imageWidth, imageHeight);

        for (int i = 0; i < menu.compartments(); i++) {
            int cx = x + menu.compartmentX(i);
            int cy = y + menu.compartmentY(i);
            int w = menu.compW();
            int h = 24;
            // Three nested fills give an inset bevel. The dark fill stays visible only on the top
            // and left 1px edges, the light fill only on the bottom and right edges, and BOX
            // covers the inside.
            g.fill(cx, cy, cx + w, cy + h, SLOT_DARK);
            g.fill(cx + 1, cy + 1, cx + w, cy + h, LIGHT);
            g.fill(cx + 1, cy + 1, cx + w - 1, cy + h - 1, BOX);

            // How much the shelf holds, drawn without asking the player to
            // read a word: a level bar under the face.
            ItemStack shown = menu.slots.get(i).getItem();
            int full = capacity(shown, i);
            int bx = cx + 24;
            int by = cy + h - 6;
            int bw = w - 28;
            g.fill(bx, by, bx + bw, by + 2, BAR_BG);
            if (full > 0 && !menu.ghost(i)) {
                // The width is multiplied before dividing so integer division keeps the fraction,
                // and Math.min caps an overfull stack at the full bar. For example, bw 40, count
                // 12 and capacity 16 give 40*12/16 = 30px. The full > 0 test also keeps the
                // division away from zero.
                g.fill(bx, by, bx + bw * Math.min(shown.getCount(), full) / full, by + 2, BAR);
            }
        }
        // Slot frames are drawn after the compartment boxes so they sit on top of them.
        for (Slot s : menu.slots) ShelfScreen.slot(g, x + s.x, y + s.y);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, 8, 6, LABEL, false);
        // Coordinates here are relative to the panel's top-left corner. The hint is cut to
        // imageWidth - 16 so it keeps an 8px margin on each side.
        g.drawString(font, Language.getInstance()
                        .getVisualOrder(fit(Component.translatable("tcgpacks.store.shelf.gui_hint"), imageWidth - 16)),
                8, 16, MUTED, false);

        int slot = menu.compartments();
        for (int i = 0; i < slot; i++) {
            ItemStack shown = menu.slots.get(i).getItem();
            int tx = menu.compartmentX(i) + 24;
            int ty = menu.compartmentY(i) + 4;
            int w = menu.compW() - 28;
            // The numbers the bar renders, named — because reading a filled
            // fraction is a chore, reading "12/16" is not.
            Component line = shown.isEmpty()
                    ? Component.translatable("tcgpacks.store.shelf.compartment", i + 1)
                    : Component.literal((menu.ghost(i) ? 0 : shown.getCount()) + "/" + capacity(shown, i));
            // An empty compartment shows its 1-based number in the muted colour. A ghost
            // compartment reads 0 over its capacity whatever its stack count.
            g.drawString(font, Language.getInstance().getVisualOrder(fit(line, w)),
                    tx, ty, shown.isEmpty() ? MUTED : LABEL, false);
        }
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }

    @Override
    protected void renderTooltip(GuiGraphics g, int mouseX, int mouseY) {
        // Only compartment slots get the custom tooltip, and only while the cursor carries
        // nothing. All other cases fall through to the standard item tooltip.
        if (hoveredSlot instanceof SealedShelfMenu.CompartmentSlot
                && menu.getCarried().isEmpty()) {
            ItemStack shown = hoveredSlot.getItem();
            if (shown.isEmpty()) {
                g.renderTooltip(font,
                        Component.translatable("tcgpacks.store.sealed_shelf.compartment_empty"), mouseX, mouseY);
            } else if (menu.ghost(hoveredSlot.index)) {
                ghostTooltip(g, shown, mouseX, mouseY);
            } else {
                Product product = Product.ofGoods(shown);
                List<Component> lines = List.of(
                        product == null ? shown.getHoverName() : product.name(),
                        Component.translatable("tcgpacks.store.sealed_shelf.compartment_count",
                                shown.getCount(), capacity(shown, hoveredSlot.index)),
                        Component.translatable("tcgpacks.store.shelf.compartment_hint")
                                .withStyle(ChatFormatting.GRAY));
                g.renderComponentTooltip(font, ShelfScreen.withDistributor(product, lines), mouseX, mouseY);
            }
            // Returning here keeps the standard item tooltip from also being drawn over the custom
            // one.
            return;
        }
        super.renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        super.renderSlot(g, slot);
        // The index check keeps player-inventory slots from being passed to menu.ghost.
        if (slot.index < menu.compartments() && menu.ghost(slot.index)) {
            g.pose().pushPose();
            // Raising z by 250 puts the translucent wash in front of the item just drawn by
            // super.renderSlot. The push and pop keep the shift from carrying over to later slots.
            g.pose().translate(0, 0, 250);
            g.fill(slot.x, slot.y, slot.x + 16, slot.y + 16, 0xA0B0B0B0);
            g.pose().popPose();
        }
    }

    private void ghostTooltip(GuiGraphics g, ItemStack shown, int mouseX, int mouseY) {
        Product product = Product.ofGoods(shown);
        List<Component> lines = List.of(
                product == null ? shown.getHoverName() : product.name(),
                Component.translatable("tcgpacks.store.shelf.label_empty").withStyle(ChatFormatting.GOLD),
                Component.translatable("tcgpacks.store.shelf.label_hint").withStyle(ChatFormatting.GRAY));
        g.renderComponentTooltip(font, ShelfScreen.withDistributor(product, lines), mouseX, mouseY);
    }

    /**
     * Returns the text whole when it fits. Otherwise it cuts the text to width minus the ellipsis
     * width and appends the ellipsis, so the total stays within width. With width 100 and a 4px
     * ellipsis, the text is cut to 96px.
     */
    private FormattedText fit(Component text, int width) {
        if (font.width(text) <= width) return text;
        return FormattedText.composite(
                font.substrByWidth(text, width - font.width("…")),
                FormattedText.of("…"));
    }
}
