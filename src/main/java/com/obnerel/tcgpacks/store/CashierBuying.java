package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;

/** Buying from sellers at the cashier — policy and transaction. The owner sets the percentage
 *  of market they will pay and two ceilings — per offer and per in-game day. A seller standing
 *  at the cashier waiting to be helped is offered that price, once; refusal walks them away. */
public final class CashierBuying {
    public static final long DEFAULT_MAX_LOT = 50_000L;
    public static final long DEFAULT_MAX_DAY = 200_000L;
    public static final long MAX_MONEY = 1_000_000_000L;
    /** The percentage steps in units of five. */
    public static final int PERCENT_STEP = 5;
    public static final int MAX_PERCENT = 100;
    /** How close the owner must be to the register to be told about a buy-back. */
    static final double TELL_RANGE = 32d;

    public enum Outcome {
        BOUGHT, DECLINED, OFF, INVALID, ANTIQUE, HAGGLING, NO_VALUE, OVER_LOT, OVER_DAY, NO_MONEY, FULL;

        /** True when the owner ought to be told why — everything but the customer's own moves. */
        public boolean forOwner() {
            return this != BOUGHT && this != DECLINED && this != INVALID;
        }
    }

    private CashierBuying() {}

    /** The percentage the owner can set, snapped to the step. Zero is allowed — it is
     *  how buying is switched off. */
    public static int clampPercent(int percent) {
        // Clamps first, then snaps down. For example, 47 becomes 45, 130 becomes 100, and -5
        // becomes 0.
        int p = Math.max(0, Math.min(MAX_PERCENT, percent));
        return p - (p % PERCENT_STEP);
    }

    /** A ceiling in cents: never negative, never past {@link #MAX_MONEY}. */
    public static long clampMoney(long cents) {
        // For example, -10 becomes 0, and 2,000,000,000 becomes 1,000,000,000.
        return Math.max(0, Math.min(MAX_MONEY, cents));
    }

    /** What the whole lot is worth — the sum of each stack's daily price times its count.
     *  A stack with a negative worth goes in for nothing. */
    public static long marketValue(ServerLevel level, List<ItemStack> goods) {
        LocalDate day = Market.today(level);
        long total = 0L;
        for (ItemStack good : goods) {
            // Each stack counts its per-item worth times its stack size.
            total += Math.max(0L, SellerOffer.worth(day, good)) * good.getCount();
        }
        return total;
    }

    /** The cash on the table for [market] cents at [percent] of it. Rounded, floored at one
     *  cent. */
    public static long offer(long market, int percent) {
        // For example, 1,234 cents at 45 gives 555.3, which rounds to 555. One cent at 5 gives
        // 0.05, which rounds to 0 and is raised to 1.
        return Math.max(1L, Math.round(market * (percent / 100d)));
    }

    /** Antique, cigar box and collectible lots are not bought at the cashier. */
    static boolean antique(SellerOffer.Type type) {
        return type == SellerOffer.Type.ANTIQUE || type == SellerOffer.Type.CIGAR_BOX
                || type == SellerOffer.Type.COLLECTIBLE;
    }

    /** Resets the register's daily spend and count when the in-game day has turned. */
    static void rollDay(RegisterBlockEntity register, long today) {
        // Compares for inequality, not order, so any change of day resets the counters.
        if (register.buyDay != today) {
            register.buyDay = today;
            register.buySpent = 0L;
            register.buyCount = 0;
            register.setChanged();
        }
    }

    /** Everything about whether this cashier will buy this seller's lot; only [BOUGHT] carries
     *  an offer, reported through [out]. Sellers not waiting at this shop are
     *  {@link Outcome#INVALID}. */
    static Outcome check(ServerLevel level, RegisterBlockEntity register, ShopSignBlockEntity sign,
            @Nullable CitizenEntity c, long[] out) {
        // The checks run in a fixed order and the first failure wins. This order decides which
        // reason the owner is told.
        if (c == null || !c.isAlive() || !Customer.is(c) || !Seller.is(c)
                || !"wait_owner".equals(Customer.state(c)) || !sign.getBlockPos().equals(Customer.shop(c))) {
            return Outcome.INVALID;
        }
        List<ItemStack> goods = Seller.offer(level, c);
        if (goods.isEmpty()) {
            return Outcome.INVALID;
        }
        if (register.buyPercent <= 0) {
            return Outcome.OFF;
        }
        if (antique(Seller.type(c))) {
            return Outcome.ANTIQUE;
        }
        if (Seller.lastBid(c) > 0L) {
            return Outcome.HAGGLING;
        }
        long market = marketValue(level, goods);
        if (market <= 0L) {
            return Outcome.NO_VALUE;
        }
        long bid = offer(market, register.buyPercent);
        // Compared against the rounded bid, not against the market value.
        if (bid > register.buyMaxLot) {
            return Outcome.OVER_LOT;
        }
        long today = Cashier.today(level);
        // The lot is refused if today's spend plus this bid would pass the daily ceiling. Reaching
        // the ceiling exactly is still allowed.
        if (register.buySpentOn(today) + bid > register.buyMaxDay) {
            return Outcome.OVER_DAY;
        }
        AccountId account = sign.account();
        if (account == null || MoneyAPI.balance(level.getServer(), account) < bid) {
            return Outcome.NO_MONEY;
        }
        if (!fits(register, goods)) {
            return Outcome.FULL;
        }
        // Written only on BOUGHT. For every other outcome the slot keeps whatever the caller put
        // in it.
        out[0] = bid;
        return Outcome.BOUGHT;
    }

    /** Runs one buy-back, however it ends: offer chat, the seller's answer at the cashier's
     *  price, then — on DEAL — the withdrawal, the goods into the register bin, the counters,
     *  and the seller's farewell. */
    public static Outcome tryBuy(ServerLevel level, RegisterBlockEntity register, ShopSignBlockEntity sign,
            @Nullable CitizenEntity clerk, @Nullable CitizenEntity c) {
        // The day is rolled before the check, so the daily ceiling is tested against a spend that
        // has been reset for the new day.
        rollDay(register, Cashier.today(level));
        long[] out = new long[] {0L};
        Outcome ready = check(level, register, sign, c, out);
        if (ready != Outcome.BOUGHT) {
            return ready;
        }
        long bid = out[0];
        Haggle.Reply reply = Haggle.offer(Seller.terms(c), Seller.asking(c), bid);
        if (clerk != null) {
            Seller.say(level, clerk, "cashier_offer", bid, true);
        }
        Customer.keepWaiting(level, c);
        if (reply.outcome() != Haggle.Outcome.DEAL) {
            Seller.say(level, c, "seller_cashier_declined", Seller.asking(c), true);
            Customer.leave(level, c, null);
            tell(level, sign, register, Component.translatable("tcgpacks.store.cashier.declined",
                    name(clerk), c.getDisplayName().getString(), MoneyAPI.format(bid))
                    .withStyle(ChatFormatting.GRAY));
            return Outcome.DECLINED;
        }
        // The seller's answer can settle at a price other than the bid, so the balance is checked
        // again against that price before withdrawing.
        long price = reply.price();
        AccountId account = sign.account();
        if (account == null || MoneyAPI.balance(level.getServer(), account) < price
                || !MoneyAPI.withdraw(level.getServer(), account, price).success()) {
            return Outcome.NO_MONEY;
        }
        SellerOffer.Type type = Seller.type(c);
        List<ItemStack> goods = Seller.handOver(level, c, price);
        // The reported market value comes from the goods actually handed over, not the ones that
        // were offered.
        long market = marketValue(level, goods);
        SellerSummary summary = SellerSummary.of(type, goods, Market.today(level));
        for (ItemStack rest : insert(register, goods)) {
            BlockPos at = register.getBlockPos(); // whatever does not fit the bin drops on top
            // Dropped at the centre of the block's top face.
            Containers.dropItemStack(level, at.getX() + 0.5, at.getY() + 1.0, at.getZ() + 0.5, rest);
        }
        register.buySpent += price;
        register.buyCount++;
        register.setChanged();
        sign.sale();
        CitizenAPI.changeMood(c, 5);
        level.playSound(null, register.getBlockPos(), SoundEvents.NOTE_BLOCK_BELL.value(),
                SoundSource.BLOCKS, 0.8f, 1.4f);
        Seller.say(level, c, "seller_deal", price, true);
        Customer.leave(level, c, null);
        tell(level, sign, register, Component.translatable("tcgpacks.store.cashier.bought",
                name(clerk), c.getDisplayName().getString(), Long.valueOf(summary.count()),
                MoneyAPI.format(price), MoneyAPI.format(market))
                .withStyle(ChatFormatting.GREEN));
        return Outcome.BOUGHT;
    }

    private static String name(@Nullable CitizenEntity clerk) {
        return clerk == null ? "?" : clerk.getDisplayName().getString();
    }

    /** Sends the line to the sign's owner, only if online in this level and within range of
     *  the register. */
    private static void tell(ServerLevel level, ShopSignBlockEntity sign, RegisterBlockEntity register,
            Component line) {
        ServerPlayer owner = sign.owner() == null ? null
                : level.getServer().getPlayerList().getPlayer(sign.owner()); // null when offline
        // Sent only when the owner is in this same level and within TELL_RANGE blocks of the
        // register.
        if (owner != null && owner.level() == level
                && owner.blockPosition().closerThan(register.getBlockPos(), TELL_RANGE)) {
            owner.sendSystemMessage(line);
        }
    }

    // ----- item arithmetic -----

    static boolean fits(RegisterBlockEntity register, List<ItemStack> goods) {
        // Runs on copies of the bin, so the check never changes it. One slot list serves every
        // stack, so earlier goods use up room the later ones would need.
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 0; i < register.bin.getContainerSize(); i++) {
            slots.add(register.bin.getItem(i).copy());
        }
        for (ItemStack g : goods) {
            if (!place(slots, g.copy()).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    static List<ItemStack> insert(RegisterBlockEntity register, List<ItemStack> goods) {
        List<ItemStack> slots = new ArrayList<>();
        for (int i = 0; i < register.bin.getContainerSize(); i++) {
            slots.add(register.bin.getItem(i).copy());
        }
        List<ItemStack> rest = new ArrayList<>();
        for (ItemStack g : goods) {
            ItemStack left = place(slots, g.copy());
            if (!left.isEmpty()) {
                rest.add(left);
            }
        }
        // Every slot is written back, not just the ones that changed, so the bin ends up matching
        // the simulated list.
        for (int i = 0; i < slots.size(); i++) {
            register.bin.setItem(i, slots.get(i));
        }
        register.bin.setChanged();
        return rest;
    }

    /**
     * Two passes: first tops up matching partial stacks, then fills empty slots, so goods merge
     * before taking new room. Whatever could not be placed is returned, and an empty stack means
     * it all fit. Changes the slot list in place.
     */
    private static ItemStack place(List<ItemStack> slots, ItemStack stack) {
        for (int i = 0; i < slots.size() && !stack.isEmpty(); i++) {
            ItemStack s = slots.get(i);
            if (!s.isEmpty() && ItemStack.isSameItemSameComponents(s, stack)
                    && s.getCount() < s.getMaxStackSize()) {
                int move = Math.min(stack.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(move);
                stack.shrink(move);
            }
        }
        for (int i = 0; i < slots.size() && !stack.isEmpty(); i++) {
            if (slots.get(i).isEmpty()) {
                int move = Math.min(stack.getCount(), stack.getMaxStackSize());
                slots.set(i, stack.split(move));
            }
        }
        return stack;
    }
}
