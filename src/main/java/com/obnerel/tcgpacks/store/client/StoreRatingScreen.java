/*
 * Draws a read-only store rating report from one StoreRating.Open snapshot. It shows a five-star
 * header, a score line with the next threshold and the bonus effect, the unlock list, and any
 * unmet gate requirement. Below that come per-category columns with bars and part rows, the parts
 * with the most missing points, and the threshold list. render recomputes everything every frame
 * from the final data field. Tooltip candidates go into one local, so the last hovered element
 * wins, and that tooltip is drawn after everything else. The only widget is the close button.
 */
package com.obnerel.tcgpacks.store.client;

import com.obnerel.tcgpacks.client.GuiText;
import com.obnerel.tcgpacks.store.StoreRating;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;

public class StoreRatingScreen extends Screen {

    /**
     * Panel size in GUI pixels, centred by left() and top(). For example, a screen width of 854
     * gives left() = (854 - 430) / 2 = 212.
     */
    private static final int W = 430;
    private static final int H = 236;
    private static final int LINE = 10;
    private static final int COL_GAP = 8;
    /**
     * Category column i starts at l + 8 + i * (132 + 8), so column 2 spans x offsets 288 to 420
     * inside the 430-wide panel.
     */
    private static final int COL_W = 132;
    private static final int COLS_Y = 52;
    /**
     * Caps how many lever lines render draws below the columns.
     */
    private static final int LEVERS = 3;

    private static final int PANEL = 0xFFC6C6C6;
    private static final int LIGHT = 0xFFFFFFFF;
    private static final int SHADOW = 0xFF555555;
    private static final int LABEL = 0x404040;
    private static final int MUTED = 0x707070;
    private static final int GOOD = 0x2E8B2E;
    private static final int BAD = 0xC03030;

    /**
     * GOLD colours filled stars and is also the middle band returned by colour().
     */
    private static final int GOLD = 0xD89A00;
    private static final int STAR_OFF = 0x8A8A8A;

    private final StoreRating.Open data;

    public StoreRatingScreen(StoreRating.Open data) {
        super(Component.translatable("tcgpacks.rating.title"));
        this.data = data;
    }

    private int left() { return (width - W) / 2; }
    private int top() { return (height - H) / 2; }

    @Override
    protected void init() {
        // Places the button 8px in from the right edge and 26px above the bottom, leaving the
        // threshold line to its left.
        addRenderableWidget(Button.builder(Component.translatable("tcgpacks.rating.close"), b -> onClose())
                .bounds(left() + W - 8 - 60, top() + H - 26, 60, 18).build());
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.renderBackground(g, mouseX, mouseY, partialTick);
        int l = left();
        int t = top();

        // Draws a black outline, the grey panel inset by one pixel, white top and left bevel
        // lines, then dark bottom and right bevel lines.
        g.fill(l, t, l + W, t + H, 0xFF000000);
        g.fill(l + 1, t + 1, l + W - 1, t + H - 1, PANEL);
        g.fill(l + 1, t + 1, l + W - 1, t + 2, LIGHT);
        g.fill(l + 1, t + 1, l + 2, t + H - 1, LIGHT);
        g.fill(l + 1, t + H - 2, l + W - 1, t + H - 1, SHADOW);
        g.fill(l + W - 2, t + 1, l + W - 1, t + H - 1, SHADOW);

    }

    /**
     * Bands the share points/max: 8/10 = 0.8 gives GOOD, 7/10 = 0.7 gives GOLD, 3/10 gives BAD. A
     * max of 0 or less returns MUTED before any division happens.
     */
    private static int colour(int points, int max) {
        if (max <= 0) return MUTED;
        double share = (double) points / max;
        if (share >= 0.80) return GOOD;
        if (share >= 0.35) return GOLD;
        return BAD;
    }

    /**
     * fill needs an ARGB colour, so the alpha byte is forced opaque on top of the RGB text colour.
     */
    private static int barColour(int points, int max) {
        return 0xFF000000 | colour(points, max);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        int l = left();
        int t = top();

        // starsW is 90, so the title is fitted into 430 - 16 - 90 - 8 = 316px.
        int starsW = Math.round(5 * 12 * 1.5f); // 5 star slots of 12px, at 1.5x scale
        g.drawString(font, GuiText.fit(font, title, W - 16 - starsW - 8), l + 8, t + 7, LABEL, false);
        g.pose().pushPose();
        // The translate happens before the scale, so each (s - 1) * 12 offset becomes 18 screen
        // pixels. push and pop keep the transform from affecting later drawing.
        g.pose().translate(l + W - 8 - starsW + 2, t + 4, 0);
        g.pose().scale(1.5f, 1.5f, 1f);
        for (int s = 1; s <= 5; s++) {
            g.drawString(font, "★", (s - 1) * 12, 0, s <= data.stars() ? GOLD : STAR_OFF, false);
        }
        g.pose().popPose();

        int stars = data.stars();
        MutableComponent score = Component.translatable("tcgpacks.rating.score", data.score(), data.maxScore())
                .withStyle(ChatFormatting.BOLD);
        // The next-star hint needs all four gate bits set, fewer than five stars, and a threshold
        // at index stars. That entry is the requirement for star stars + 1. The remaining points
        // are clamped at 0 in case the score already exceeds it.
        if (data.gate() == 0b1111 && stars < 5 && stars < data.thresholds().size()) {
            int next = data.thresholds().get(stars);
            score.append(Component.literal("  ").append(Component.translatable("tcgpacks.rating.next",
                            stars + 1, next, Math.max(0, next - data.score()))
                    .withStyle(s -> s.withBold(false))));
        }
        // The effect value is stars times bonusPercent, so 3 stars at 5 gives 15. It is green only
        // when at least one star is earned.
        score.append(Component.literal("  ").append(Component.translatable("tcgpacks.rating.effect",
                        stars, stars * data.bonusPercent())
                .withStyle(s -> s.withBold(false).withColor(stars > 0 ? ChatFormatting.DARK_GREEN : ChatFormatting.GRAY))));
        int scoreW = W - 16 - starsW - 8;
        g.drawString(font, GuiText.fit(font, score, scoreW), l + 8, t + 19, LABEL, false);
        List<Component> tip = null;
        // The full score becomes the tooltip only when GuiText.cut is true for the same width used
        // to fit it. The hover box covers the drawn row.
        if (GuiText.cut(font, score, scoreW)
                && mouseX >= l + 8 && mouseX < l + 8 + scoreW
                && mouseY >= t + 18 && mouseY < t + 28) tip = List.of(score);
        MutableComponent unlocks = Component.empty();
        unlocks.append(unlock("collectors", data.collectorStars()));
        unlocks.append(Component.literal("  "));
        unlocks.append(unlock("sellers", data.sellerStars()));
        unlocks.append(Component.literal("  "));
        unlocks.append(unlock("wealthy", data.wealthyStars()));
        unlocks.append(Component.literal("  "));
        unlocks.append(unlock("rich", data.richStars()));
        g.drawString(font, GuiText.fit(font, unlocks, W - 16), l + 8, t + 30, LABEL, false);
        if (GuiText.cut(font, unlocks, W - 16)
                && mouseX >= l + 8 && mouseX < l + W - 8
                && mouseY >= t + 29 && mouseY < t + 39) tip = List.of(unlocks);
        // Runs only when some gate bit is missing. The loop takes the hint for the lowest missing
        // bit that has one. If no such hint exists, missing stays an empty component.
        if (data.gate() != 0b1111) {
            Component missing = Component.empty();  // hint for the first gate requirement not yet met
            for (int b = 0; b < 4; b++) {
                if (!data.has(b) && b < data.gateHints().size()) { missing = data.gateHints().get(b); break; }
            }
            Component gate = Component.translatable("tcgpacks.rating.gate", missing);
            g.drawString(font, GuiText.fit(font, gate, W - 16), l + 8, t + 41, BAD, false);
            if (GuiText.cut(font, gate, W - 16)
                    && mouseX >= l + 8 && mouseX < l + W - 8
                    && mouseY >= t + 40 && mouseY < t + 50) tip = gateTip();
        }

        for (StoreRating.Category c : StoreRating.Category.values()) {
            int x = l + 8 + c.ordinal() * (COL_W + COL_GAP);
            int y = t + COLS_Y;
            int pts = data.points(c);
            int max = data.max(c);
            GuiText.row(g, font, Component.translatable("tcgpacks.rating.category." + c.key())
                            .withStyle(ChatFormatting.BOLD), pts + "/" + max,
                    x, y, COL_W, LABEL, colour(pts, max));

            // A dark 5px track with the coloured fill inset 1px. The fill is clamped to the full
            // width, so 45/60 gives round(130 * 0.75) = 98px.
            g.fill(x, y + LINE, x + COL_W, y + LINE + 5, 0xFF404040);
            int fill = max <= 0 ? 0 : Math.round((COL_W - 2) * Math.min(1f, pts / (float) max));
            g.fill(x + 1, y + LINE + 1, x + 1 + fill, y + LINE + 4, barColour(pts, max));

            int row = 0;
            // Only the parts of this category are listed, and row counts just those, so rows stack
            // without gaps.
            for (StoreRating.Part p : StoreRating.Part.values()) {
                if (p.category() != c) continue;
                int ly = y + 19 + row * LINE;
                int v = data.points(p);
                int m = data.max(p);
                GuiText.row(g, font, Component.translatable("tcgpacks.rating.part." + p.key()),
                        v + "/" + m, x, ly, COL_W, LABEL, colour(v, m));
                if (mouseX >= x && mouseX < x + COL_W
                        && mouseY >= ly - 1 && mouseY < ly + LINE - 1) tip = partTip(p);
                row++;
            }
        }

        // Leaves room for eight part rows below the columns: 52 + 19 + 80 + 6 puts the heading
        // 157px below the top.
        int ly = t + COLS_Y + 19 + 8 * LINE + 6;
        g.drawString(font, Component.translatable("tcgpacks.rating.levers").withStyle(ChatFormatting.BOLD),
                l + 8, ly, LABEL, false);
        // Collects every part still below its maximum. Sorting puts the largest gap first and
        // breaks ties by enum order, and only the first LEVERS entries are drawn.
        List<StoreRating.Part> levers = new ArrayList<>();
        for (StoreRating.Part p : StoreRating.Part.values()) {
            if (data.max(p) - data.points(p) > 0) levers.add(p);
        }
        levers.sort(Comparator.comparingInt((StoreRating.Part p) -> data.max(p) - data.points(p))
                .reversed().thenComparingInt(Enum::ordinal));
        if (levers.isEmpty()) {
            g.drawString(font, Component.translatable("tcgpacks.rating.levers.none"),
                    l + 8, ly + LINE + 1, GOOD, false);
        }
        for (int i = 0; i < Math.min(LEVERS, levers.size()); i++) {
            StoreRating.Part p = levers.get(i);
            int y = ly + LINE * (i + 1) + 1;
            Component line = Component.translatable("tcgpacks.rating.lever",
                    data.max(p) - data.points(p),
                    Component.translatable("tcgpacks.rating.part." + p.key()), data.lever(p));
            g.drawString(font, GuiText.fit(font, line, W - 16), l + 8, y, LABEL, false);
            if (mouseX >= l + 8 && mouseX < l + W - 8
                    && mouseY >= y - 1 && mouseY < y + LINE - 1) tip = partTip(p);
        }

        MutableComponent steps = Component.empty();
        // Lists at most five thresholds, joined by dots. Each turns green once stars reaches its
        // step.
        for (int s = 1; s <= Math.min(5, data.thresholds().size()); s++) {
            if (s > 1) steps.append(Component.literal(" · "));
            steps.append(Component.translatable("tcgpacks.rating.threshold", s, data.thresholds().get(s - 1))
                    .withStyle(stars >= s ? ChatFormatting.DARK_GREEN : ChatFormatting.DARK_GRAY));
        }
        // The width leaves 68px, which is the close button's 60px plus its 8px margin.
        g.drawString(font, GuiText.fit(font, steps, W - 16 - 68), l + 8, t + H - 21, MUTED, false);

        // The tooltip is drawn last so it sits above all panel content.
        if (tip != null) g.renderComponentTooltip(font, tip, mouseX, mouseY);
    }

    /**
     * Builds four lines: the part name with its points/max, the info text, a lever hint only while
     * the part is below its maximum, and the part's description key.
     */
    private List<Component> partTip(StoreRating.Part p) {
        List<Component> tip = new ArrayList<>();
        int v = data.points(p);
        int m = data.max(p);
        tip.add(Component.translatable("tcgpacks.rating.part." + p.key()).append(" " + v + "/" + m));
        tip.add(data.info(p).copy().withStyle(ChatFormatting.GRAY));
        if (v < m) tip.add(Component.translatable("tcgpacks.rating.lever", m - v,
                Component.translatable("tcgpacks.rating.part." + p.key()), data.lever(p))
                .withStyle(ChatFormatting.YELLOW));
        tip.add(Component.translatable("tcgpacks.rating.part_info." + p.key()).withStyle(ChatFormatting.DARK_GRAY));
        return tip;
    }

    /**
     * Lists up to four gate requirements, each marked with a tick or a cross depending on whether
     * its bit is set.
     */
    private List<Component> gateTip() {
        List<Component> tip = new ArrayList<>();
        tip.add(Component.translatable("tcgpacks.rating.gate_title"));
        for (int b = 0; b < Math.min(4, data.gateHints().size()); b++) {
            tip.add(Component.literal(data.has(b) ? "✔ " : "✘ ").append(data.gateHints().get(b))
                    .withStyle(data.has(b) ? ChatFormatting.GREEN : ChatFormatting.RED));
        }
        return tip;
    }

    /**
     * An unlock counts as reached when stars is at least from. The same boolean picks both the
     * mark and the colour.
     */
    private Component unlock(String who, int from) {
        boolean on = data.stars() >= from;
        return Component.translatable("tcgpacks.rating.unlock." + who,
                        on ? "✔" : "✘", from)
                .withStyle(on ? ChatFormatting.DARK_GREEN : ChatFormatting.GRAY);
    }

    /**
     * Returning false keeps the game running while the screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
