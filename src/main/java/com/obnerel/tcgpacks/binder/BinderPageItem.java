package com.obnerel.tcgpacks.binder;

import com.obnerel.tcgpacks.registry.ModComponents;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Extra pages for an album, right-clicked into it. Each one adds 18 empty sleeves.
 * Only albums take them.
 */
public class BinderPageItem extends Item {

    /** Pages an album has before any are added. */
    public static final int BASE_PAGES = 5;

    /** Most pages an album can reach: five base plus twenty added ones. */
    public static final int MAX_PAGES = 25;

    /** Sleeves each page holds. */
    public static final int CARDS_PER_PAGE = 18;

    public BinderPageItem(Properties properties) {
        super(properties);
    }

    /**
     * Pages added to {@code album}. A stack without the ALBUM_PAGES component reads as
     * no pages added.
     */
    public static int extra(ItemStack album) {
        Integer added = album.get(ModComponents.ALBUM_PAGES.get());
        // Clamped to 0..20 added pages, so a stored 30 reads as 20 and a negative count reads as
        // 0.
        return added == null ? 0 : Math.max(0, Math.min(MAX_PAGES - BASE_PAGES, added));
    }

    /** Sleeves an album has, base and added together. */
    public static int capacity(ItemStack album) {
        // 5 base pages of 18 sleeves is 90; each added page adds 18, so 20 added pages give 450.
        return BASE_PAGES * CARDS_PER_PAGE + CARDS_PER_PAGE * extra(album);
    }

    /** How putting a page into an album went. */
    public enum Result {
        /** A page was added; one left the stack. */
        ADDED,
        /** Already at the most pages. */
        FULL,
        /** Its layout is fixed by an ordered mode. */
        SET_UP,
        /** This is no album. */
        NOT_AN_ALBUM
    }

    /** Adds a page from {@code pages} to {@code album}. */
    public static Result insert(ItemStack album, ItemStack pages) {
        // A page stack that is empty or holds no page also reports NOT_AN_ALBUM.
        if (!(album.getItem() instanceof BinderItem item) || item.size() != BinderItem.Size.ALBUM
                || !(pages.getItem() instanceof BinderPageItem) || pages.isEmpty()) {
            return Result.NOT_AN_ALBUM;
        }

        BinderData data = Binder.data(album);
        // Ordered modes take their page count from the set, so extra pages are refused.
        if (data != null && data.modeEnum().ordered()) {
            return Result.SET_UP;
        }

        int added = extra(album);
        // extra() never exceeds 20, so this trips exactly at 5 + 20 pages.
        if (BASE_PAGES + added >= MAX_PAGES) {
            return Result.FULL;
        }

        // The component is written first because capacity() below reads it.
        album.set(ModComponents.ALBUM_PAGES.get(), added + 1);

        // Grow the stored page count to cover the new capacity.
        if (data != null) {
            int pagesNow = BinderLayout.pagesFor(capacity(album));
            // Math.max keeps a stored count that is already larger than the new capacity needs.
            Binder.store(album, new BinderData(data.mode(), data.set(),
                    Math.max(data.pages(), pagesNow), data.cards(), 0));
        }

        // The page is used up only on success; every other result leaves both stacks untouched.
        pages.shrink(1);
        return Result.ADDED;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        // MAX_PAGES is passed to the translation as its argument.
        tooltip.add(Component.translatable("tcgpacks.binder_page.use", MAX_PAGES)
                .withStyle(ChatFormatting.GRAY));
    }
}
