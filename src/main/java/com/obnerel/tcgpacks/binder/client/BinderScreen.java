/*
 * Client screen for a binder container that draws 18 sleeves per spread over a fixed background
 * texture and turns sleeve clicks, drags and shift-clicks into action packets for the server.
 * Mouse positions map to an absolute sleeve index through BinderGeometry and the open spread.
 * Spread state is re-clamped every tick because the menu's BinderData can change under the screen.
 * renderLabels runs inside super.render and only records a truncated-heading tooltip in headTip;
 * render then draws that tooltip and clears it. While a card is zoomed, every click or key press
 * only closes the zoom.
 */
package com.obnerel.tcgpacks.binder.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.binder.Binder;
import com.obnerel.tcgpacks.binder.BinderActionPayload;
import com.obnerel.tcgpacks.binder.BinderData;
import com.obnerel.tcgpacks.binder.BinderGeometry;
import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMenu;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.client.CardScreen;
import com.obnerel.tcgpacks.client.GuiText;
import com.obnerel.tcgpacks.item.CardItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;
import org.lwjgl.glfw.GLFW;

/**
 * The binder book: each spread shows two pages with 18 sleeves in total and
 * is paged one spread at a time. In ordered mode, empty sleeves show a faded
 * ghost of the card that belongs there.
 *
 * Sleeves are not Minecraft slots; interactions with them are sent to the
 * server as action packets.
 */
public class BinderScreen extends AbstractContainerScreen<BinderMenu> {
    /**
     * Drawn with its texture size equal to imageWidth × imageHeight, so the image is expected to
     * be exactly 232 × 262 pixels.
     */
    private static final ResourceLocation BACKGROUND = ResourceLocation.fromNamespaceAndPath("tcgpacks",
            "textures/gui/binder.png");

    /**
     * Colours for label text, the money value, and the progress line once the binder is complete.
     */
    private static final int LABEL = 0x404040;
    private static final int GOOD = 0x2E7D32;
    private static final int GOLD = 0xB8860B;

    /** Which spread (0-based) is open; each spread is 18 sleeves. */
    private int spread;
    /** Card shown enlarged; any click or key closes it. */
    private CardRef zoom;
    /** A sleeve/zoom press consumed the whole click (no drag-through). */
    private boolean pressHandled;
    /** A real-slot press is waiting for its release. */
    private boolean pressOnSlot;

    /**
     * Kept as fields so refreshWidgets can change their active and visible flags after init.
     */
    private Button prev;
    private Button next;
    private Button sort;
    private Button reset;

    /**
     * Cache key compared by reference; setting it to null forces value() to recompute on its next
     * call.
     */
    private BinderData cachedFor;
    private long cachedValue;
    private int ticks;
    /**
     * Set by renderLabels when the heading is cut and hovered, and consumed by render in the same
     * frame.
     */
    private Component headTip;

    public BinderScreen(BinderMenu menu, Inventory inventory, Component title) {
        super(menu, inventory, title);
        imageWidth = 232;
        imageHeight = 262;
        // The player inventory label is drawn by renderLabels at these coordinates.
        inventoryLabelX = 36;
        inventoryLabelY = 169;
    }

    @Override
    protected void init() {
        super.init();
        // The book area starts 28 pixels down and is 122 tall, so 28 + 61 is its middle;
        // subtracting half of the 20-pixel button height centres the arrows on it.
        int midY = topPos + 28 + 61 - 10;
        prev = addRenderableWidget(Button.builder(Component.literal("<"), b -> turn(-1))
                .bounds(leftPos + 3, midY, 13, 20).build());
        next = addRenderableWidget(Button.builder(Component.literal(">"), b -> turn(1))
                .bounds(leftPos + imageWidth - 16, midY, 13, 20).build());
        // Sort and reset act on the whole binder, so they send -1 instead of a sleeve index.
        sort = addRenderableWidget(Button.builder(Component.translatable("tcgpacks.binder.sort"),
                        b -> send(BinderMenu.Action.SORT, -1))
                .bounds(leftPos + 18, topPos + 153, 90, 14).build());
        // Starting at 18 + 196 − 100 = 114 with width 100, the reset button's right edge lines up
        // with the book's right edge at 214.
        reset = addRenderableWidget(Button.builder(
                Component.translatable("tcgpacks.binder.reset_button"),
                b -> send(BinderMenu.Action.RESET, -1))
                .bounds(leftPos + 18 + 196 - 100, topPos + 153, 100, 14).build());
        // Must run after all four buttons exist, since it dereferences each of them.
        refreshWidgets();
    }

    private BinderData data() {
        return menu.data();
    }

    /**
     * Two pages per spread, rounded up, with at least one: 5 pages give (5 + 1) / 2 = 3 spreads,
     * and 0 pages or null data give 1.
     */
    private int spreads(BinderData data) {
        return data == null ? 1 : Math.max(1, (Binder.pages(data) + 1) / 2);
    }

    private void turn(int by) {
        // Clamping lets callers pass any offset; a jump past either end lands on the first or last
        // spread.
        int to = Mth.clamp(spread + by, 0, spreads(data()) - 1);
        // The page-turn sound plays only when the spread actually changes.
        if (to != spread) {
            spread = to;
            if (minecraft != null) {
                minecraft.getSoundManager().play(
                        SimpleSoundInstance.forUI(SoundEvents.BOOK_PAGE_TURN, 1.0F));
            }
        }
        refreshWidgets();
    }

    private void send(BinderMenu.Action action, int sleeve) {
        PacketDistributor.sendToServer(BinderActionPayload.of(action, sleeve));
    }

    private void refreshWidgets() {
        BinderData data = data();
        // The data may shrink between ticks, so the open spread is clamped again before the arrows
        // are enabled or disabled.
        spread = Mth.clamp(spread, 0, spreads(data) - 1);
        prev.active = spread > 0;
        next.active = spread < spreads(data) - 1;
        boolean ordered = data != null && data.modeEnum().ordered();
        sort.visible = ordered;
        // Reset is offered only for an empty binder; sort only in ordered mode.
        reset.visible = data != null && data.isEmpty();
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Every 20th tick the cache key is cleared, so the binder value is recomputed about once a
        // second even if the data object stays the same.
        if (++ticks % 20 == 0) {
            cachedFor = null; // recompute the value once a second
        }
        refreshWidgets();
    }

    private long value(BinderData data) {
        // Recomputes only when given a different data object or after invalidation; without a
        // level it returns the last cached value, which starts at 0.
        if (data != cachedFor && minecraft != null && minecraft.level != null) {
            cachedFor = data;
            cachedValue = Binder.value(minecraft.level, data);
        }
        return cachedValue;
    }

    // ---------- Geometry ----------

    /** Absolute sleeve index under the cursor, or -1 if none or not usable. */
    private int sleeveAt(double mouseX, double mouseY) {
        BinderData data = data();
        if (data == null) {
            return -1;
        }
        // Each sleeve's hit box is 24 × 33 pixels; the on-page index i becomes absolute by adding
        // 18 per earlier spread.
        for (int i = 0; i < 18; i++) {
            int x = leftPos + BinderGeometry.sleeveX(i);
            int y = topPos + BinderGeometry.sleeveY(i);
            if (mouseX >= x && mouseX < x + 24
                    && mouseY >= y && mouseY < y + 33) {
                int abs = spread * 18 + i;
                // A hit on a sleeve that is not usable still returns -1, so it does not fall
                // through to a neighbouring sleeve.
                return usable(data, abs) ? abs : -1;
            }
        }
        return -1;
    }

    /** Sleeve exists in the binder AND, in ordered mode, corresponds to a layout place. */
    private static boolean usable(BinderData data, int abs) {
        // Ordered binders also reject sleeves beyond the layout, so every usable ordered index can
        // index the layout list.
        if (abs >= Binder.sleeves(data)) {
            return false; // beyond all content
        }
        return !data.modeEnum().ordered() || abs < Binder.layout(data).size();
    }

    private boolean overBook(double mouseX, double mouseY) {
        // The book area is 196 × 122 pixels with its top-left corner at (18, 28) inside the screen
        // image.
        return mouseX >= leftPos + 18
                && mouseX < leftPos + 18 + 196
                && mouseY >= topPos + 28
                && mouseY < topPos + 28 + 122;
    }

    // ---------- Input ----------

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Cleared on every press so a stale flag cannot swallow a later, unrelated release.
        pressHandled = false;
        if (zoom != null) {
            zoom = null; // swallow the click that closes the zoom
            pressHandled = true;
            return true;
        }
        int sleeve = sleeveAt(mouseX, mouseY);
        BinderData data = data();
        if (sleeve >= 0 && data != null) {
            pressHandled = true;
            // Right-click opens the zoom on the sleeve's card; if data.at yields null, zoom stays
            // null and nothing opens.
            if (button == 1) {
                zoom = data.at(sleeve);
            } else if (button == 0) {
                // Shift with left-click sends the card to the inventory; other buttons on a sleeve
                // are consumed without sending anything.
                send(hasShiftDown() ? BinderMenu.Action.TO_INVENTORY : BinderMenu.Action.CLICK, sleeve);
            }
            return true;
        }
        // A press on an inventory slot picks the stack up; releasing it over
        // a sleeve then places it there.
        pressOnSlot = hoveredSlot != null && menu.getCarried().isEmpty();
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release that belongs to a consumed sleeve or zoom press is swallowed as well, so
        // vanilla never sees half of a click.
        if (pressHandled) {
            pressHandled = false;
            return true;
        }
        int sleeve = sleeveAt(mouseX, mouseY);
        // Drag-to-place: the press started on a slot with an empty cursor, and the cursor now
        // holds something over a usable sleeve, so the carried stack is sent as a sleeve click.
        if (button == 0 && pressOnSlot && sleeve >= 0 && !menu.getCarried().isEmpty()) {
            pressOnSlot = false;
            send(BinderMenu.Action.CLICK, sleeve);
            // Let vanilla finish its own release handling as well.
            super.mouseReleased(mouseX, mouseY, button);
            return true;
        }
        pressOnSlot = false;
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up (positive scrollY) goes to the previous spread, and only over the book
        // area; scroll is ignored while zoomed.
        if (zoom == null && overBook(mouseX, mouseY) && scrollY != 0) {
            turn(scrollY > 0 ? -1 : 1);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Any key closes the zoom and is consumed, including keys that would normally turn pages.
        if (zoom != null) {
            zoom = null;
            return true;
        }
        return switch (keyCode) {
            case GLFW.GLFW_KEY_LEFT, GLFW.GLFW_KEY_PAGE_UP -> {
                turn(-1);
                yield true;
            }
            case GLFW.GLFW_KEY_RIGHT, GLFW.GLFW_KEY_PAGE_DOWN -> {
                turn(1);
                yield true;
            }
            case GLFW.GLFW_KEY_HOME -> {
                // Turning by minus the current spread always lands on spread 0.
                turn(-spread);
                yield true;
            }
            case GLFW.GLFW_KEY_END -> {
                // Asking for a full spread count overshoots, and turn's clamp settles on the last
                // spread.
                turn(spreads(data()));
                yield true;
            }
            default -> super.keyPressed(keyCode, scanCode, modifiers);
        };
    }

    // ---------- Rendering ----------

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        if (zoom != null) {
            drawZoom(g);
            return;
        }
        // Vanilla slot tooltips are drawn first; sleeve tooltips come after and appear on top.
        renderTooltip(g, mouseX, mouseY);
        if (headTip != null) {
            g.renderTooltip(font, headTip, mouseX, mouseY); // truncated heading
            headTip = null;
        }
        int sleeve = sleeveAt(mouseX, mouseY);
        BinderData data = data();
        // Sleeve tooltips are suppressed while the cursor holds a stack.
        if (sleeve >= 0 && data != null && menu.getCarried().isEmpty()) {
            List<Component> lines = sleeveTooltip(data, sleeve);
            if (!lines.isEmpty()) {
                g.renderComponentTooltip(font, lines, mouseX, mouseY);
            }
        }
    }

    /**
     * A filled sleeve lists name, set position, price and a hint; an empty ordered sleeve
     * describes the card that belongs there; an empty unordered sleeve returns an empty list, so
     * no tooltip is drawn.
     */
    private List<Component> sleeveTooltip(BinderData data, int sleeve) {
        List<Component> lines = new ArrayList<>();
        CardRef ref = data.at(sleeve);
        CardData card = ref == null ? null : ref.resolve();
        if (card != null) {
            Variant v = ref.variantOrUnlimited();
            lines.add(CardItem.displayName(card, v));
            // The set line reads, for example, "<set> 12/102" for card 12 of a 102-card set.
            lines.add(card.set().displayName().append(" " + card.number() + "/" + card.set().cards().size())
                    .withStyle(ChatFormatting.GRAY));
            // Without a level the price is -1, and any price that is not positive shows the
            // no-price line.
            long price = minecraft != null && minecraft.level != null
                    ? Market.cardPrice(minecraft.level, card, v) : -1;
            lines.add(price > 0
                    ? Component.translatable("tcgpacks.tooltip.value", MoneyAPI.format(price))
                    .withStyle(ChatFormatting.YELLOW)
                    : Component.translatable("tcgpacks.tooltip.no_price").withStyle(ChatFormatting.GRAY));
            lines.add(Component.translatable("tcgpacks.binder.hint.filled").withStyle(ChatFormatting.DARK_GRAY));
        } else if (data.modeEnum().ordered()) {
            // Safe to index because sleeveAt only returns ordered sleeves below the layout size.
            BinderLayout.Place place = Binder.layout(data).get(sleeve);
            Component name = place.variant() == null
                    ? Component.literal("#" + place.card().printedNumber() + " ")
                    .append(place.card().displayName())
                    : Component.literal("#" + place.card().printedNumber() + " ")
                    .append(CardItem.displayName(place.card(), place.variant()));
            lines.add(name.copy().withStyle(ChatFormatting.GRAY));
            if (place.promo()) {
                lines.add(Component.translatable("tcgpacks.binder.hint.promo",
                        place.card().set().displayName()).withStyle(ChatFormatting.LIGHT_PURPLE));
            }
            // A place without a fixed variant accepts any printing, so it uses the "missing_any"
            // hint.
            lines.add(Component.translatable(place.variant() == null
                            ? "tcgpacks.binder.hint.missing_any" : "tcgpacks.binder.hint.missing")
                    .withStyle(ChatFormatting.DARK_GRAY));
        }
        return lines;
    }

    private void drawZoom(GuiGraphics g) {
        CardData card = zoom.resolve();
        g.pose().pushPose();
        // Raised to depth 500 so the dimming overlay and card sit above slots and item renders.
        g.pose().translate(0, 0, 500);
        g.fill(0, 0, width, height, 0xC0000000);
        if (card != null) {
            // The card's 300 × 412 base size is scaled to fit the window minus margins, centred
            // horizontally and vertically within the height left above a 30-pixel band, never
            // higher than 4 pixels from the top.
            float scale = CardScreen.fit(width - 20, height - 30 - 12);
            int w = Math.round(300.0F * scale);
            int h = Math.round(412.0F * scale);
            CardScreen.drawCard(g, font, minecraft, card, zoom.variantOrUnlimited(),
                    (width - w) / 2, Math.max(4, (height - h - 30) / 2), w, h);
        }
        g.pose().popPose();
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        g.blit(BACKGROUND, leftPos, topPos, 0, 0, imageWidth, imageHeight, imageWidth, imageHeight);

        BinderData data = data();
        if (data == null) {
            return;
        }
        Map<Integer, CardRef> filled = data.bySlot();
        List<BinderLayout.Place> layout = Binder.layout(data);
        boolean ordered = data.modeEnum().ordered();
        // If the cursor holds a plain card, target is the sleeve it would land in; otherwise it is
        // -1.
        CardRef carried = Binder.plainCard(menu.getCarried());
        int target = carried == null ? -1 : Binder.freeSlotFor(data, carried);
        int hovered = sleeveAt(mouseX, mouseY);

        for (int i = 0; i < 18; i++) {
            int abs = spread * 18 + i;
            int x = leftPos + BinderGeometry.sleeveX(i);
            int y = topPos + BinderGeometry.sleeveY(i);
            // Unusable sleeves are filled one pixel past their edges in a solid colour.
            if (!usable(data, abs)) {
                // Sleeve beyond the binder's content: paint it over.
                g.fill(x - 1, y - 1, x + 24 + 1, y + 33 + 1, 0xFFF1E8D2);
                continue;
            }
            CardRef ref = filled.get(abs);
            // A slot whose reference does not resolve is treated like an empty one and gets a
            // ghost in ordered mode.
            if (ref != null && ref.resolve() != null) {
                drawThumb(g, ref.resolve(), ref.variantOrUnlimited(), x, y, 1.0F);
            } else if (ordered) {
                drawGhost(g, layout.get(abs), x, y);
            }
            // The landing outline takes precedence over the hover highlight on the same sleeve.
            if (abs == target) {
                outline(g, x, y, 0xFF3FBF4F); // where the carried card would land
            } else if (abs == hovered) {
                g.fill(x, y, x + 24, y + 33, 0x30FFFFFF);
            }
        }
    }

    /**
     * Draws a one-pixel border just inside the 24 × 33 sleeve.
     */
    private static void outline(GuiGraphics g, int x, int y, int colour) {
        int w = 24;
        int h = 33;
        g.fill(x, y, x + w, y + 1, colour);
        g.fill(x, y + h - 1, x + w, y + h, colour);
        g.fill(x, y, x + 1, y + h, colour);
        g.fill(x + w - 1, y, x + w, y + h, colour);
    }

    /** Sleeved thumbnail (trading-card aspect), alpha < 1 when missing. */
    private static void drawThumb(GuiGraphics g, CardData card, Variant variant, int x, int y, float alpha) {
        // The face is 22 × 31, inset one pixel inside the 24 × 33 sleeve.
        int w = 22;
        int h = 31;
        if (alpha < 1.0F) {
            // Translucent faces need blending and a tinted colour, and both are reset immediately
            // after drawing.
            RenderSystem.enableBlend();
            g.setColor(1.0F, 1.0F, 1.0F, alpha);
        }
        CardScreen.drawFace(g, card, variant, x + 1, y + 1, w, h);
        if (alpha < 1.0F) {
            g.setColor(1.0F, 1.0F, 1.0F, 1.0F);
            RenderSystem.disableBlend();
            // Faded ghosts return early, so they never get the holo shine.
            return;
        }
        if (card.holo()) {
            // A diagonal shine stripe sweeps across holo cards.
            long t = System.currentTimeMillis() % 4000L;
            // Over a 4-second cycle the stripe centre moves from -6 to w + h + 6 = 59. At t = 2000
            // ms, pos = (int)(0.5 × 65) − 6 = 26; row 10 then has cx = 21 and lights columns 18 to
            // 22, while row 0 (cx = 26) lies fully off the right edge.
            int pos = (int) ((t / 4000.0F) * (w + h + 12)) - 6;
            for (int row = 0; row < h; row++) {
                int cx = pos - row / 2;
                int from = Mth.clamp(cx - 3, 0, w);
                int to = Mth.clamp(cx + 3, 0, w);
                if (to > from) {
                    g.fill(x + 1 + from, y + 1 + row,
                            x + 1 + to, y + 2 + row,
                            0x28FFFFFF);
                }
            }
        }
    }

    /** The eventual pocket printing (from the layout) ghosting in place. */
    private void drawGhost(GuiGraphics g, BinderLayout.Place place, int x, int y) {
        // With no fixed variant, the ghost shows the unlimited printing.
        Variant shown = place.variant() == null ? Variant.UNLIMITED : place.variant();
        drawThumb(g, place.card(), shown, x, y, 0.22F);
        String number = "#" + place.card().printedNumber();
        g.pose().pushPose();
        // The number is centred on the sleeve (12, 16.5), raised 3 pixels, and drawn at 75% scale.
        g.pose().translate(x + 12.0F, y + 16.5F - 3.0F, 0);
        g.pose().scale(0.75F, 0.75F, 1.0F);
        g.drawCenteredString(font, number, 0, 0, 0xFF4A4036);
        // A second, smaller line is drawn only for promo places or places with a specific
        // non-unlimited variant.
        if (place.promo() || (place.variant() != null && place.variant() != Variant.UNLIMITED)) {
            g.pose().translate(0, 10, 0);
            g.pose().scale(0.8F, 0.8F, 1.0F);
            String tag = place.promo() ? "Promo" : place.variant().tag();
            g.drawCenteredString(font, tag, 0, 0, 0xFF6A5A48);
        }
        g.pose().popPose();
    }

    /** Progress text always shown; heading truncates, value shrink-fits. */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        BinderData data = data();
        if (data == null) {
            g.drawString(font, title, 8, 6, LABEL, false);
            return;
        }
        CardSet set = CardSets.get(data.set());
        // Without a known set, the heading is just the mode label.
        Component head = set == null ? data.modeEnum().label()
                : Component.translatable("tcgpacks.binder.tooltip.mode_set", data.modeEnum().label(),
                set.displayName());
        int inner = imageWidth - 16;
        int first = spread * 2 + 1; // 1-based number of the left page
        int total = Binder.pages(data);
        // The last spread may contain only a left page: with 3 pages on spread 1, first = 3 and 4
        // > 3, so it reads as page 3 of 3.
        Component pages = first + 1 <= total
                ? Component.translatable("tcgpacks.binder.pages", first, first + 1, total)
                : Component.translatable("tcgpacks.binder.page", first, total);
        int pw = font.width(pages);
        g.drawString(font, pages, imageWidth - 8 - pw, 6, LABEL, false);
        // The heading gets whatever width remains after the right-aligned page counter and an
        // 8-pixel gap.
        int headRoom = inner - pw - 8;
        g.drawString(font, GuiText.fit(font, head, headRoom), 8, 6, LABEL, false);
        // Progress is drawn in full, never truncated.
        Component progress = Component.translatable("tcgpacks.binder.progress",
                Binder.filled(data), Binder.total(data));
        int prw = font.width(progress);
        int progressColour = Binder.complete(data) ? GOLD : LABEL;
        g.drawString(font, progress, 8, 17, progressColour, false);
        // The value is shrink-fitted to the room left after the progress text, then right-aligned
        // using the smaller of its width and that room.
        Component worth = GuiText.moneyLine(font, "tcgpacks.binder.value", value(data),
                inner - prw - 8);
        g.drawString(font, GuiText.fit(font, worth, inner - prw - 8),
                imageWidth - 8 - Math.min(font.width(worth), inner - prw - 8), 17, GOOD, false);
        // Labels are drawn relative to the screen image, so the mouse is converted to the same
        // coordinates before the heading hit test.
        int mx = mouseX - leftPos;
        int my = mouseY - topPos;
        // Hovering a truncated heading stores its full text so render can show it as a tooltip
        // after the labels.
        if (GuiText.cut(font, head, headRoom) && mx >= 8 && mx < 8 + headRoom && my >= 5 && my < 15) {
            headTip = head;
        }
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, LABEL, false);
    }
}
