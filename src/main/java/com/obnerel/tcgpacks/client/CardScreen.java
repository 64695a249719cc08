package com.obnerel.tcgpacks.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.Misprint;
import com.obnerel.tcgpacks.item.CardItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/** Full-size view of a single card. */
public class CardScreen extends Screen {

    /** Size of the card textures in pixels. */
    public static final int CARD_W = 300;
    public static final int CARD_H = 412;
    public static final int TEXT_H = 30;

    private final CardData card;
    private final Variant variant;
    private final Misprint misprint;

    public CardScreen(CardData card, Variant variant) {
        this(card, variant, null);
    }

    public CardScreen(CardData card, Variant variant, Misprint misprint) {
        super(card.displayName());
        this.card = card;
        this.variant = variant;
        this.misprint = misprint;
    }

    /** largest whole-card fit for the screen, never above natural size */
    public static float fit(int screenWidth, int screenHeight) {
        // The scale is capped at 1 so the card is never drawn above its 300×412 size, and floored
        // at 0.1 so a tiny or negative area still gives a visible card. Example: a 620×300 area
        // gives min(2.07, 0.73) = 0.73.
        return Math.max(0.1f, Math.min(1f, Math.min(screenWidth / (float) CARD_W,
                screenHeight / (float) CARD_H)));
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Leave 10 px at each side, and TEXT_H + 12 px below the card for the two text lines.
        float scale = fit(this.width - 20, this.height - TEXT_H - 12);
        int w = Math.round(CARD_W * scale);
        int h = Math.round(CARD_H * scale);
        int x = (this.width - w) / 2;
        // Keep the card at least 4 px from the top when the screen is too short to centre it.
        int y = Math.max(4, (this.height - h - TEXT_H) / 2);
        if (misprint == null) {
            drawCard(g, font, minecraft, card, variant, x, y, w, h);
            return;
        }
        // a misprint shows its flaw and names the misprint under the card
        drawMisprint(g, card, variant, misprint, x, y, w, h);
        int cx = x + w / 2;
        int ty = y + h + 6;
        g.drawCenteredString(font, CardItem.displayName(card, variant), cx, ty, 0xFFFFFF);
        g.drawCenteredString(font,
                Component.translatable("tcgpacks.tooltip.one_off",
                        Component.translatable(misprint.translationKey())),
                cx, ty + 11, 0xFF77FF);
    }

    /**
     * Draws the card face with the given misprint's flaw on it.
     */
    public static void drawMisprint(GuiGraphics g, CardData card, Variant variant, Misprint misprint,
            int x, int y, int w, int h) {
        switch (misprint) {
            case MISCUT -> {
                // The cut is off by 11% across and 5% down. At 300×412 that is dx 33 and dy 21.
                int dx = Math.round(w * 0.11f);
                int dy = Math.round(h * 0.05f);
                ResourceLocation tex = ResourceLocation
                        .fromNamespaceAndPath("tcgpacks",
                                "textures/card/" + card.bigTextureName(variant) + ".png");
                // the card image is shifted and repeats into the gap,
                // so clip to the card to keep the spill from painting the screen
                g.enableScissor(x, y, x + w, y + h);
                g.blit(tex, x + dx, y + dy, w, h, 0f, 0f, CARD_W, CARD_H, CARD_W, CARD_H);
                // This copy sits one card width to the left with a 2 px gap, so it fills the strip
                // the shift uncovered. The next copy does the same above. The pale strips are
                // drawn over the 2 px gaps.
                g.blit(tex, x + dx - w - 2, y + dy, w, h, 0f, 0f, CARD_W, CARD_H, CARD_W, CARD_H);
                g.blit(tex, x + dx, y + dy - h - 2, w, h, 0f, 0f, CARD_W, CARD_H, CARD_W, CARD_H);
                // pale strips along the misplaced cut lines
                g.fill(x + dx - 2, y, x + dx, y + h, 0xFFE8E4D8);
                g.fill(x, y + dy - 2, x + w, y + dy, 0xFFE8E4D8);
                // Every blit and fill in this case must stay between enableScissor and
                // disableScissor.
                g.disableScissor();
            }
            // The given variant is ignored here. The face is drawn as Shadowless when the card has
            // that variant, otherwise as Unlimited.
            case MISSING_STAMP ->
                    drawFace(g, card, card.has(Variant.SHADOWLESS) ? Variant.SHADOWLESS : Variant.UNLIMITED,
                            x, y, w, h);
            case DOUBLE_STAMP -> {
                drawFace(g, card, variant, x, y, w, h);
                // an extra stamp impression in the lower left
                int ox = x + Math.round(w * 0.20f);
                int oy = y + Math.round(h * 0.58f);
                // The radius is at least 3 px. A 300-wide card gets 13.
                ring(g, ox, oy, Math.max(3, w / 22), 0xFF111111);
            }
            case HOLO_BLEED -> {
                drawFace(g, card, variant, x, y, w, h);
                // translucent rainbow stripes bleeding across the middle of the card
                int[] rainbow = { 0x40FF4040, 0x40FFC040, 0x4040FF60, 0x4040C0FF, 0x40C060FF };
                // Five stripes at least 2 px tall each, starting at mid-height. At h 412 they are
                // 10 px each, 50 px in all.
                int stripe = Math.max(2, h / 40);
                for (int i = 0; i < rainbow.length; i++) {
                    int sy = y + Math.round(h * 0.5f) + i * stripe;
                    g.fill(x + Math.round(w * 0.05f), sy,
                            x + Math.round(w * 0.95f), sy + stripe, rainbow[i]);
                }
            }
            case CRIMP -> {
                drawFace(g, card, variant, x, y, w, h);
                // a wavy crease with a light and a dark line near the top edge
                int ty = y + Math.round(h * 0.07f);
                // The step is at least 2 px (10 at w 300). The bend alternates 0 and 1 each step,
                // which makes a one-pixel zigzag. The last segment is clipped to the card width.
                for (int i = 0; i < w; i += Math.max(2, w / 30)) {
                    int bend = (i / Math.max(2, w / 30)) % 2;
                    g.fill(x + i, ty + bend, x + Math.min(w, i + Math.max(2, w / 30)), ty + bend + 1,
                            0x80FFFFFF);
                    g.fill(x + i, ty + bend + 1, x + Math.min(w, i + Math.max(2, w / 30)), ty + bend + 2,
                            0x60000000);
                }
            }
            case INK_ERROR -> {
                drawFace(g, card, variant, x, y, w, h);
                // a tinted ink patch over the upper part of the card
                g.fill(x + Math.round(w * 0.10f), y + Math.round(h * 0.12f),
                        x + Math.round(w * 0.60f), y + Math.round(h * 0.45f), 0x5000C8FF);
            }
            case WRONG_BACK -> {
                drawFace(g, card, variant, x, y, w, h);
                // a sliver of a card back along the right edge
                g.fill(x + w - Math.max(3, w / 14), y, x + w, y + h, 0xC0306030);
            }
        }
        // holo cards keep their shine under the flaw
        if (card.holo()) {
            shine(g, x, y, w, h, null);
        }
    }

    /** a one-pixel ring with a short vertical bar through its centre */
    private static void ring(GuiGraphics g, int cx, int cy, int radius, int colour) {
        for (int dy = -radius; dy <= radius; dy++) {
            for (int dx = -radius; dx <= radius; dx++) {
                int d = dx * dx + dy * dy;
                // Only points whose squared distance lies between (r-1)² and r² are lit, which
                // gives a ring about one pixel thick.
                if (d <= radius * radius && d >= (radius - 1) * (radius - 1)) {
                    g.fill(cx + dx, cy + dy, cx + dx + 1, cy + dy + 1, colour);
                }
            }
        }
        // The bar is 2 px wide and radius px tall, centred on the ring.
        g.fill(cx - 1, cy - radius / 2, cx + 1, cy + radius / 2, colour);
    }

    /**
     * Art box of the modern card frame as fractions of the face (left, top, right, bottom).
     */
    public static final float[] MODERN_ART_CRITTER = {0.080f, 0.099f, 0.927f, 0.476f};
    /**
     * shine reads these arrays by index, as 0 left, 1 top, 2 right, 3 bottom. Keep that order.
     */
    public static final float[] MODERN_ART_TRAINER = {0.080f, 0.139f, 0.930f, 0.519f};

    /** The art box the shine leaves out on this card's frame. */
    public static float[] artWindow(CardData card) {
        // Any category other than "Critter", null included, gets the trainer box.
        return "Critter".equals(card.category()) ? MODERN_ART_CRITTER : MODERN_ART_TRAINER;
    }

    /** Rounded-corner radius as a fraction of the card width. */
    public static final float CORNER = 21f / 441f;

    /** the card face — base image plus, where the variant has one, its overlay */
    public static void drawFace(GuiGraphics g, CardData card, Variant variant, int x, int y, int w, int h) {
        ResourceLocation texture = ResourceLocation
                .fromNamespaceAndPath("tcgpacks", "textures/card/" + card.bigTextureName(variant) + ".png");
        g.blit(texture, x, y, w, h, 0f, 0f, CARD_W, CARD_H, CARD_W, CARD_H);
        if (variant.overlay()) {
            ResourceLocation overlay = ResourceLocation
                    .fromNamespaceAndPath("tcgpacks", "textures/card/overlay/" + card.overlayName(variant) + ".png");
            // Blend is on only for the overlay, so its transparency mixes with the base image.
            // Turning it off afterwards keeps it from leaking into later draws.
            RenderSystem.enableBlend();
            g.blit(overlay, x, y, w, h, 0f, 0f, CARD_W, CARD_H, CARD_W, CARD_H);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Paints the face, its shine, and the name and rarity lines below it — the same rules whatever the size.
     */
    public static void drawCard(GuiGraphics g, Font font, Minecraft mc,
            CardData card, Variant variant, int x, int y, int w, int h) {
        drawFace(g, card, variant, x, y, w, h);
        // A refractor always shines over the whole face, even when the variant also has an
        // overlay.
        if (variant.refractor()) {
            shine(g, x, y, w, h, null);
        } else if (variant.overlay()) {
            // overlay variants keep the shine off the art box
            shine(g, x, y, w, h, artWindow(card));
        } else if (card.holo()) {
            shine(g, x, y, w, h, null);
        }
        int cx = x + w / 2;
        int ty = y + h + 6;
        g.drawCenteredString(font, CardItem.displayName(card, variant), cx, ty, 0xFFFFFF);
        Component info = Component.translatable(card.rarity().translationKey());
        // with a world loaded, add the market price next to the rarity
        if (mc != null && mc.level != null) {
            long listing = Market.cardPrice(mc.level, card, variant);
            // A listing of zero or below leaves the rarity line without a price.
            if (listing > 0) {
                info = Component.translatable("tcgpacks.screen.info",
                        info, MoneyAPI.format(listing));
            }
        }
        g.drawCenteredString(font, info, cx, ty + 11, 0xAAAAAA);
    }

    /**
     * How many columns the rounded corner cuts off on this row pair.
     */
    static int cornerInset(int row, int h, int radius) {
        // Depth is how many rows the pair sits inside the top or bottom corner. The bottom test
        // uses row + 2 because a pair covers two rows. Example, radius 14: row 0 has inset 14 and
        // row 10 has inset 14 - floor(√180) = 1.
        int depth = row < radius ? radius - row
                : row + 2 > h - radius ? row + 2 - (h - radius) : 0;
        if (depth > 0 && radius > 0) {
            // With an odd h the last pair can reach radius + 1. The cap keeps the square root's
            // argument at zero or above.
            depth = Math.min(depth, radius);
            return radius - (int) Math.floor(Math.sqrt((double) radius * radius - (double) depth * depth));
        }
        return 0;
    }

    /** a bright band drifting across the face, like light on a foil */
    public static void shine(GuiGraphics g, int x, int y, int w, int h, float[] hole) {
        long cycle = 3000;
        float t = (System.currentTimeMillis() % cycle) / (float) cycle;
        // The front runs from -h to 1.4w + 0.4h over a 3 s cycle. Together with the 0.6-per-row
        // slant, the band starts and ends fully off the card, which leaves a pause between sweeps.
        float front = t * (w + h) * 1.4f - h;
        // The band reaches this far on each side of its centre, at least 6 px (50 px at w 300).
        int band = Math.max(6, w / 6);
        int corner = Math.round(w * CORNER);
        // painted in row pairs, each shifted sideways, so the band runs on a slant
        for (int row = 0; row < h; row += 2) {
            int cx = (int) (front + row * 0.6f);
            int inset = cornerInset(row, h, corner);
            // Clamping to the corner inset keeps the light inside the rounded corners. When the
            // band lies wholly outside, from meets to and the row is skipped.
            int from = Mth.clamp(cx - band, inset, w - inset);
            int to = Mth.clamp(cx + band, inset, w - inset);
            if (to <= from) {
                continue;
            }
            // When h is odd, the last pair is cut to a single row.
            int rowBottom = y + Math.min(h, row + 2);
            int shade = 0x30FFFFFF;
            // A pair counts as inside the hole by its top row only. The fractions are scaled to
            // pixels here.
            if (hole != null && row >= hole[1] * h && row < hole[3] * h) {
                // on the hole's rows, light only the parts left and right of it
                int holeLeft = Math.round(hole[0] * w);
                int holeRight = Math.round(hole[2] * w);
                if (from < holeLeft) {
                    g.fill(x + from, y + row, x + Math.min(to, holeLeft), rowBottom, shade);
                }
                if (to > holeRight) {
                    g.fill(x + Math.max(from, holeRight), y + row, x + to, rowBottom, shade);
                }
            } else {
                g.fill(x + from, y + row, x + to, rowBottom, shade);
            }
        }
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running in single player while the card is shown.
        return false;
    }
}
