package com.obnerel.tcgpacks.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Rarity;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.network.PackDrawPayload;
import com.obnerel.tcgpacks.network.PackOpenPayload;
import com.obnerel.tcgpacks.open.HitTier;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.registry.ModItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.Util;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * The pack-opening screen: the wrapper tears open, the contents settle into a stack of
 * face-down cards, and each click draws the top one.
 *
 * <h3>Timing</h3>
 * <ol>
 *   <li>{@code 0 .. 650 ms}: the sealed pack shakes, the top strip rips off, the body falls away
 *       and the pile fades in. A click during this window skips the tear.</li>
 *   <li>A click draws the top card: it flies to the right half (170 ms) and flips (160 ms).
 *       Tiers with suspense hold face-down for a while before flipping, unless suspense is
 *       turned off.</li>
 *   <li>Halfway through the flip the card is revealed: its value is added to the running total
 *       and, depending on its tier, it gets a glow, particles, rays, a flash and a value popup.</li>
 *   <li>Clicking while an unrevealed card is past its suspense reveals it at once and draws the
 *       next one.</li>
 *   <li>After the last card the summary follows: running total, booster price, profit or loss,
 *       the best pull and up to four other hits. Another click closes the screen. Leaving with
 *       cards still in the pile tells the server once.</li>
 * </ol>
 */
public class BoosterOpenScreen extends Screen {

    private static final ResourceLocation BACK =
            ResourceLocation.fromNamespaceAndPath("tcgpacks", "textures/card/back.png");

    /** Phase one: the wrapper comes off. */
    private static final long TEAR_MS = 650L;
    /** Start of the top strip flying off, relative to the opening. */
    private static final long TEAR_RIP = 90L;
    /** Start of the body falling away, relative to the opening. */
    private static final long TEAR_BODY = 330L;
    private static final long FLY_MS = 170L;
    /**
     * Shorter than FLY_MS, so an unsuspenseful flip begins mid-flight.
     */
    private static final long FLIP_START = 60L;
    private static final long FLIP_MS = 160L;

    /** Suspense before a BIG reveal. */
    private static final long SUSPENSE_BIG = 900L;
    /** Suspense before a HUGE reveal. */
    private static final long SUSPENSE_HUGE = 1700L;

    /** Lifetime of the money popup. */
    private static final long POPUP_MS = 1000L;
    /** Lifetime of the popup for hits. */
    private static final long POPUP_HIT_MS = 2600L;

    private static final int GOLD = 0xFFD54A;

    /** Gold spark colours for the extra bursts on big reveals. */
    private static final int[] SPARKS_GOLD = {0xFFD54A, 0xFFF3B0, 0xFFFFFF, 0xFFB347};

    /** The face-down stack, in click order. */
    private final List<CardData> pile = new ArrayList<>();
    private final List<Variant> prints = new ArrayList<>();
    private final long[] values;
    private final HitTier[] tiers;

    private final int total;
    private final CardSet set;
    /** Resolved lazily on first use. */
    private ResourceLocation back;

    private ResourceLocation back() {
        return back == null ? (back = findBack()) : back;
    }

    /**
     * Usually back.png. Sport sets have their own back per set id; duel and arcane sets use a
     * back per game when that resource exists.
     */
    private ResourceLocation findBack() {
        if (set == null) return BACK;
        // Sport backs are used without checking that the resource exists.
        if (set.sport()) return ResourceLocation.fromNamespaceAndPath("tcgpacks",
                "textures/card/back_" + set.id() + ".png");
        if (set.duel() || set.arcane()) {
            var own = ResourceLocation.fromNamespaceAndPath("tcgpacks", "textures/card/back_" + set.game() + ".png");
            if (Minecraft.getInstance().getResourceManager().getResource(own).isPresent()) return own;
        }
        return BACK;
    }
    private final long boosterPrice;

    /** The sealed pack as a stack, for the wrapper. Prefers the held item over a built one. */
    private final ItemStack booster;

    private final OpenSounds sounds = new OpenSounds();
    private final OpenParticles particles = new OpenParticles();
    private final RandomSource random = RandomSource.create();

    /** The current card, and the one shown before it. */
    private CardData shown;
    private Variant shownVariant;
    /**
     * -1 before the first draw, which makes shownTier() NONE.
     */
    private int shownIndex = -1;
    private CardData previous;
    private Variant previousVariant;

    private long openedAt;
    private long drawAt;
    private long flipAt;
    private long revealAt = -1;
    private boolean revealed;

    /** Sum of the values revealed so far. */
    private long running;
    private long summaryAt = -1;
    private boolean summaryShown;

    /** Glitter budget carried across frames and spent when it reaches one. */
    private float glitterDue;

    private long lastFrame;
    /** Set once the screen was removed, so the server is never told twice. */
    private boolean told;

    public BoosterOpenScreen(PackOpenPayload payload) {
        super(Component.translatable("tcgpacks.screen.opening"));
        Variant pack = Variant.orUnlimited(payload.variant());
        for (int i = 0; i < payload.numbers().size(); i++) {
            CardData card = CardSets.card(payload.set(), payload.numbers().get(i));
            // Unknown card numbers are dropped, so total counts only resolved cards.
            if (card == null) continue;
            // The variant list may be shorter than the numbers list. A missing or empty entry
            // falls back to the pack's variant.
            String own = i < payload.variants().size() ? payload.variants().get(i) : "";
            pile.add(card);
            prints.add(own.isEmpty() ? pack : Variant.orUnlimited(own));
        }
        total = pile.size();
        this.set = CardSets.get(payload.set());
        Minecraft mc = Minecraft.getInstance();
        // -1 when there is no level or set. The summary shows the booster and profit lines only
        // when this is above 0.
        boosterPrice = mc.level != null && set != null ? Market.boosterPrice(mc.level, set, pack) : -1;

        values = new long[total];
        tiers = new HitTier[total];
        for (int i = 0; i < total; i++) {
            // -1 marks a card with no price because there is no level.
            values[i] = mc.level == null ? -1 : Market.cardPrice(mc.level, pile.get(i), prints.get(i));
            tiers[i] = HitTier.of(pile.get(i), prints.get(i), values[i], boosterPrice);
        }

        booster = boosterStack(mc, payload.set(), pack);
        openedAt = Util.getMillis();
        // Seeded here so the first frame's dt is small.
        lastFrame = System.nanoTime();
        sounds.tear();
    }

    /** The sealed pack in your hand if it matches, a stack built from set and variant otherwise. */
    private static ItemStack boosterStack(Minecraft mc, String setId, Variant pack) {
        if (mc.player != null) {
            for (InteractionHand hand : InteractionHand.values()) {
                ItemStack held = mc.player.getItemInHand(hand);
                CardSet s = BoosterPackItem.setOf(held);
                if (s != null && s.id().equals(setId) && BoosterPackItem.variantOf(held) == pack) {
                    // The copy leaves the held stack untouched.
                    return held.copyWithCount(1);
                }
            }
        }
        ItemStack stack = new ItemStack(ModItems.BOOSTER_PACK.get());
        stack.set(ModComponents.BOOSTER_SET.get(), setId);
        // UNLIMITED leaves the variant component unset.
        if (pack != Variant.UNLIMITED) stack.set(ModComponents.BOOSTER_VARIANT.get(), pack.id());
        return stack;
    }

    /** Card scale for one half of the screen. */
    private float scale() {
        // Leaves 20 px of horizontal margin per half, and 54 px of height for the margins and the
        // hint lines below the card.
        return CardScreen.fit(width / 2 - 20, height - 30 - 24);
    }

    private HitTier shownTier() {
        return shownIndex < 0 ? HitTier.NONE : tiers[shownIndex];
    }

    /** How long the current card is held face-down before flipping. 0: no suspense. */
    private long suspenseMs(HitTier tier) {
        if (!tier.suspense() || !OpenFxConfig.suspense()) return 0;
        return tier == HitTier.HUGE ? SUSPENSE_HUGE : SUSPENSE_BIG;
    }

    /** Is the current card building; a click now does nothing. */
    private boolean locked(long now) {
        // Uses the tier's suspense flag, not the config. With suspense off, a suspense tier still
        // ignores clicks until the quick flip ends, 220 ms after the draw.
        return shown != null && !revealed && shownTier().suspense()
                && now < flipAt + FLIP_MS;
    }

    private boolean tearing(long now) {
        return now - openedAt < TEAR_MS;
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        long now = Util.getMillis();
        long nanos = System.nanoTime();
        // Frame time is capped at 50 ms, so a stall does not make glitter and particles jump.
        // Without the cap, a 2 s stall on a HUGE card would owe 64 glitter sparks at once; with it
        // the budget grows by only 1.6.
        float dt = Math.min(0.05f, (nanos - lastFrame) / 1_000_000_000f);
        lastFrame = nanos;
        sounds.update();

        boolean fx = OpenFxConfig.effects();
        super.render(g, mouseX, mouseY, partialTick);

        float s = scale();
        int w = Math.round(CardScreen.CARD_W * s), h = Math.round(CardScreen.CARD_H * s);
        // The pile draws each lower card 2 px higher, so the top of the stack sits (total - 1) * 2
        // above y. With 10 cards y is at least 24, which leaves the highest back at 6.
        int y = Math.max(4 + total * 2, (height - h - 24) / 2);
        int pileX = width / 4 - w / 2;
        int cardX = width * 3 / 4 - w / 2;

        // Reveal halfway through the flip.
        if (shown != null && !revealed && now >= flipAt + 80) {
            // 80 ms is half of FLIP_MS, so the reveal lands on the frame where drawShown switches
            // from the back to the face (flip >= 0.5).
            reveal(now, cardX, y, w, h);
        }

        HitTier tier = shownTier();
        long sinceReveal = revealed ? now - revealAt : -1;

        // The build-up: how far into the suspense we are, 0..1. Only this card while it is held.
        float suspense = 0;
        if (shown != null && !revealed && tier.suspense() && now >= drawAt + FLY_MS) {
            // With suspense turned off, flipAt is drawAt + FLIP_START, so this span would be
            // negative; the max avoids dividing by zero or a negative. In that case the reveal at
            // drawAt + 140 comes before the fly ends at 170, so this block never runs. Example: a
            // HUGE card with suspense holds 1700 ms, so suspense is 0.5 at 850 ms after landing.
            long span = Math.max(1, flipAt - drawAt - FLY_MS);
            suspense = Mth.clamp((float) (now - drawAt - FLY_MS) / span, 0, 1);
        }

        if (fx && suspense > 0 && tier == HitTier.HUGE) {
            // Black, darkening up to alpha 150 as the hold builds.
            g.fill(0, 0, width, height, ((int) (150 * suspense)) << 24);
        }
        if (fx && revealed && tier == HitTier.HUGE && sinceReveal < 3000) {
            float a = 1 - sinceReveal / 3000f;
            g.fill(0, 0, width, height, ((int) (110 * a)) << 24);
        }

        // Shake: held tension while holding, dying punch at the moment of the reveal.
        g.pose().pushPose();
        if (fx && suspense > 0) {
            float amp = tier == HitTier.HUGE ? 0.5f + suspense * 3 : 0.3f + suspense * 1.2f;
            g.pose().translate((random.nextFloat() - 0.5f) * 2 * amp, (random.nextFloat() - 0.5f) * 2 * amp, 0);
        } else if (fx && revealed && tier == HitTier.HUGE && sinceReveal < 350) {
            // The punch dies out from 3 px to 0 over 350 ms.
            float amp = 3 * (1 - sinceReveal / 350f);
            g.pose().translate((random.nextFloat() - 0.5f) * 2 * amp, (random.nextFloat() - 0.5f) * 2 * amp, 0);
        }

        // Background rays behind the card for big hits.
        if (fx && revealed && tier.ordinal() >= HitTier.BIG.ordinal()) {
            // Rays fade in over the first 300 ms after the reveal.
            float in = Mth.clamp(sinceReveal / 300f, 0, 1);
            rays(g, cardX + w / 2f, y + h / 2f, h * (tier == HitTier.HUGE ? 1.1f : 0.85f),
                    tier == HitTier.HUGE ? 16 : 10, glowColour(now),
                    in * (tier == HitTier.HUGE ? 0.55f : 0.4f), now);
        }

        boolean tear = tearing(now);
        if (tear) {
            drawTear(g, now - openedAt, pileX, y, w, h);
        } else if (summaryShown) {
            drawSummary(g, now, width / 4, y, w, h);
        } else {
            drawPile(g, pileX, y, w, h, 1);
        }

        if (shown != null) {
            // The previous card stays underneath until the new card's flip ends.
            if (previous != null && now < flipAt + FLIP_MS) {
                CardScreen.drawFace(g, previous, previousVariant, cardX, y, w, h);
            }
            drawShown(g, now, pileX, cardX, y, w, h, tier, suspense, fx);
        }

        if (fx) {
            glitter(dt, tier, cardX, y, w, h);
            particles.render(g, dt);
        }
        drawPopup(g, now, cardX + w / 2, y + h / 2, w);
        // The shake ends here, so the full-screen flash below is not shaken.
        g.pose().popPose();

        // Flash drawn over the whole screen, not just around the card.
        if (fx && revealed && tier.ordinal() >= HitTier.BIG.ordinal()) {
            long len = tier == HitTier.HUGE ? 650 : 260;
            if (sinceReveal < len) {
                float a = 1 - (float) sinceReveal / len;
                int base = tier == HitTier.HUGE ? 0xFFF6D8 : 0xFFFFFF;
                // A quadratic fade. HUGE starts at alpha 230 with a warm white, BIG at 140.
                g.fill(0, 0, width, height, ((int) (a * a * (tier == HitTier.HUGE ? 230 : 140))) << 24 | base);
            }
        }

        // Hidden while tearing, and while the last drawn card is still unrevealed.
        if (!tear && (!pile.isEmpty() || shown == null || revealed)) {
            Component hint = pile.isEmpty() ? Component.translatable("tcgpacks.screen.done")
                    : Component.translatable("tcgpacks.screen.draw", total - pile.size(), total);
            // The summary box can reach lower than the card, so the hint is kept 22 px above the
            // bottom edge.
            int hy = summaryShown ? Math.min(height - 22, y + h + 8) : y + h + 8;
            g.drawCenteredString(font, hint, width / 4, hy, 0xFFFFFF);
            if (running > 0 && !summaryShown) {
                g.drawCenteredString(font, Component.translatable("tcgpacks.screen.running",
                        MoneyAPI.format(running)), width / 4, hy + 11, 0xE0C878);
            }
        }
    }

    /** The face-down stack. Fades in while the wrapper is coming off. */
    private void drawPile(GuiGraphics g, int pileX, int y, int w, int h, float alpha) {
        if (alpha < 1) {
            RenderSystem.enableBlend();
            RenderSystem.setShaderColor(1, 1, 1, alpha);
        }
        // Drawn from the bottom of the stack up, so index 0, the next card to be drawn, ends on
        // top at (pileX, y).
        for (int i = pile.size() - 1; i >= 0; i--) {
            g.blit(back(), pileX + i * 2, y - i * 2, w, h,
                    0, 0, CardScreen.CARD_W, CardScreen.CARD_H, CardScreen.CARD_W, CardScreen.CARD_H);
        }
        if (alpha < 1) {
            // The shader colour must be reset, or everything drawn afterwards stays faded.
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.disableBlend();
        }
    }

    /**
     * Phase one: the sealed pack shakes, the top strip rips off, the body falls away and the
     * pile fades in behind it.
     */
    private void drawTear(GuiGraphics g, long t, int pileX, int y, int w, int h) {
        float size = h * 1.05f; // item() renders 16x16: the wrapper is bigger than the card
        float k = size / 16;
        if (t > TEAR_BODY) {
            // The pile fades in over 320 ms from TEAR_BODY, ending at 650 ms, which is exactly
            // TEAR_MS.
            drawPile(g, pileX, y, w, h, Mth.clamp((t - TEAR_BODY) / 320f, 0, 1));
        }
        float bx = pileX + w / 2f - size / 2;
        float by = y + h / 2f - size / 2;
        float jx = t < TEAR_RIP ? (random.nextFloat() - 0.5f) * 3 : 0;

        float strip = size * 0.20f; // height of the strip torn off the top
        // Top strip: flies up and to the right.
        float rip = Mth.clamp((t - TEAR_RIP) / 300f, 0, 1);
        // A quadratic ease over a distance of by + strip + 20 carries the strip fully past the top
        // edge by rip = 1 (t = 390 ms).
        float sdy = -rip * rip * (by + strip + 20);
        float sdx = rip * 40;
        if (rip < 1) {
            int top = Math.round(by + sdy), under = Math.round(by + strip + sdy);
            // The scissor shows only the strip band of the item. Coordinates are clamped at 0
            // because the strip moves above the screen.
            g.enableScissor(0, Math.max(0, top), width, Math.max(0, under));
            item(g, bx + jx + sdx, by + sdy, k);
            g.disableScissor();
        }
        // Body: falls down, clipped below the torn strip.
        float body = Mth.clamp((t - TEAR_BODY) / 320f, 0, 1);
        // The fall distance of height - by + 10 takes the body fully off the bottom edge by t =
        // 650 ms.
        float bdy = body * body * (height - by + 10);
        if (body < 1) {
            // The clip line moves with the body, so the part above the torn edge stays hidden.
            g.enableScissor(0, Math.round(by + strip + bdy), width, height);
            item(g, bx + jx, by + bdy, k);
            g.disableScissor();
        }
    }

    private void item(GuiGraphics g, float x, float y, float k) {
        g.pose().pushPose();
        g.pose().translate(x, y, 100);
        g.pose().scale(k, k, 1);
        g.renderItem(booster, 0, 0);
        g.pose().popPose();
    }

    /**
     * The current card: flies to the right half, holds, flips over, and glows with whatever
     * tier it turned out to be.
     */
    private void drawShown(GuiGraphics g, long now, int pileX, int cardX, int y, int w, int h,
                           HitTier tier, float suspense, boolean fx) {
        float fly = Mth.clamp((now - drawAt) / (float) FLY_MS, 0, 1);
        float e = 1 - (1 - fly) * (1 - fly); // easeOutQuad
        float x = Mth.lerp(e, pileX, cardX);
        // An arc that peaks 18 px above y at mid-flight.
        float cy = y - Mth.sin(fly * Mth.PI) * 18;

        float flip = Mth.clamp((now - flipAt) / (float) FLIP_MS, 0, 1);
        boolean face = flip >= 0.5f;

        // The settled branch runs only once both the flight and the flip are complete.
        if (face && flip >= 1 && fly >= 1) {
            // Revealed: the glow is the tier's colour, and it stays.
            int glow = glowColour(now);
            if (fx && tier != HitTier.NONE) {
                long since = now - revealAt;
                float a = switch (tier) {
                    // NICE fades from 0.5 to 0 over 1200 ms. The higher tiers pulse for as long as
                    // the card is shown.
                    case NICE -> Math.max(0, 1 - since / 1200f) * 0.5f;
                    case HOLO -> 0.35f + 0.15f * Mth.sin(now / 250f);
                    case BIG -> 0.55f + 0.2f * Mth.sin(now / 180f);
                    default -> 0.7f + 0.25f * Mth.sin(now / 140f);
                };
                int rings = switch (tier) {
                    case NICE -> 3;
                    case HOLO -> 5;
                    case BIG -> 8;
                    default -> 12;
                };
                frame(g, cardX, y, w, h, rings, glow, a);
            }
            // Pop at the moment of the reveal.
            float pop = 1;
            if (fx && tier.ordinal() >= HitTier.HOLO.ordinal()) {
                float p = Mth.clamp((now - revealAt) / 320f, 0, 1);
                // A sine bump over 320 ms that peaks at 160 ms. HUGE peaks at 1.10 times the size.
                pop = 1 + Mth.sin(p * Mth.PI) * (tier == HitTier.HUGE ? 0.10f : tier == HitTier.BIG ? 0.07f : 0.04f);
            }
            g.pose().pushPose();
            // Scales about the card centre, so the pop grows evenly in every direction.
            g.pose().translate(cardX + w / 2f, y + h / 2f, 0);
            g.pose().scale(pop, pop, 1);
            g.pose().translate(-(cardX + w / 2f), -(y + h / 2f), 0);
            CardScreen.drawCard(g, font, minecraft, shown, shownVariant, cardX, y, w, h);
            badge(g, cardX, y, w, now);
            g.pose().popPose();
            return;
        }

        // Suspense frame while the card is held.
        if (fx && suspense > 0) {
            frame(g, Math.round(x), Math.round(cy), w, h, 4 + Math.round(suspense * 8), SPARKS_GOLD[1],
                    0.2f + suspense * 0.6f * (0.75f + 0.25f * Mth.sin(now / 90f)));
        }

        // In flight or mid-flip: scaleX sweeps 1 -> 0 -> 1 around the flip midpoint.
        // Clamped so the scale never reaches zero.
        float sx = Math.abs(Mth.cos(flip * Mth.PI));
        g.pose().pushPose();
        // The pivot is the card's horizontal centre, so the card narrows toward its middle while
        // flipping.
        g.pose().translate(x + w / 2f, cy, 0);
        g.pose().scale(Math.max(0.02f, sx), 1, 1);
        g.pose().translate(-w / 2f, 0, 0);
        if (face) {
            CardScreen.drawFace(g, shown, shownVariant, 0, 0, w, h);
        } else {
            g.blit(back(), 0, 0, w, h, 0, 0, CardScreen.CARD_W, CardScreen.CARD_H, CardScreen.CARD_W, CardScreen.CARD_H);
        }
        g.pose().popPose();
    }

    private static void frame(GuiGraphics g, int x, int y, int w, int h, int rings, int rgb, float alpha) {
        for (int i = 1; i <= rings; i++) {
            // Rings fade outward: ring 1 has the full alpha and the last ring has alpha / rings.
            // 200 is the alpha ceiling.
            float a = alpha * (1 - (float) (i - 1) / rings);
            int c = ((int) (Mth.clamp(a, 0, 1) * 200)) << 24 | (rgb & 0xFFFFFF);
            g.fill(x - i, y - i, x + w + i, y - i + 1, c);
            g.fill(x - i, y + h + i - 1, x + w + i, y + h + i, c);
            // The side edges skip the rows already filled by the top and bottom edges, so corners
            // are not blended twice.
            g.fill(x - i, y - i + 1, x - i + 1, y + h + i - 1, c);
            g.fill(x + w + i - 1, y - i + 1, x + w + i, y + h + i - 1, c);
        }
    }

    /** Spinning rays around the card, drawn as raw quads through the gui render type. */
    private void rays(GuiGraphics g, float cx, float cy, float radius, int count, int rgb, float alpha, long now) {
        if (alpha <= 0) return;
        var m = g.pose().last().pose();
        var vc = g.bufferSource().getBuffer(RenderType.gui());
        // The centre gets the alpha and the tips get none, so rays fade outward.
        int inner = ((int) (alpha * 255)) << 24 | (rgb & 0xFFFFFF);
        int outer = rgb & 0xFFFFFF;
        float turn = (now % 12000) / 12000f * Mth.TWO_PI;
        // Each ray spans 45% of its angular share. Example: 16 rays are 10.125 degrees wide each,
        // with 22.5 degrees between their centres.
        float half = Mth.PI / count * 0.45f;
        for (int i = 0; i < count; i++) {
            float a = turn + i * Mth.TWO_PI / count;
            float x1 = cx + Mth.cos(a - half) * radius, y1 = cy + Mth.sin(a - half) * radius;
            float x2 = cx + Mth.cos(a + half) * radius, y2 = cy + Mth.sin(a + half) * radius;
            // Each ray is a quad with the centre vertex doubled, which makes it a triangle. It is
            // emitted twice with opposite winding so it shows whichever way faces are culled.
            vc.addVertex(m, cx, cy, 0).setColor(inner);
            vc.addVertex(m, cx, cy, 0).setColor(inner);
            vc.addVertex(m, x1, y1, 0).setColor(outer);
            vc.addVertex(m, x2, y2, 0).setColor(outer);
            vc.addVertex(m, cx, cy, 0).setColor(inner);
            vc.addVertex(m, cx, cy, 0).setColor(inner);
            vc.addVertex(m, x2, y2, 0).setColor(outer);
            vc.addVertex(m, x1, y1, 0).setColor(outer);
        }
        // Flushing draws the rays now, before the pile and card that follow are drawn over them.
        g.flush();
    }

    /** Print badge at the top-left corner, coloured by print. */
    private void badge(GuiGraphics g, int x, int y, int w, long now) {
        if (shownVariant == Variant.UNLIMITED) return;
        Component label = shownVariant.label(shown.set());
        int tw = font.width(label);
        // The badge sits above the card when there are at least 14 px of room, otherwise just
        // inside its top edge.
        int bx = x, by = y >= 14 ? y - 13 : y + 3;
        int colour = switch (shownVariant) {
            // Hue cycles every 3 s.
            case REVERSE, REFRACTOR, RETRO_REFRACTOR -> Mth.hsvToRgb((now % 3000) / 3000f, 0.35f, 1f);
            case ORB_REVERSE -> 0xFF6B6B;
            case MASTER_ORB_REVERSE -> 0xC77DFF;
            case FIRST_EDITION, NO_RARITY -> 0xFFFFFF;
            default -> 0xD8D8D8;
        };
        g.fill(bx, by, bx + tw + 6, by + 11, 0xB0000000);
        g.fill(bx, by + 10, bx + tw + 6, by + 11, 0xFF000000 | colour);
        g.drawString(font, label, bx + 3, by + 2, colour, false);
    }

    /**
     * The value popup that rises from the card after a reveal. Hits get a bigger, longer one
     * with a dark backing.
     */
    private void drawPopup(GuiGraphics g, long now, int cx, int cy, int cardW) {
        // Values of 0 or less, including the -1 for an unpriced card, get no popup.
        if (!revealed || shownIndex < 0 || values[shownIndex] <= 0) return;
        HitTier tier = shownTier();
        long len = tier.hit() ? POPUP_HIT_MS : POPUP_MS;
        long t = now - revealAt;
        if (t > len) return;

        float p = (float) t / len;
        float size = switch (tier) {
            case NICE -> 1.5f;
            case HOLO -> 2.0f;
            case BIG -> 2.5f;
            case HUGE -> 3.0f;
            default -> 1.0f;
        };
        // Grows in, then stays. The hits keep a slight punch.
        float grow = Mth.clamp(t / 160f, 0, 1);
        size *= 0.6f + 0.4f * grow + (tier.hit() ? 0.15f * Mth.sin(grow * Mth.PI) : 0);
        String text = "+" + MoneyAPI.format(values[shownIndex]);
        int tw = font.width(text);
        // Caps the width at 80% of the card. Example: with a 100 px card and 40 px of text, size
        // is at most 2.0.
        size = Math.min(size, cardW * 0.8f / Math.max(1, tw)); // never wider than the card

        // Opaque for the first 70%, then fades out.
        float alpha = p < 0.7f ? 1 : 1 - (p - 0.7f) / 0.3f;
        int rgb = tier == HitTier.NONE ? 0xFFFFFF : glowColour(now);

        g.pose().pushPose();
        // Hits rise 40 px from the card centre. Others start 20 px below it and rise 24 px. z 300
        // keeps the popup above the card.
        g.pose().translate(cx, cy + (tier.hit() ? 0 : 20) - p * (tier.hit() ? 40 : 24), 300);
        g.pose().scale(size, size, 1);
        // A dark backing keeps it readable over any card face.
        if (tier.hit()) g.fill(-tw / 2 - 3, -6, tw / 2 + 3, 6, ((int) (alpha * 150)) << 24);
        // The alpha floor keeps the value at 7 or more, because the font renderer draws colours
        // with near-zero alpha fully opaque.
        g.drawCenteredString(font, text, 0, -4, (((int) (Math.max(0.03f, alpha) * 255)) << 24) | rgb);
        g.pose().popPose();
    }

    /** The final screen: totals, profit or loss, best pull and other hits. */
    private void drawSummary(GuiGraphics g, long now, int cx, int y, int w, int h) {
        float in = Mth.clamp((now - summaryAt) / 250f, 0, 1);

        // Only positive values count. On a tie the earliest drawn card wins.
        int best = -1;
        for (int i = 0; i < total; i++) {
            if (values[i] > 0 && (best < 0 || values[i] > values[best])) best = i;
        }

        List<Component> lines = new ArrayList<>();
        List<Integer> colours = new ArrayList<>();
        lines.add(Component.translatable("tcgpacks.screen.summary").withStyle(ChatFormatting.BOLD));
        colours.add(0xFFFFFF);
        lines.add(Component.translatable("tcgpacks.screen.summary.total", MoneyAPI.format(running)));
        colours.add(GOLD);

        if (boosterPrice > 0) {
            lines.add(Component.translatable("tcgpacks.screen.summary.booster",
                    MoneyAPI.format(boosterPrice)));
            colours.add(0xAAAAAA);
            long diff = running - boosterPrice;
            lines.add(Component.translatable(diff >= 0 ? "tcgpacks.screen.summary.plus"
                    : "tcgpacks.screen.summary.minus", MoneyAPI.format(Math.abs(diff))));
            colours.add(diff >= 0 ? 0x55FF55 : 0xFF6666);
        }
        if (best >= 0) {
            // A colour of 0 marks a blank spacer line, which the drawing loop skips.
            lines.add(Component.empty()); colours.add(0);
            lines.add(Component.translatable("tcgpacks.screen.summary.best"));
            colours.add(0xAAAAAA);
            lines.add(pullLine(best));
            colours.add(tierColour(best, now));

            int more = 0;
            // Walks back from the last drawn card, listing at most four hits besides the best.
            for (int i = total - 1; i >= 0 && more < 4; i--) {
                if (i == best || !tiers[i].hit()) continue;
                if (more == 0) { lines.add(Component.translatable("tcgpacks.screen.summary.hits"));
                    colours.add(0xAAAAAA); }
                lines.add(pullLine(i));
                colours.add(tierColour(i, now));
                more++;
            }
        }

        int lineH = 11;
        // The box is at least the card width or 150 px, grows to the widest line + 16, and never
        // exceeds half the screen minus 16.
        int boxW = Math.min(width / 2 - 16, Math.max(w, 150));
        for (Component c : lines) boxW = Math.max(boxW, Math.min(width / 2 - 16, font.width(c) + 16));
        int boxH = lines.size() * lineH + 12;
        // The box slides up 12 px while it fades in over 250 ms, and never starts above 4.
        int top = Math.max(4, y + h / 2 - boxH / 2) + Math.round((1 - in) * 12);
        int left = cx - boxW / 2;

        g.fill(left, top, left + boxW, top + boxH, ((int) (in * 200)) << 24 | 0x101018);
        // The frame borrows the colour of the best pull when it is a hit.
        int border = best >= 0 && tiers[best].hit() ? tierColour(best, now) : 0x808080;
        frame(g, left, top, boxW, boxH, 2, border, in);
        for (int i = 0; i < lines.size(); i++) {
            if (colours.get(i) == 0) continue;
            // Same alpha floor as the popup text: near-zero alpha would draw opaque.
            int ca = (((int) (Math.max(0.03f, in) * 255)) << 24) | colours.get(i);
            FormattedCharSequence line = GuiText.fit(font, lines.get(i), boxW - 8);
            g.drawString(font, line, cx - font.width(line) / 2, top + 7 + i * lineH, ca);
        }
    }

    /** One summary line: the card's display name and its value. */
    private Component pullLine(int i) {
        return Component.translatable("tcgpacks.screen.summary.pull",
                CardItem.displayName(drawnCard(i), drawnPrint(i)), MoneyAPI.format(Math.max(0, values[i])));
    }

    /** Card at index i in the order it was drawn (the drawn ones left the pile). */
    private final List<CardData> drawnCards = new ArrayList<>();
    private final List<Variant> drawnPrints = new ArrayList<>();

    private CardData drawnCard(int i) { return drawnCards.get(i); }
    private Variant drawnPrint(int i) { return drawnPrints.get(i); }

    private int tierColour(int i, long now) {
        return colourOf(drawnCards.get(i), drawnPrints.get(i), tiers[i], now);
    }

    private int glowColour(long now) {
        if (shown == null) return GOLD;
        return colourOf(shown, shownVariant, shownTier(), now);
    }

    /**
     * Glow colour: rainbow for HUGE, the rarity's colour for foils other than RARE_HOLO, gold for
     * RARE_HOLO and HOLO tiers and up, otherwise pale blue for shiny prints or the rarity's colour.
     */
    private static int colourOf(CardData card, Variant print, HitTier tier, long now) {
        // Hue cycles every 2.4 s.
        if (tier == HitTier.HUGE) return Mth.hsvToRgb((now % 2400) / 2400f, 0.45f, 1f);
        var r = card.rarity();
        if (r.foil() && r != Rarity.RARE_HOLO) {
            // getColor is null for formatting codes that are not colours.
            Integer c = r.colour.getColor();
            return c == null ? GOLD : c;
        }
        if (r == Rarity.RARE_HOLO || tier.ordinal() >= HitTier.HOLO.ordinal())
            return GOLD;
        if (print.shiny()) return 0xC8E6FF;
        Integer c = r.colour.getColor();
        return c == null ? 0xFFFFFF : c;
    }

    /** Glitter: rate and colour set by the tier. */
    private void glitter(float dt, HitTier tier, int x, int y, int w, int h) {
        if (!revealed) return;
        float rate = switch (tier) {
            case NICE -> 0f;
            case HOLO -> 5f;
            case BIG -> 14f;
            case HUGE -> 32f;
            default -> 0f;
        };
        // A fractional budget, so low rates still spawn. Example: HOLO at 5 per second and 60 fps
        // adds about 0.083 per frame, which is roughly one spark every 12 frames.
        glitterDue += rate * dt;
        int[] colours = tier == HitTier.HUGE ? rainbow() : sparkColours(glowColour(Util.getMillis()));
        while (glitterDue >= 1) {
            glitterDue -= 1;
            particles.glitter(x, y, w, h, colours);
        }
    }

    private static int[] sparkColours(int main) {
        return new int[]{main, 0xFFFFFF, main, SPARKS_GOLD[1]};
    }

    private static int[] rainbow() {
        return new int[]{0xFF5555, 0xFFAA00, 0xFFFF55, 0x55FF55, 0x55FFFF, 0x5599FF, 0xFF55FF, 0xFFFFFF};
    }

    /** The moment a card is revealed: sound, running total, burst, and the summary schedule. */
    private void reveal(long now, int cardX, int y, int w, int h) {
        revealed = true;
        revealAt = now;
        HitTier tier = shownTier();
        sounds.reveal(tier);
        // Unpriced cards (-1) add nothing to the running total.
        if (values[shownIndex] > 0) running += values[shownIndex];

        if (OpenFxConfig.effects()) {
            float cx = cardX + w / 2f, cy = y + h / 2f;
            int[] colours = tier == HitTier.HUGE ? rainbow() : sparkColours(glowColour(now));
            switch (tier) {
                case NICE -> particles.burst(cx, cy, 8, 60, colours);
                case HOLO -> particles.burst(cx, cy, 26, 110, colours);
                case BIG -> {
                    particles.burst(cx, cy, 70, 180, colours);
                    particles.burst(cx, y + 4, 20, 120, SPARKS_GOLD);
                }
                case HUGE -> {
                    particles.burst(cx, cy, 150, 260, colours);
                    particles.burst(cardX, y, 30, 140, SPARKS_GOLD);
                    particles.burst(cardX + w, y, 30, 140, SPARKS_GOLD);
                }
                default -> {}
            }
        }

        // Only the last card schedules the summary. Its delay is 1500, 800 or 300 ms depending on
        // the tier.
        if (pile.isEmpty()) {
            long wait = tier.suspense() ? 1500 : tier.hit() ? 800 : 300;
            summaryAt = now + wait;
        }
    }

    @Override
    public void tick() {
        super.tick();
        if (!summaryShown && summaryAt >= 0 && Util.getMillis() >= summaryAt) showSummary(Util.getMillis());
    }

    private void showSummary(long now) {
        summaryShown = true;
        // summaryAt is reset to the moment the summary actually appears, so the 250 ms fade-in in
        // drawSummary starts here even when the scheduled time has already passed.
        summaryAt = now;
        boolean hit = false;
        for (HitTier t : tiers) hit |= t.hit();
        sounds.summary(hit);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        long now = Util.getMillis();
        if (tearing(now)) {
            // Skipping the tear moves the start back so tearing() is false from now on. The click
            // is consumed and does not draw a card.
            openedAt = now - TEAR_MS;
            return true;
        }
        if (locked(now)) return true;

        if (pile.isEmpty()) {
            // The last card is drawn but not yet revealed, so the click is ignored until render
            // reveals it. Suspense cards were already stopped by locked().
            if (shown != null && !revealed) return true;
            if (!summaryShown && summaryAt >= 0) {
                // Click shortcut: straight to the summary.
                if (now - revealAt > 250) showSummary(now);
                return true;
            }
            onClose();
            return true;
        }

        // Drawing while the current card is still unrevealed reveals it at once.
        if (shown != null && !revealed) {
            // Moving flipAt back makes drawShown treat the flip as finished. The geometry passed
            // to reveal must match the cardX and y computed in render.
            flipAt = now - FLIP_MS;
            int w = Math.round(CardScreen.CARD_W * scale()), h = Math.round(CardScreen.CARD_H * scale());
            reveal(now, width * 3 / 4 - w / 2, Math.max(4 + total * 2, (height - h - 24) / 2), w, h);
        }

        previous = shown;
        previousVariant = shownVariant;
        // pile and prints are removed in lockstep, so the print stays paired with its card.
        shown = pile.remove(0);
        shownVariant = prints.remove(0);
        shownIndex++;
        drawnCards.add(shown);
        drawnPrints.add(shownVariant);
        // Clears the previous card's particles and leftover glitter budget.
        particles.clear();
        glitterDue = 0;
        revealed = false;
        drawAt = now;
        HitTier tier = shownTier();
        long wait = suspenseMs(tier);
        // Without suspense the flip starts 60 ms after the draw, so it overlaps the 170 ms flight.
        // With suspense it starts only after landing plus the hold.
        flipAt = wait > 0 ? now + FLY_MS + wait : now + FLIP_START;
        sounds.pull();
        if (wait > 0) sounds.suspense(tier, wait);
        // Sent once per drawn card. The leave message in removed() carries true instead.
        PacketDistributor.sendToServer(new PackDrawPayload(false));
        return true;
    }

    @Override
    public void removed() {
        sounds.clear();
        particles.clear();
        // Tell the server once when leaving with cards still in the pile.
        if (!told) {
            told = true;
            if (!pile.isEmpty()) PacketDistributor.sendToServer(new PackDrawPayload(true));
        }
        super.removed();
    }

    /** Doesn't pause the game. */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
