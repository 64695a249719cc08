// Stand-in for the maker's money mod com.obnerel.money.api.MoneyAPI: bank accounts in cents and cash items.
package com.obnerel.money.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Money in cents: accounts kept with the world (overworld saved data) and cash carried as
 * {@link CashItem} notes and coins. Account balances never go below zero through this API.
 */
public final class MoneyAPI {

    /** The outcome of a transfer: whether it happened and the balance after it. */
    public record Result(boolean success, long balance) {
    }

    private static final String DATA_NAME = "money_accounts";

    private MoneyAPI() {
    }

    /** Cents for whole dollars. */
    public static long dollars(long dollars) {
        return dollars * 100L;
    }

    /** "$1,234.56" style text for cents; negative amounts as "-$1.23". */
    public static String format(long cents) {
        String sign = cents < 0 ? "-" : "";
        long abs = Math.abs(cents);
        return String.format(java.util.Locale.ROOT, "%s$%,d.%02d", sign, abs / 100, abs % 100);
    }

    /** The player's own account. */
    public static AccountId accountOf(Player player) {
        return AccountId.ofPlayer(player.getUUID());
    }

    /** The balance of an account, 0 for one never used. */
    public static long balance(MinecraftServer server, AccountId account) {
        return accounts(server).get(account);
    }

    /** The balance of the player's account. */
    public static long balance(Player player) {
        return balance(player.getServer(), accountOf(player));
    }

    /** Puts money into an account. */
    public static Result deposit(MinecraftServer server, AccountId account, long cents) {
        if (cents < 0) {
            return new Result(false, balance(server, account));
        }
        return new Result(true, accounts(server).add(account, cents));
    }

    /** Takes money out of an account; fails, moving nothing, when it holds less. */
    public static Result withdraw(MinecraftServer server, AccountId account, long cents) {
        Accounts accounts = accounts(server);
        long now = accounts.get(account);
        if (cents < 0 || now < cents) {
            return new Result(false, now);
        }
        return new Result(true, accounts.add(account, -cents));
    }

    /** Gives money back to an account (a deposit that is a refund). */
    public static Result refund(MinecraftServer server, AccountId account, long cents) {
        return deposit(server, account, cents);
    }

    /** Pays the player: money into the player's account. */
    public static Result pay(Player player, long cents) {
        return deposit(player.getServer(), accountOf(player), cents);
    }

    /** Charges the player's account; fails when it holds less. */
    public static Result charge(Player player, long cents) {
        return withdraw(player.getServer(), accountOf(player), cents);
    }

    /** The cash items worth the amount, largest denominations first. */
    public static List<ItemStack> cash(long cents) {
        List<ItemStack> out = new ArrayList<>();
        long left = Math.max(0, cents);
        for (CashItem item : CashItem.all()) {
            long n = left / item.cents();
            left -= n * item.cents();
            while (n > 0) {
                int count = (int) Math.min(n, CashItem.MAX_STACK);
                out.add(new ItemStack(item, count));
                n -= count;
            }
        }
        return out;
    }

    /** What the cash in the player's inventory is worth. */
    public static long cashCarried(Player player) {
        Inventory inv = player.getInventory();
        long sum = 0;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() instanceof CashItem cash) {
                sum += cash.cents() * stack.getCount();
            }
        }
        return sum;
    }

    /** Pays the amount in carried cash, giving the change back as cash; false, taking nothing, if too little. */
    public static boolean payCash(Player player, long cents) {
        if (cents < 0 || cashCarried(player) < cents) {
            return false;
        }
        Inventory inv = player.getInventory();
        long taken = 0;
        for (int i = 0; i < inv.getContainerSize() && taken < cents; i++) {
            ItemStack stack = inv.getItem(i);
            if (stack.getItem() instanceof CashItem cash) {
                taken += cash.cents() * stack.getCount();
                inv.setItem(i, ItemStack.EMPTY);
            }
        }
        for (ItemStack change : cash(taken - cents)) {
            if (!inv.add(change)) {
                player.drop(change, false);
            }
        }
        return true;
    }

    private static Accounts accounts(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(Accounts.FACTORY, DATA_NAME);
    }

    /** The balances of all accounts, saved with the world. */
    static final class Accounts extends SavedData {

        static final Factory<Accounts> FACTORY = new Factory<>(Accounts::new, Accounts::load, null);

        private final Map<AccountId, Long> balances = new HashMap<>();

        long get(AccountId id) {
            return balances.getOrDefault(id, 0L);
        }

        long add(AccountId id, long cents) {
            long now = get(id) + cents;
            balances.put(id, now);
            setDirty();
            return now;
        }

        static Accounts load(CompoundTag tag, HolderLookup.Provider registries) {
            Accounts a = new Accounts();
            CompoundTag all = tag.getCompound("Balances");
            for (String key : all.getAllKeys()) {
                a.balances.put(AccountId.parse(key), all.getLong(key));
            }
            return a;
        }

        @Override
        public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
            CompoundTag all = new CompoundTag();
            balances.forEach((id, cents) -> all.putLong(id.toString(), cents));
            tag.put("Balances", all);
            return tag;
        }
    }
}
