/*
 * Lets the player set up the binder in the chosen hand in two steps. The first step offers one
 * button per mode. An ordered mode then switches to a filterable, scrollable list of card sets,
 * where each row shows the set's sleeve and page counts. The mode, search text and offset fields
 * persist across rebuildWidgets, so init draws whichever step matches the mode. Picking an
 * unordered mode or a set sends a BinderSetupPayload with the hand and the ids, then closes the
 * screen. Every matching row button is created at once; placeRows only shows and positions the
 * ones inside the scroll window, and the scrollbar helpers derive from the same offset.
 */
package com.obnerel.tcgpacks.binder.client;

import com.obnerel.tcgpacks.binder.BinderItem;
import com.obnerel.tcgpacks.binder.BinderLayout;
import com.obnerel.tcgpacks.binder.BinderMode;
import com.obnerel.tcgpacks.binder.BinderPageItem;
import com.obnerel.tcgpacks.binder.BinderSetup;
import com.obnerel.tcgpacks.binder.BinderSetupPayload;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.client.GuiText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * "Set up your binder", in two steps: first the mode, then, for an
 * ordered mode, the card set from a searchable, scrolling list.
 */
public class BinderSetupScreen extends Screen {
    private static final int BUTTON_W = 220;
    private static final int ROW_H = 22;
    private static final int BAR_W = 6;
    private static final int PAD = 3;
    /**
     * Height above the list for the title at headY, the subtitle at headY + 14 and the 14-pixel
     * search box at headY + 29.
     */
    private static final int HEAD_H = 48;
    private static final int FOOT_H = 30;

    /**
     * Opaque ARGB fills for the list frame and scrollbar, drawn in renderBackground.
     */
    private static final int LIST_BG = 0xFF2B2B2B;
    private static final int LIST_EDGE = 0xFF000000;
    private static final int TRACK = 0xFF1A1A1A;
    private static final int THUMB = 0xFF8A8A8A;
    private static final int THUMB_HOVER = 0xFFC6C6C6;

    /**
     * Picks which hand held() reads, and is sent in the payload.
     */
    private final boolean offHand;

    private final BinderItem.Size size;

    /**
     * Null means the mode step; choose only sets it to an ordered mode, which means the set list.
     */
    private BinderMode mode; 
    private String searchText = "";
    /**
     * Sets matching the search, in CardSets.all() order; index i here is index i in rowButtons.
     */
    private final List<CardSet> shown = new ArrayList<>();

    private final List<Button> rowButtons = new ArrayList<>();
    /**
     * Index in shown of the first visible row.
     */
    private int offset;
    private boolean dragging;

    /**
     * Layout computed in init and read by drawing, hit tests and scrollbar math.
     */
    private int listX;
    private int listY;
    private int listW;
    private int visibleRows;
    private int headY;

    public BinderSetupScreen(boolean offHand, BinderItem.Size size) {
        super(Component.translatable("tcgpacks.binder.setup.title"));
        this.offHand = offHand;
        this.size = size;
    }

    /**
     * Read fresh on every call, so it reflects what the hand holds now; empty when there is no
     * player.
     */
    private ItemStack held() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player == null ? ItemStack.EMPTY
                : player.getItemInHand(offHand ? InteractionHand.OFF_HAND
                : InteractionHand.MAIN_HAND);
    }
    /**
     * An album with extra pages takes its page count from its stack capacity; every other binder
     * uses its size's fixed count.
     */
    private int pages() {
        ItemStack stack = held();
        return size == BinderItem.Size.ALBUM && BinderPageItem.extra(stack) > 0
                ? BinderLayout.pagesFor(BinderPageItem.capacity(stack)) : size.pages();
    }

    @Override
    protected void init() {
        // init runs again on resize and on rebuildWidgets, so drag state and the row list start
        // over.
        dragging = false;
        rowButtons.clear();
        if (mode == null) {
            int x = (width - BUTTON_W) / 2;
            int y = height / 2 - 40;
            headY = height / 2 - 70;
            for (BinderMode m : BinderMode.values()) {
                Button b = Button.builder(m.label(), btn -> choose(m))
                        .bounds(x, y, BUTTON_W, 20).build();
                b.setTooltip(Tooltip.create(Component.translatable(
                        "tcgpacks.binder.mode." + m.id() + ".info", pages(), pages() * 9)));
                addRenderableWidget(b);
                y += 24;
            }
            return;
        }

        int total = CardSets.all().size();
        // Rows fitting between 6-pixel margins, header, footer and padding: height 240 gives (240
        // - 12 - 48 - 30 - 6) / 22 = 6. It is capped by the total set count, not the filtered one,
        // so the box keeps its size while searching.
        int fit = (height - 12 - HEAD_H - FOOT_H - 2 * PAD) / ROW_H;
        visibleRows = Math.max(1, Math.min(total, fit));
        // Row, padding, bar and a 3-pixel gap: 220 + 6 + 6 + 3 = 235, capped at screen width minus
        // 12.
        listW = Math.min(BUTTON_W + 2 * PAD + BAR_W + 3, width - 12);
        listX = (width - listW) / 2;
        // Title, subtitle, search, back, one centered block, nothing overlapping
        int blockH = HEAD_H + listH() + FOOT_H;
        // Centers the whole block, never closer than 6 pixels to the top.
        headY = Math.max(6, (height - blockH) / 2);
        listY = headY + HEAD_H;

        // Typing rebuilds the rows for the new search
        EditBox search = new EditBox(font, listX + 1, headY + 29,
                listW - 2, 14, Component.translatable("tcgpacks.binder.setup.search"));
        search.setMaxLength(40);
        search.setHint(Component.translatable("tcgpacks.binder.setup.search")
                .withStyle(ChatFormatting.DARK_GRAY));
        search.setValue(searchText);
        search.setResponder(text -> {
            // Skips events with unchanged text so the scroll position is not reset.
            if (text.equals(searchText)) return;
            searchText = text;
            offset = 0;
            buildRows();
        });
        addRenderableWidget(search);
        // Focused so typing goes straight into the search.
        setFocused(search);
        search.setFocused(true);

        // Back goes under the list, back to the mode choice
        int backW = Math.min(BUTTON_W, listW);
        addRenderableWidget(Button.builder(Component.translatable("gui.back"), btn -> {
            mode = null;
            searchText = "";
            offset = 0;
            // Rebuilding with a null mode brings back the mode buttons.
            rebuildWidgets();
        }).bounds((width - backW) / 2, listY + listH() + 6, backW, 20).build());
        buildRows();
    }
    private int listH() {
        return visibleRows * ROW_H + 2 * PAD;
    }
    private int rowW() {
        return listW - 2 * PAD - BAR_W - 3;
    }

    private int maxOffset() {
        return Math.max(0, shown.size() - visibleRows);
    }

    /**
     * Rebuilds the row buttons for the sets that match the search.
     */
    private void buildRows() {
        // Old rows are taken off the screen before new ones are made, or stale buttons would stay
        // clickable.
        for (Button b : rowButtons) removeWidget(b);
        rowButtons.clear();
        shown.clear();

        // Every set whose name or id contains the search text
        String needle = searchText.trim().toLowerCase(Locale.ROOT);
        for (CardSet set : CardSets.all()) {
            if (!needle.isEmpty()
                    && !set.displayName().getString().toLowerCase(Locale.ROOT).contains(needle)
                    && !set.id().toLowerCase(Locale.ROOT).contains(needle)) continue;
            shown.add(set);
        }
        // The local copy is what the row lambdas capture.
        BinderMode m = mode;
        for (CardSet set : shown) {
            int sleeves = BinderLayout.size(m, set.id());
            ItemStack stack = held();
            // When the hand holds a binder, a non-null result from BinderSetup.create on that
            // stack decides; otherwise only the binder size is checked.
            boolean fits = stack.getItem() instanceof com.obnerel.tcgpacks.binder.BinderItem
                    ? BinderSetup.create(stack, m, set.id()) != null
                    : BinderSetup.fits(size, m, set.id());
            int pagesFor = BinderLayout.pagesFor(sleeves);
            Component label = Component.translatable("tcgpacks.binder.setup.set",
                    set.displayName(), sleeves, pagesFor);
            boolean cut = font.width(label) > rowW() - 8;
            if (cut) {
                // Shorten only the name, so the counts stay readable
                int rest = font.width(Component.translatable("tcgpacks.binder.setup.set", "", sleeves, pagesFor));
                label = Component.translatable("tcgpacks.binder.setup.set",
                        GuiText.fit(font, set.displayName().getString(), rowW() - 8 - rest),
                        sleeves, pagesFor);
            }
            Button b = Button.builder(label, btn -> send(m, set.id()))
                    .bounds(listX + PAD, listY, rowW(), 20).build();
            // Rows that do not fit stay listed but cannot be clicked, and their tooltip gives the
            // page count.
            b.active = fits;
            if (!fits) {
                b.setTooltip(Tooltip.create(Component.translatable(
                        "tcgpacks.binder.setup.too_small", pages())));
            } else if (cut) {
                b.setTooltip(Tooltip.create(set.displayName()));
            }
            addRenderableWidget(b);
            rowButtons.add(b);
        }
        placeRows();
    }

    /**
     * Shows only the rows inside the scroll window and moves them into place.
     */
    private void placeRows() {
        // Clamped here because a narrower search can leave offset past the new end.
        offset = Mth.clamp(offset, 0, maxOffset());
        for (int i = 0; i < rowButtons.size(); i++) {
            Button b = rowButtons.get(i);
            int row = i - offset;
            boolean inView = row >= 0 && row < visibleRows;
            b.visible = inView;
            // With offset 2, button 5 is row 3 at listY + 3 + 66 + 1; hidden buttons are parked at
            // the first row.
            b.setY(listY + PAD + (inView ? row : 0) * ROW_H + 1);

        }
    }

    private void choose(BinderMode m) {
        // Only an ordered mode needs a set; any other mode is sent at once with an empty set id.
        if (m.ordered()) {
            mode = m; // an ordered mode asks for a set next
            searchText = "";
            offset = 0;
            rebuildWidgets();
        } else {
            send(m, "");
        }
    }

    private void send(BinderMode m, String set) {
        PacketDistributor.sendToServer(new BinderSetupPayload(offHand, m.id(), set));
        onClose();
    }
    private int barX() {
        return listX + listW - PAD - BAR_W;
    }

    private int trackY() {
        return listY + PAD;
    }

    private int trackH() {
        return visibleRows * ROW_H;
    }

    private int thumbH() {
        // Full track when everything fits, else proportional with a 10-pixel minimum: a 132-pixel
        // track with 6 of 30 rows gives 26.
        if (shown.size() <= visibleRows) return trackH();
        return Math.max(10, trackH() * visibleRows / shown.size());
    }

    private int thumbY() {
        int max = maxOffset();
        // Offset 12 of 24 with those sizes puts the thumb (132 - 26) * 12 / 24 = 53 pixels down.
        return trackY() + (max == 0 ? 0 : (trackH() - thumbH()) * offset / max);
    }

    private boolean overBar(double mx, double my) {
        return mx >= barX() && mx < barX() + BAR_W
                && my >= trackY() && my < trackY() + trackH();
    }

    private void dragTo(double my) {
        int max = maxOffset();
        int free = trackH() - thumbH();
        // Guards the division below and the case where nothing can scroll.
        if (max == 0 || free <= 0) return;
        // Centers the thumb on the cursor: t is the thumb's top as a fraction of the free track,
        // rounded to the nearest offset.
        double t = (my - trackY() - thumbH() / 2.0) / free;
        offset = Mth.clamp((int) Math.round(t * max), 0, max);
        placeRows();
    }
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (mode != null && scrollY != 0 && maxOffset() > 0) {
            // One row per wheel event, anywhere on screen; scrolling up lowers the offset.
            offset = Mth.clamp(offset + (scrollY > 0 ? -1 : 1), 0, maxOffset());
            placeRows();
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only a left click on the track starts a drag, and the list jumps to the cursor at once.
        if (mode != null && button == 0 && maxOffset() > 0 && overBar(mouseX, mouseY)) {
            dragging = true;
            dragTo(mouseY);
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (dragging) {
            dragTo(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only the left-button release ends a drag.
        if (dragging && button == 0) {
            dragging = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        if (mode == null) return;
        // A one-pixel black frame with the list fill inside, drawn as background so the row
        // buttons render over it.
        g.fill(listX, listY, listX + listW, listY + listH(), LIST_EDGE);
        g.fill(listX + 1, listY + 1, listX + listW - 1,
                listY + listH() - 1, LIST_BG);
        g.fill(barX(), trackY(), barX() + BAR_W, trackY() + trackH(), TRACK);
        if (maxOffset() > 0) {
            // The thumb stays lit while dragging even after the cursor leaves the bar.
            boolean hot = dragging || overBar(mouseX, mouseY);
            g.fill(barX(), thumbY(), barX() + BAR_W, thumbY() + thumbH(),
                    hot ? THUMB_HOVER : THUMB);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The parent draws background and widgets first, so the titles land on top.
        super.render(g, mouseX, mouseY, partialTick);
        g.drawCenteredString(font, title, width / 2, headY, 0xFFFFFF);
        Component sub = mode == null
                ? Component.translatable("tcgpacks.binder.setup.hint", size.label(), pages())
                : Component.translatable("tcgpacks.binder.setup.pick_set", mode.label());
        g.drawCenteredString(font, sub.copy().withStyle(ChatFormatting.GRAY),
                width / 2, headY + 14, 0xAAAAAA);
        // The empty-list message is centered over the row area, not the whole list width.
        if (mode != null && shown.isEmpty()) {
            g.drawCenteredString(font, Component.translatable("tcgpacks.binder.setup.no_match"),
                    listX + PAD + rowW() / 2, listY + listH() / 2 - 4, 0x808080);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Returning false keeps a singleplayer game running while the screen is open.
        return false;
    }
}
