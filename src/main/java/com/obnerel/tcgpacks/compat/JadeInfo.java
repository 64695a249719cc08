package com.obnerel.tcgpacks.compat;

import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.display.BoosterDisplayBlockEntity;
import com.obnerel.tcgpacks.grading.SlabStandBlockEntity;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.Stock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;

/**
 * Builds the Jade tooltip lines. The server writes its state into a CompoundTag under the keys
 * below, and the client turns that tag into lines.
 */
public final class JadeInfo {
    /** How many kinds a stock shows before it says there are more. */
    public static final int SHOWN = 4;

    // Keys of the data the server sends along for the tooltip.
    private static final String SEALED = "TcgSealed";
    private static final String COUNT = "TcgCount";
    private static final String CAPACITY = "TcgCapacity";
    private static final String TOTAL = "TcgTotal";
    private static final String GOODS = "TcgGoods";

    private JadeInfo() { }

    /** The set and print the display holds, or null while it holds no set. */
    public static @Nullable Component displayTitle(BoosterDisplayBlockEntity display) {
        // An empty set id means the display holds no set, so it gets no title at all.
        if (display.setId().isEmpty()) return null;
        return Component.translatable("tcgpacks.jade.display", display.kindName());
    }

    /** Writes the display's state for the line below the title. */
    public static void writeDisplay(BoosterDisplayBlockEntity display, CompoundTag data) {
        data.putBoolean(SEALED, display.isSealed());
        data.putInt(COUNT, display.count());
        data.putInt(CAPACITY, display.capacity());
    }

    /** Reads the block entity itself when the server sent nothing. */
    public static Component displayState(BoosterDisplayBlockEntity display, CompoundTag data) {
        // The SEALED key is the marker that the server sent display data. COUNT and CAPACITY are
        // always written with it in writeDisplay.
        if (data.contains(SEALED)) {
            return displayState(data.getBoolean(SEALED), data.getInt(COUNT), data.getInt(CAPACITY));
        }
        return displayState(display.isSealed(), display.count(), display.capacity());
    }

    public static Component displayState(boolean sealed, int count, int capacity) {
        // A sealed display shows only its capacity, and its count is ignored.
        if (sealed) return Component.translatable("tcgpacks.jade.sealed", capacity);
        // Zero or a negative count both read as empty.
        if (count <= 0) return Component.translatable("tcgpacks.jade.open_empty");
        return Component.translatable("tcgpacks.jade.open_left", count, capacity);
    }

    public static @Nullable Component slabTitle(SlabStandBlockEntity stand) {
        return stand.title();
    }

    /** The owner, if known, and that the slab is not for sale. */
    public static List<Component> slabLines(SlabStandBlockEntity stand) {
        List<Component> lines = new ArrayList<>();
        if (!stand.ownerName().isEmpty()) {
            lines.add(Component.translatable("tcgpacks.jade.owner", stand.ownerName()));
        }
        lines.add(Component.translatable("tcgpacks.jade.not_for_sale"));
        return lines;
    }

    /**
     * Writes the total and every product the stock holds, most plentiful first.
     */
    public static void writeStock(Stock stock, CompoundTag data) {
        data.putInt(TOTAL, stock.count());
        // Copied so that sorting never reorders the stock's own list.
        List<Product> kinds = new ArrayList<>(stock.products());
        // Most plentiful first, since stockLines shows only the first SHOWN entries. List.sort is
        // stable, so ties keep the order of products().
        kinds.sort(Comparator.comparingInt((Product p) -> stock.count(p)).reversed());
        ListTag goods = new ListTag();
        for (Product p : kinds) {
            CompoundTag g = new CompoundTag();
            g.putString("Set", p.setId());
            g.putString("Variant", p.variant().id());
            g.putString("Sealed", p.sealed());
            g.putInt("Card", p.card());
            g.putBoolean("Box", p.box());
            g.putString("Grade", p.grade());
            g.putInt("Count", stock.count(p));
            goods.add(g);
        }
        data.put(GOODS, goods);
    }

    public static boolean hasStock(CompoundTag data) {
        // TOTAL is written first by writeStock, so its presence marks stock data.
        return data.contains(TOTAL);
    }

    /** A head line, up to {@link #SHOWN} kinds by name and count, and how many more there are. */
    public static List<Component> stockLines(CompoundTag data) {
        List<Component> lines = new ArrayList<>();

        int total = data.getInt(TOTAL);
        ListTag goods = data.getList(GOODS, net.minecraft.nbt.Tag.TAG_COMPOUND);
        // If GOODS is missing, getList returns an empty list, so a tag holding only TOTAL still
        // reads as empty.
        if (total <= 0 || goods.isEmpty()) {
            // An empty shelf says so, rather than saying nothing.
            lines.add(Component.translatable("tcgpacks.jade.goods_empty"));
            return lines;
        }

        // With a single kind the number of kinds is left out and only the total is shown.
        lines.add(goods.size() == 1
                ? Component.translatable("tcgpacks.jade.goods_one", total)
                : Component.translatable("tcgpacks.jade.goods", total, goods.size()));

        // With 10 kinds this shows 4 lines and then "6 more".
        for (int i = 0; i < goods.size() && i < SHOWN; i++) {
            CompoundTag g = goods.getCompound(i);
            // An unknown variant id reads as UNLIMITED.
            Product p = new Product(g.getString("Set"), Variant.orUnlimited(g.getString("Variant")),
                    g.getString("Sealed"), g.getInt("Card"), g.getBoolean("Box"), g.getString("Grade"));
            lines.add(Component.translatable("tcgpacks.jade.goods_line",
                    g.getInt("Count"), p.name()));
        }
        if (goods.size() > SHOWN) {
            lines.add(Component.translatable("tcgpacks.jade.goods_more", goods.size() - SHOWN));
        }
        return lines;
    }
}
