package com.obnerel.tcgpacks.binder;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.binder.client.BinderClientHooks;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.cardbox.CardBoxBlockEntity;
import com.obnerel.tcgpacks.registry.ModItems;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.SlotAccess;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickAction;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.neoforged.fml.loading.FMLEnvironment;

/**
 * A binder: files cards into sleeves — see {@link Binder}. The four items differ only
 * by {@link Size}.
 *
 * A new binder has no data and is configured on first use through a client setup screen.
 * After that, {@code right-click} opens it, {@code shift-right-click} on a {@code Card Box}
 * fills it from the box, and right-clicking a binder page onto it adds the page.
 */
public class BinderItem extends Item {

    /**
     * A binder size. {@code SMALL} and {@code LARGE} are sold, with pages and price from
     * {@code Config}; {@code ALBUM} and {@code PORTFOLIO} have fixed capacities (90 and
     * 112) and no price.
     */
    public enum Size {
        SMALL, LARGE, ALBUM, PORTFOLIO;

        /** Album capacity in sleeves. */
        public static final int ALBUM_CARDS = 90;
        /** Portfolio capacity in sleeves. */
        public static final int PORTFOLIO_CARDS = 112;

        /** Pages. Album and portfolio derive their count from their capacity. */
        public int pages() {
            return switch (this) {
                case SMALL -> Config.BINDER_PAGES_SMALL.get();
                case LARGE -> Config.BINDER_PAGES_LARGE.get();
                // Derived from the fixed capacity at 9 sleeves a page: 90 gives 10 pages and 112
                // gives 13, the last page partly empty. This does not loop, because capacity() for
                // these two never calls pages().
                case ALBUM, PORTFOLIO -> BinderLayout.pagesFor(capacity());
            };
        }

        /** Sleeves. Small/large follow pages; album/portfolio are their fixed 90/112. */
        public int capacity() {
            return switch (this) {
                // With 5 configured pages, for example, this gives 45 sleeves.
                case SMALL, LARGE -> pages() * 9;
                case ALBUM -> ALBUM_CARDS;
                case PORTFOLIO -> PORTFOLIO_CARDS;
            };
        }

        /** Only small and large are sold. */
        public boolean sold() {
            return this == SMALL || this == LARGE;
        }

        public long priceCents() {
            // Album and portfolio are not sold, so they have no price.
            double price = switch (this) {
                case SMALL -> Config.BINDER_PRICE_SMALL.get();
                case LARGE -> Config.BINDER_PRICE_LARGE.get();
                case ALBUM, PORTFOLIO -> 0.0D;
            };
            // Rounding rather than truncating keeps a price like 12.34 at 1234 cents even when the
            // double product lands just below it.
            return Math.round(price * 100.0D);
        }

        public Item item() {
            return switch (this) {
                case SMALL -> ModItems.BINDER.get();
                case LARGE -> ModItems.BINDER_LARGE.get();
                case ALBUM -> ModItems.BINDER_ALBUM.get();
                case PORTFOLIO -> ModItems.BINDER_PORTFOLIO.get();
            };
        }

        public Component label() {
            return Component.translatable("tcgpacks.binder.size."
                    + name().toLowerCase(Locale.ROOT));
        }
    }

    private final Size size;

    public BinderItem(Size size, Properties properties) {
        super(properties);
        this.size = size;
    }

    public Size size() {
        return size;
    }

    /**
     * The {@code Player.getInventory()} slot a hand's item sits in, for
     * {@code BinderMenu}. The off hand is the fixed container slot 40.
     */
    public static int slotOf(Player player, InteractionHand hand) {
        // The main hand is the selected hotbar slot, 0 to 8.
        return hand == InteractionHand.MAIN_HAND ? player.getInventory().selected : 40;
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        BinderData data = Binder.data(stack);
        if (data == null) {
            // Unconfigured: the first use opens the setup screen on the client.
            if (level.isClientSide && FMLEnvironment.dist.isClient()) {
                BinderClientHooks.openSetup(hand, size);
            }
            // Success on both sides consumes the use, even on the server, where nothing else
            // happens for an unconfigured binder.
            return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
        }
        // Menus are opened by the server only. The client receives it through the menu packet.
        if (player instanceof ServerPlayer sp) {
            open(sp, slotOf(player, hand));
        }
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        // Shift-right-click on a Card Box fills the binder from the box; otherwise pass so
        // the normal interaction runs.
        Player player = context.getPlayer();
        Level level = context.getLevel();
        if (player != null && player.isSecondaryUseActive()
                && level.getBlockEntity(context.getClickedPos())
                instanceof CardBoxBlockEntity box) {
            // The fill runs on the server only. The client still returns success, so it swings and
            // does not fall through to another interaction.
            if (!level.isClientSide) {
                fillFromBox(player, context.getItemInHand(), box);
            }
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        return InteractionResult.PASS;
    }

    /**
     * Files fitting cards from {@code box} into {@code binder}. Only ordered binders can be
     * filled, and the player must be allowed to manage the box. Reports the result on the
     * action bar, celebrates if this completed the binder, and returns the number moved.
     */
    public static int fillFromBox(Player player, ItemStack binder, CardBoxBlockEntity box) {
        BinderData data = Binder.data(binder);
        if (data == null || !data.modeEnum().ordered()) {
            player.displayClientMessage(Component.translatable("tcgpacks.binder.fill.not_ordered"), true);
            return 0;
        }
        if (!box.mayManage(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.card_box.not_owner"), true);
            return 0;
        }
        // Completion is sampled before the fill so that only a transition to complete celebrates,
        // not refilling an already complete binder.
        boolean wasComplete = Binder.complete(data);
        int moved = Binder.fillFrom(binder, box, player.level());
        BinderData after = Binder.data(binder);
        if (moved == 0) {
            player.displayClientMessage(Component.translatable("tcgpacks.binder.fill.none",
                    Binder.filled(after), Binder.total(after)), true);
            return 0;
        }
        player.displayClientMessage(Component.translatable(
                moved == 1 ? "tcgpacks.binder.fill.done_one" : "tcgpacks.binder.fill.done",
                moved, Binder.filled(after), Binder.total(after)), true);
        // A soft page-turn at the box says the binder took the cards.
        player.level().playSound(null, box.getBlockPos(), SoundEvents.BOOK_PAGE_TURN,
                SoundSource.BLOCKS, 0.8F, 1.0F);
        if (!wasComplete && Binder.complete(after)) {
            BinderMenu.celebrate(player, after);
        }
        // Marks the inventory dirty so the changed binder stack is synced.
        player.getInventory().setChanged();
        return moved;
    }

    /** Opens the binder menu for a configured binder in {@code slot}. */
    static void open(ServerPlayer player, int slot) {
        ItemStack stack = player.getInventory().getItem(slot);
        // The slot is re-read here, so whatever now sits in it is checked again.
        if (!(stack.getItem() instanceof BinderItem) || Binder.data(stack) == null) {
            return; // unconfigured binders are set up on the client screen
        }
        // The slot written here is what the client-side BinderMenu constructor reads back, so both
        // sides point at the same inventory slot.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new BinderMenu(id, inv, slot), stack.getHoverName()),
                (RegistryFriendlyByteBuf buf) -> buf.writeVarInt(slot));
    }

    /**
     * Right-clicking a binder page onto a binder adds the page and reports why when it
     * can't.
     */
    @Override
    public boolean overrideOtherStackedOnMe(ItemStack stack, ItemStack other, Slot slot,
                                            ClickAction action,
                                            Player player, SlotAccess access) {
        // Returning false for anything but a right-click with a page hands the click back to
        // normal slot handling.
        if (action != ClickAction.SECONDARY) return false;
        if (!(other.getItem() instanceof BinderPageItem)) return false;
        if (!slot.allowModification(player)) return false;
        // Every outcome other than ADDED, FULL and SET_UP is reported as album-only.
        switch (BinderPageItem.insert(stack, other)) {
            case ADDED -> {
                slot.setChanged();
                player.playSound(SoundEvents.BOOK_PAGE_TURN, 0.8F, 1.0F);
            }
            case FULL -> player.displayClientMessage(Component.translatable("tcgpacks.binder_page.full",
                    BinderPageItem.MAX_PAGES), true);
            case SET_UP -> player.displayClientMessage(
                    Component.translatable("tcgpacks.binder_page.set_up"), true);
            default -> player.displayClientMessage(
                    Component.translatable("tcgpacks.binder_page.album_only"), true);
        }
        // True consumes the click even when the page was refused, so the page and binder are not
        // swapped by the default slot logic.
        return true;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context,
                                List<Component> tooltip, TooltipFlag flag) {
        BinderData data = Binder.data(stack);
        if (size == Size.ALBUM && BinderPageItem.extra(stack) > 0) {
            tooltip.add(Component.translatable("tcgpacks.binder.tooltip.album_pages",
                    BinderPageItem.BASE_PAGES + BinderPageItem.extra(stack),
                    BinderPageItem.MAX_PAGES, BinderPageItem.capacity(stack))
                    .withStyle(ChatFormatting.GRAY));
        }
        if (data == null) {
            tooltip.add((size.sold()
                    ? Component.translatable("tcgpacks.binder.tooltip.pages", size.pages())
                    : Component.translatable("tcgpacks.binder.tooltip.capacity",
                            size.pages(), size.capacity()))
                    .withStyle(ChatFormatting.GRAY));
            tooltip.add(Component.translatable("tcgpacks.binder.tooltip.choose")
                    .withStyle(ChatFormatting.DARK_GRAY));
            return;
        }
        BinderMode mode = data.modeEnum();
        CardSet set = CardSets.get(data.set());
        // An unknown set id falls back to the mode label alone.
        Component head = set == null ? mode.label()
                : Component.translatable("tcgpacks.binder.tooltip.mode_set",
                        mode.label(), set.displayName());
        tooltip.add(head.copy().withStyle(ChatFormatting.AQUA));
        tooltip.add(Component.translatable("tcgpacks.binder.tooltip.progress",
                Binder.filled(data), Binder.total(data))
                .withStyle(Binder.complete(data)
                        ? ChatFormatting.GOLD : ChatFormatting.GRAY));
        Level level = context.level();
        // The tooltip context can have no level, and the value lookup needs one, so the value line
        // is skipped then.
        if (level != null) {
            tooltip.add(Component.translatable("tcgpacks.binder.tooltip.value",
                    MoneyAPI.format(Binder.value(level, data)))
                    .withStyle(ChatFormatting.YELLOW));
        }
        tooltip.add(Component.translatable("tcgpacks.binder.tooltip.open")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
