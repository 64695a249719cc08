package com.obnerel.tcgpacks.shop;

import com.obnerel.money.api.MoneyAPI;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

/** Checkout: account balance first, then carried cash for the shortfall. */
public final class ShopPayment {

    public record Paid(long account, long cash) {}

    private ShopPayment() {}

    public static long available(ServerPlayer p) {
        return Math.max(0, MoneyAPI.balance(p)) + MoneyAPI.cashCarried(p);
    }

    /** Takes the shortfall in carried cash, then charges the account; the cash is given back if that charge fails.
        Returns null when the payment can't be made. */
    public static Paid take(ServerPlayer p, long cents) {
        if (cents <= 0) return null;
        // A negative balance counts as zero, so debt never raises the cash needed. For example, a
        // balance of 300 and a price of 500 takes 200 in cash, then charges 300.
        long account = Math.max(0, MoneyAPI.balance(p));
        if (account >= cents) return MoneyAPI.charge(p, cents).success() ? new Paid(cents, 0) : null;

        long cash = cents - account;
        if (MoneyAPI.cashCarried(p) < cash || !MoneyAPI.payCash(p, cash)) return null;
        // Cash leaves first, so a failed account charge returns the same amount as cash items.
        // Whatever doesn't fit in the inventory is dropped at the player.
        if (account > 0 && !MoneyAPI.charge(p, account).success()) {
            for (ItemStack refund : MoneyAPI.cash(cash))
                if (!p.getInventory().add(refund))
                    p.drop(refund, false);
            return null;
        }
        return new Paid(account, cash);
    }
}
