package com.obnerel.tcgpacks.automat;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.registry.ModBlockEntities;
import com.obnerel.tcgpacks.shop.DistributorStock;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.Restock;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The Booster Buyer.
 *
 * <p>Once a booster is {@link #choose(Product) chosen} and the buyer is enabled, it buys that booster
 * at the wholesale price once every {@link #pace} interval, as long as the distributor has stock and
 * the account's balance stays above the {@link #reserve}. When a round can't buy, the status tells why.</p>
 *
 * <p>The {@link #reserve} is a floor: the buyer never spends the balance below it. At most
 * {@link #amount} packs are bought per round. The packs go into the buyer's own pool, from which they
 * can be taken out by hand or by a hopper below; while the pool is full, the buyer buys nothing.</p>
 */
public class BoosterBuyerBlockEntity extends MachineBlockEntity {

    /**
     * Size of the pack pool. It also sets MAX_AMOUNT, the hopper slot list ALL and the menu's 3x9
     * slot grid.
     */
    public static final int SIZE = 27; // the 3x9 pack pool

    // Seconds per buy round.
    public static final int[] SECONDS = {5, 10, 30, 60, 300};
    /**
     * Index into SECONDS, not seconds: 1 means 10 s, or 200 ticks per round.
     */
    static final int DEFAULT_PACE = 1; // 10s

    // Maximum number of packs that may be bought in a single round.
    public static final int MAX_AMOUNT = SIZE;

    // reserve cannot exceed 1 billion dollars
    public static final long MAX_RESERVE_DOLLARS = 1_000_000_000L;

    /**
     * The client receives status as its ordinal through data slot 5, so reordering the constants
     * changes what the menu shows.
     */
    public enum Status { OFF, NOTHING_CHOSEN, BOUGHT, NOT_SOLD, SOLD_OUT, NO_MONEY, FULL, WAITING }

    /**
     * Every pool slot, exposed only to the face below.
     */
    private static final int[] ALL = IntStream.range(0, SIZE).toArray();

    private boolean enabled;
    private String setId = "";
    private Variant variant = Variant.UNLIMITED;
    private int amount = 1;
    private int pace = DEFAULT_PACE;
    /**
     * Kept in cents, but sent to the client in whole dollars, so 150 cents shows as 1 dollar.
     */
    private long reserve;  // cents

    // Lifetime tally, shown in the GUI.
    private long bought;
    private long spent;     // cents

    /**
     * Ticks since the last round. setEnabled and nextPace reset it to 0.
     */
    private int timer;
    private Status status = Status.OFF;

    /**
     * Data slots carry ints. Each long is split into four parts, and the menu rebuilds it with
     * MachineBlockEntity.join.
     */
    final ContainerData data = new ContainerData() {
        @Override public int get(int index) {
            return switch (index) {
                case 0 -> enabled ? 1 : 0;
                // Shifted by one. The menu undoes it with CardSets.idAt(value - 1).
                case 1 -> CardSets.index(setId) + 1;
                case 2 -> variant.ordinal();
                case 3 -> amount;
                case 4 -> pace;
                case 5 -> status.ordinal();
                default -> {
                    // Indices 6..21 map to (group, part). For example, index 13 gives 7 / 4 =
                    // group 1 (bought) and 7 % 4 = part 3.
                    int index2 = index - 6, group = index2 / 4, part = index2 % 4;
                    long v = switch (group) {
                        case 0 -> reserve / 100; // whole dollars
                        case 1 -> bought;
                        case 2 -> currentPrice() + 1; // +1 so "no price" (-1) travels as 0
                        default -> balance();
                    };
                    yield part(v, part);
                }
            };
        }
        @Override public void set(int index, int value) { /* read-only */ }
        // Must match the SimpleContainerData(22) in the menu's client constructor.
        @Override public int getCount() { return 22; } // 6 settings + 4 groups of 4 parts
    };

    public BoosterBuyerBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.BOOSTER_BUYER.get(), pos, state, SIZE);
    }

    // ---- what it can buy -------------------------------------------------------------------

    /** Every booster the shops sell today, in card-set order. */
    public static List<Product> buyable(Level level) { return buyable(Market.today(level)); }

    /**
     * Lists only sets that are in shops, have boosters and have a positive price that day. Sorting
     * by set index keeps the cycling order stable.
     */
    public static List<Product> buyable(LocalDate day) {
        List<Product> out = new ArrayList<>();
        for (CardSet set : CardSets.all()) {
            if (!set.inShops() || !set.hasBoosters()) continue;
            for (Variant v : set.variants())
                if (ShopTrade.boosterPrice(day, set, v, false) > 0) out.add(new Product(set.id(), v));
        }
        out.sort(Comparator.comparingInt(p -> CardSets.index(p.setId())));
        return out;
    }

    /** The chosen booster, or {@code null} while nothing is chosen. */
    @Nullable
    public Product product() {
        // A saved set id that CardSets no longer knows reads as nothing chosen, so rounds return
        // NOTHING_CHOSEN.
        return setId.isEmpty() || CardSets.get(setId) == null ? null : new Product(setId, variant);
    }

    /** The current wholesale quote, or {@code -1} while there is no level or nothing is chosen. */
    long currentPrice() {
        if (level == null) return -1;
        Product p = product();
        return p == null ? -1 : Restock.wholesale(level, p, false);
    }

    /** The balance of the machine's account, or 0 while it has no account. */
    private long balance() {
        AccountId account = account();
        return account == null || level == null || level.getServer() == null ? 0
                : MoneyAPI.balance(level.getServer(), account);
    }

    public Status status() { return status; }
    public long bought() { return bought; }
    public long spent() { return spent; } // cents

    // ---- configuration (the menu's buttons land here) --------------------------------------

    public void choose(Product p) { this.setId = p.setId(); this.variant = p.variant(); setChanged(); }

    /** Steps through the buyable boosters, wrapping around. */
    void cycle(int step) {
        if (level == null) return;
        List<Product> list = buyable(level);
        if (list.isEmpty()) return;

        Product now = product();
        int at = now == null ? -1 : list.indexOf(now);
        // If the current pick is not in the list, Next starts at the first entry and Prev at the
        // last. floorMod wraps, so at 0 with step -1 and size 5 it gives 4.
        int next = at < 0 ? (step > 0 ? 0 : list.size() - 1) : Math.floorMod(at + step, list.size());
        choose(list.get(next));
    }

    /**
     * Resetting the timer puts the first round one full interval after switching on.
     */
    public void setEnabled(boolean on) { enabled = on; timer = 0; status = on ? Status.WAITING : Status.OFF; setChanged(); }
    void toggle() { setEnabled(!enabled); }

    /**
     * Clamped to 1..MAX_AMOUNT (27).
     */
    public void setAmount(int n) { amount = Math.max(1, Math.min(MAX_AMOUNT, n)); setChanged(); }

    int amount() { return amount; }

    /** The menu's cycle button. */
    void nextPace() { pace = (pace + 1) % SECONDS.length; timer = 0; setChanged(); }

    /** Sets the floor that the buyer never spends below (cents, clamped to a sane range). */
    public void setReserve(long cents) { reserve = Math.max(0, Math.min(MAX_RESERVE_DOLLARS * 100L, cents)); setChanged(); }

    public long reserve() { return reserve; }

    // ---- the buy loop ----------------------------------------------------------------------

    int ticksPerRound() { return SECONDS[Math.max(0, Math.min(SECONDS.length - 1, pace))] * 20; }

    /**
     * While disabled, status is forced to OFF every tick and the timer does not advance.
     */
    @Override void serverTick() {
        if (!enabled) { status = Status.OFF; return; }
        // A round runs every interval whether or not the previous one bought anything. At 20
        // ticks/s, pace 0 means 100 ticks.
        if (++timer < ticksPerRound()) return;
        timer = 0;
        status = buyRound();
    }

    /**
     * One round: quote → check room → check stock → check money → pay and take the stock →
     * drop the packs in the pool (whatever won't fit is refunded) → account the spending.
     */
    public Status buyRound() {
        // Covers a client level or no level: nothing is bought there.
        if (!(level instanceof ServerLevel server)) return Status.OFF;

        Product p = product();
        if (p == null) return Status.NOTHING_CHOSEN;
        long price = Restock.wholesale(server, p, false);
        if (price <= 0) return Status.NOT_SOLD;

        // Counts only empty slots, so n never exceeds the number of empty slots.
        int room = room();
        if (room <= 0) return Status.FULL;

        Map<String, Long> per = DistributorStock.perPiece(p);
        int left = DistributorStock.pieces(server, per);
        if (left <= 0) return Status.SOLD_OUT;

        AccountId account = account();
        long balance = account == null ? 0 : MoneyAPI.balance(server.getServer(), account);
        // n = min(amount, room, stock, what is affordable above the reserve). For example, balance
        // 5000, reserve 2000 and price 700 give 3000 / 700 = 4. max(0, …) keeps a balance below
        // the reserve from going negative.
        int n = (int) Math.min(Math.min(amount, room), Math.min(left, Math.max(0, (balance - reserve) / price)));
        // The whole n × price is withdrawn in one call before any stock is taken. A failed
        // withdrawal buys nothing.
        if (n <= 0 || account == null || !MoneyAPI.withdraw(server.getServer(), account, (long) n * price).success())
            return Status.NO_MONEY;
        // If the distributor can't supply n after payment, the full amount is refunded.
        if (!DistributorStock.take(server, per, n)) { MoneyAPI.refund(server.getServer(), account, (long) n * price); return Status.SOLD_OUT; }

        NonNullList<ItemStack> items = getItems();
        int in = 0;
        // fill returns what didn't fit. Only a fully placed pack counts.
        for (int i = 0; i < n; i++)
            if (fill(items, 0, SIZE, Restock.make(p, server.getRandom())).isEmpty()) in++;
        // Packs that did not fit are not kept, and only their price is refunded.
        if (in < n) MoneyAPI.refund(server.getServer(), account, (long) (n - in) * price); // pool filled mid-round

        // Tallies count only the packs that reached the pool.
        bought += in;
        // int times long, so the product is computed as a long.
        spent += in * price;
        setChanged();
        server.playSound(null, worldPosition, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.4f, 0.8f);
        return Status.BOUGHT;
    }

    /** Free pool slots. */
    private int room() {
        int free = 0;
        for (ItemStack s : getItems()) if (s.isEmpty()) free++;
        return free;
    }

    // ---- hoppers ---------------------------------------------------------------------------

    private static final int[] NONE = new int[0];

    /**
     * Only a hopper below sees any slots. Every other face gets an empty array.
     */
    @Override public int[] getSlotsForFace(Direction side) { return side == Direction.DOWN ? ALL : NONE; }

    /**
     * Nothing can be inserted through any face. The pool is filled only by buyRound.
     */
    @Override public boolean canPlaceItemThroughFace(int slot, ItemStack stack, @Nullable Direction side) { return false; }

    @Override public boolean canTakeItemThroughFace(int slot, ItemStack stack, Direction side) { return side == Direction.DOWN; }

    @Override public boolean canPlaceItem(int slot, ItemStack stack) { return false; }

    @Override protected Component getDefaultName() { return Component.translatable("block.tcgpacks.booster_buyer"); }

    @Override
    protected AbstractContainerMenu createMenu(int id, Inventory inventory) {
        return new BoosterBuyerMenu(id, inventory, this, data);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The superclass loads the pool items.
        super.loadAdditional(tag, registries); // the pool
        enabled = tag.getBoolean("Enabled");
        setId = tag.getString("Set");
        // An unknown print id falls back to UNLIMITED.
        variant = Variant.orUnlimited(tag.getString("Print"));
        // Same clamps as the setters, so an edited or missing tag still yields a valid value
        // (defaults 1 and DEFAULT_PACE).
        amount = tag.contains("Amount") ? Math.max(1, Math.min(MAX_AMOUNT, tag.getInt("Amount"))) : 1;
        pace = tag.contains("Pace") ? Math.max(0, Math.min(SECONDS.length - 1, tag.getInt("Pace"))) : DEFAULT_PACE;
        // On load only the lower bound is applied. The MAX_RESERVE_DOLLARS cap is enforced by
        // setReserve alone.
        reserve = Math.max(0, tag.getLong("Reserve"));
        bought = tag.getLong("Bought");
        spent = tag.getLong("Spent");
        // Status and timer are not saved. After loading, the first round waits a full interval.
        status = enabled ? Status.WAITING : Status.OFF;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putBoolean("Enabled", enabled);
        tag.putString("Set", setId);
        // The variant is stored under "Print" by its id, not its ordinal.
        tag.putString("Print", variant.id());
        tag.putInt("Amount", amount);
        tag.putInt("Pace", pace);
        tag.putLong("Reserve", reserve);
        tag.putLong("Bought", bought);
        tag.putLong("Spent", spent);
    }
}
