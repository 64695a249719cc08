/*
 * Game tests that place a booster display on the platform template, walk it from sealed through
 * opened and partly taken to empty, and check the tooltip components JadeInfo builds at each step.
 * Assertions unpack a translatable component with tr and args, comparing its key and argument
 * list, and any mismatch throws GameTestAssertException, which fails the test. The last test swaps
 * the display for a hand-built Stock whose counts rise with list position, so it can check the
 * descending sort, the cut at SHOWN and the empty-shelf line.
 */
package com.obnerel.tcgpacks.compat;

import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.display.BoosterDisplayBlockEntity;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.Stock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class JadeInfoGameTests {
    private static final String TEMPLATE = "gametest_platform";
    /**
     * Position inside the test structure where each test places its display.
     */
    private static final BlockPos AT = new BlockPos(6, 2, 6);

    private JadeInfoGameTests() { }

    /**
     * The framework reports a thrown GameTestAssertException as a test failure, so no test reaches
     * helper.succeed after a failed check.
     */
    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /** The line is a translatable with arguments, and that is what has to be asserted on. */
    private static TranslatableContents tr(Component c, String key) {
        // The pattern check covers a null component, non-translatable contents and a wrong key.
        // The cast below relies on check having already thrown in each of those cases.
        check(c != null && c.getContents() instanceof TranslatableContents t && t.getKey().equals(key),
                "expected " + key + ", got " + c);
        return (TranslatableContents) c.getContents();
    }

    private static List<Object> args(Component c, String key) {
        // Wrapping the argument array as a list lets callers compare it element by element with
        // List.of.
        return Arrays.asList(tr(c, key).getArgs());
    }

    private static BoosterDisplayBlockEntity display(GameTestHelper helper) {
        // Fills the display with set base1 in the first-edition print. The tests read capacity
        // from the display instead of assuming a number.
        helper.setBlock(AT, ModBlocks.BOOSTER_DISPLAY.get());
        var display = (BoosterDisplayBlockEntity) helper.getBlockEntity(AT);
        check(display != null, "display block entity");
        display.fill("base1", Variant.FIRST_EDITION, 42L, null, null);
        return display;
    }

    @GameTest(template = TEMPLATE)
    public static void displayShowsSetAndState(GameTestHelper helper) {
        var display = display(helper);

        Component title = JadeInfo.displayTitle(display);
        Object kind = args(title, "tcgpacks.jade.display").get(0);
        check(kind instanceof Component k && k.getString().contains("First Tide"),
                "title names the set: " + kind);
        check(kind instanceof Component named && named.getContents() instanceof TranslatableContents t
                && t.getKey().equals("tcgpacks.variant.named"), "title names the print: " + kind);

        var data = new CompoundTag();
        JadeInfo.writeDisplay(display, data);
        // A sealed display carries its capacity as the only argument.
        check(args(JadeInfo.displayState(display, data), "tcgpacks.jade.sealed")
                        .equals(List.of(display.capacity())), "sealed with its capacity");

        // Opening and then taking one booster gives arguments of count then capacity. With a
        // capacity of 12, for example, they would be [11, 12].
        check(display.open(), "opens");
        var taken = display.takeOne();
        check(!taken.isEmpty(), "took a booster");

        data = new CompoundTag();
        JadeInfo.writeDisplay(display, data);
        int cap = display.capacity();
        check(args(JadeInfo.displayState(display, data), "tcgpacks.jade.open_left")
                        .equals(List.of(cap - 1, cap)), "open with packs left");

        // Without server data the state is read from the block entity.
        check(args(JadeInfo.displayState(display, new CompoundTag()), "tcgpacks.jade.open_left")
                        .equals(List.of(cap - 1, cap)), "fallback without server data");

        // The empty body just drains the display until takeOne returns an empty stack. Count is
        // then 0, so displayState picks open_empty.
        while (!display.takeOne().isEmpty()) { }
        data = new CompoundTag();
        JadeInfo.writeDisplay(display, data);
        tr(JadeInfo.displayState(display, data), "tcgpacks.jade.open_empty");

        helper.succeed();
    }

    @GameTest(template = TEMPLATE)
    public static void openDisplayListsItsGoods(GameTestHelper helper) {
        var display = display(helper);
        display.open();

        var data = new CompoundTag();
        // The open display itself is passed as the Stock. Holding a single product kind yields the
        // goods_one head plus one kind line.
        JadeInfo.writeStock(display, data);
        check(JadeInfo.hasStock(data), "stock written");

        List<Component> lines = JadeInfo.stockLines(data);
        check(lines.size() == 2, "count line and one kind: " + lines);
        check(args(lines.get(0), "tcgpacks.jade.goods_one").equals(List.of(display.capacity())), "total");
        List<Object> line = args(lines.get(1), "tcgpacks.jade.goods_line");
        check(line.get(0).equals(display.capacity())
                        && line.get(1) instanceof Component name && name.getString().contains("First Tide"),
                "kind line: " + line);

        helper.succeed();
    }

    /** More kinds than shown: the tooltip is cut, sorted, and says how many are left out. */
    @GameTest(template = TEMPLATE)
    public static void manyKindsAreCutAndSorted(GameTestHelper helper) {
        var kinds = new java.util.ArrayList<Product>();
        for (Variant v : Variant.values()) kinds.add(new Product("base1", v));
        for (String s : new String[] {"base2", "base3", "base4"}) kinds.add(new Product(s, Variant.UNLIMITED));

        // Counts ascend with the index, so "most first" only holds if the stock is sorted.
        Stock stock = new Stock() {
            @Override public List<Product> products() { return kinds; }
            // Counts are index plus one, so the last kind added holds n. The total below is 1 + 2
            // + ... + n, so n = 7 gives 28.
            @Override public int count(Product product) { return kinds.indexOf(product) + 1; }
            @Override public int count() { return kinds.size() * (kinds.size() + 1) / 2; }
            @Override public boolean isEmpty() { return false; }
            @Override public ItemStack takeOne(Product product) { return ItemStack.EMPTY; }
            @Override public boolean accepts(ItemStack stack) { return false; }
            @Override public int insert(ItemStack stack) { return 0; }
            @Override public net.minecraft.core.BlockPos getBlockPos() { return net.minecraft.core.BlockPos.ZERO; }
        };
        var data = new CompoundTag();
        JadeInfo.writeStock(stock, data);

        List<Component> lines = JadeInfo.stockLines(data);
        int n = kinds.size();
        check(n > JadeInfo.SHOWN, "more kinds than shown");
        // Expected lines are the head, SHOWN kind lines and the more line: 2 + 4 = 6.
        check(lines.size() == 2 + JadeInfo.SHOWN, "head, " + JadeInfo.SHOWN + " kinds, more: " + lines);

        check(args(lines.get(0), "tcgpacks.jade.goods").equals(List.of(stock.count(), n)), "head line");
        // Only a descending sort puts the kind holding n on the first kind line.
        check(args(lines.get(1), "tcgpacks.jade.goods_line").get(0).equals(n), "most first");
        check(args(lines.get(lines.size() - 1), "tcgpacks.jade.goods_more").equals(List.of(n - JadeInfo.SHOWN)),
                "rest");

        var empty = new CompoundTag();
        // The literal must match JadeInfo's private TOTAL key. With a total of 0 and no goods
        // list, stockLines returns the single goods_empty line.
        empty.putInt("TcgTotal", 0);
        List<Component> none = JadeInfo.stockLines(empty);
        check(none.size() == 1, "one line when empty");
        tr(none.get(0), "tcgpacks.jade.goods_empty");

        helper.succeed();
    }
}
