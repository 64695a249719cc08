package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.retail.RetailAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

/**
 * Ringing up a customer at the register: her bill is credited to the shop's account and the sale is
 * closed, either by a player at the register or by a hired cashier.
 */
public final class Checkout {

    /** What is owed: the cart and what it comes to. */
    public record Bill(List<Customer.CartItem> items, long total) {
    }

    private Checkout() {
    }

    public static Bill bill(ServerLevel level, CitizenEntity customer) {
        List<Customer.CartItem> items = Customer.cart(level, customer);
        long total = 0;
        // The total is the sum of price times count. For example, 3 packs at 250 and 1 at 400 come
        // to 1150.
        for (Customer.CartItem item : items) total += item.price() * item.stack().getCount();
        return new Bill(items, total);
    }

    /**
     * A player at the register rings up the customer: the bill is credited, the sale closed, she turns
     * away. A seller is not rung up; her offer is opened instead.
     */
    public static void serve(ServerLevel level, ServerPlayer cashier, RegisterBlockEntity register,
                             CitizenEntity customer) {
        // This check comes before any money moves, so calling early changes nothing.
        if (!Customer.readyToPay(level, customer, register)) {
            // She is not at the register yet.
            cashier.displayClientMessage(Component.translatable("tcgpacks.store.register.not_there"), true);
            return;
        }
        BlockPos shopPos = Customer.shop(customer);
        ShopSignBlockEntity sign = shopPos == null ? null : ShopSignBlockEntity.at(level, shopPos);
        if (sign == null) return; // the shop is gone

        // A seller is never billed. Her offer opens before a bill is made.
        if (Seller.is(customer)) {
            Seller.open(level, cashier, customer);
            return;
        }

        Bill bill = bill(level, customer);
        // An empty cart closes the visit without a sale, sound or message.
        if (bill.items().isEmpty()) {
            Customer.paid(level, customer, cashier);
            return;
        }
        take(level, cashier, sign, bill);
        finish(level, cashier, register, customer, sign, bill);
    }

    /**
     * Credits the bill to the shop's account — or, when the sign has no account, to the player at the
     * register.
     */
    static void take(ServerLevel level, ServerPlayer cashier, ShopSignBlockEntity sign, Bill bill) {
        AccountId account = sign.account();
        // With no shop account, the money goes to the player who rang up the sale.
        if (account == null) account = MoneyAPI.accountOf(cashier);
        credit(level, account, bill);
    }

    /** The bill into the account: what retail reports back is refunded, the rest deposited. */
    static void credit(ServerLevel level, AccountId account, Bill bill) {
        long refund = 0;
        for (Customer.CartItem item : bill.items()) {
            // Each line reports how much of its amount counts as a refund. The reports are summed
            // over the cart.
            refund += RetailAPI.sold(level.getServer(), account, item.stack(), item.price() * item.stack().getCount());
        }
        // The refund is capped at the total and only the rest is deposited, so the account always
        // gains exactly the total. For example, with a total of 1000, a reported 300 gives a
        // refund of 300 and a deposit of 700. A reported 1200 gives a refund of 1000 and no
        // deposit.
        refund = Math.min(refund, bill.total());
        if (refund > 0) MoneyAPI.refund(level.getServer(), account, refund);
        if (bill.total() > refund) MoneyAPI.deposit(level.getServer(), account, bill.total() - refund);
    }

    /** The confirmation message and the closing of the sale. */
    static void finish(ServerLevel level, ServerPlayer cashier, RegisterBlockEntity register, CitizenEntity customer,
                       ShopSignBlockEntity sign, Bill bill) {
        int packs = 0;
        for (Customer.CartItem item : bill.items()) packs += item.stack().getCount();
        // If the owner name is empty, the player's own name is shown instead.
        String owner = sign.ownerName().isEmpty() ? cashier.getGameProfile().getName() : sign.ownerName();
        boolean rich = Customer.kind(customer) == Shopper.Kind.RICH;
        cashier.sendSystemMessage(Component.translatable(rich ? "tcgpacks.store.register.paid_rich"
                        : "tcgpacks.store.register.paid",
                        customer.getDisplayName().getString(), packs, MoneyAPI.format(bill.total()), owner)
                .withStyle(rich ? ChatFormatting.GOLD : ChatFormatting.GREEN));
        level.playSound(null, register.getBlockPos(), SoundEvents.NOTE_BLOCK_BELL.value(),
                SoundSource.BLOCKS, 0.8f, 1.8f);
        Patron.paid(level, customer, sign, bill.total());
        sign.sale();
        Customer.paid(level, customer, cashier);
    }

    /**
     * The hired cashier rings this customer up by himself. Returns true when he did.
     */
    static boolean serveByCashier(ServerLevel level, CitizenEntity clerk, RegisterBlockEntity register,
                                  CitizenEntity customer, ShopSignBlockEntity sign) {
        // Unlike a player at the register, the cashier needs a shop account. Without one he leaves
        // her to a player.
        if (!Customer.readyToPay(level, customer, register) || Seller.is(customer) || sign.account() == null) {
            return false;
        }

        Bill bill = bill(level, customer);
        // An empty cart has a total of 0 and no lines, so nothing is credited.
        credit(level, sign.account(), bill);

        if (!bill.items().isEmpty()) {
            int packs = 0;
            for (Customer.CartItem item : bill.items()) packs += item.stack().getCount();
            ServerPlayer owner = sign.owner() == null ? null : level.getServer().getPlayerList().getPlayer(sign.owner());
            // The owner hears of the sale only when online, in this level and within 32 blocks of
            // the register.
            if (owner != null && owner.level() == level && owner.blockPosition().closerThan(register.getBlockPos(), 32)) {
                boolean rich = Customer.kind(customer) == Shopper.Kind.RICH;
                owner.sendSystemMessage(Component.translatable(
                        rich ? "tcgpacks.store.cashier.paid_rich" : "tcgpacks.store.cashier.paid",
                        clerk.getDisplayName().getString(), customer.getDisplayName().getString(), packs,
                        MoneyAPI.format(bill.total()))
                        .withStyle(rich ? ChatFormatting.GOLD : ChatFormatting.GREEN));
            }
            level.playSound(null, register.getBlockPos(), SoundEvents.NOTE_BLOCK_BELL.value(),
                    SoundSource.BLOCKS, 0.8f, 1.8f);
            Patron.paid(level, customer, sign, bill.total());
            sign.sale();
        }
        // Her visit is closed even when the cart was empty. No player stands at the register here.
        Customer.paid(level, customer, null);
        return true;
    }
}
