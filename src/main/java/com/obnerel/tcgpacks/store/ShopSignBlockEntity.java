package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.registry.ModBlockEntities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A store is its owner, its markup, and a (cached) read of its shell/shelves/registers — see
 * {@link ShopScan}. The owner's toggle opens or closes it: opening re-scans (so registers see it)
 * and the server then rescans every {@link #rescanTicks() RESCAN_SECONDS} while it stays open.
 */
public class ShopSignBlockEntity extends BlockEntity implements Owned {
    public static final int DEFAULT_MARKUP_PERCENT = 10;
    private static final int MIN_MARKUP_PERCENT = -90;
    private static final int MAX_MARKUP_PERCENT = 1_000;

    private static final String TAG_OWNER = "Owner";
    private static final String TAG_OWNER_NAME = "OwnerName";
    private static final String TAG_ACCOUNT = "Account";
    private static final String TAG_MARKUP_PERCENT = "MarkupPercent";
    public static final String TAG_RATING = "Rating";
    public static final String TAG_RATING_HELD = "RatingHeld";
    public static final String TAG_RATING_SCORE = "RatingScore";

    /** The rescan interval, in ticks. */
    public static int rescanTicks() {
        // Ticks at 20 per second; for example 30 seconds gives 600 ticks.
        return Config.RESCAN_SECONDS.get() * 20;
    }

    /** The owner player, as a uuid. Null = unowned. */
    @Nullable
    private UUID owner;
    /** The owner's name, kept for display even when they're offline. */
    private String ownerName = "";
    /** Which account money lands in; null falls back to the owner's player account. */
    @Nullable
    private AccountId account;

    private int markupPercent = DEFAULT_MARKUP_PERCENT;

    /** Patron credit, built up per in-game day — see {@link #patronCredit}. */
    private static final String TAG_PATRON_CREDIT = "PatronCredit";
    private static final String TAG_PATRON_DAY = "PatronDay";
    private long patronCredit;
    /** The in-game day credit was last reworked; -1 = never. */
    private long patronDay = -1L;
    /** Game time until which a patron visit is in progress. */
    private long patronBusyUntil;

    private final StorePrices prices = new StorePrices();
    private final ShopReputation reputation = new ShopReputation();
    /** The store's star rating, 0-5. */
    private int ratingStars;
    /** The score the rating was graded from. */
    private int ratingScore;
    /** The result of the last {@link #updateRating}; NONE until the store is first rated. */
    private StoreRating.Result ratingResult = StoreRating.Result.NONE;

    // The clerk's state, kept on the sign.

    static final String TAG_CLERK = "Clerk";
    static final String TAG_CLERK_SETTINGS = "ClerkSettings";
    @Nullable UUID clerk;
    /** The last position the clerk was seen at; null if unknown. */
    @Nullable BlockPos clerkAt;
    /** The in-game day the clerk was last paid for. */
    long clerkPaidDay;
    /** The in-game day the tallies below count. */
    long clerkDay;
    /** Price tags the clerk has changed on {@code clerkDay} — see {@link PriceClerk}. */
    int clerkChanged;
    /** Restocks the clerk has done on {@code clerkDay}. */
    int clerkRestocked;
    /** Orders the clerk has placed. */
    int clerkOrdered;
    /** What the clerk has spent, in cents. */
    long clerkSpent;
    /** The settings the owner chose for the clerk. */
    PriceClerk.Settings clerkSettings = PriceClerk.Settings.DEFAULT;
    /** Not saved; see {@link PriceClerk}. */
    int clerkMissing;
    /** Not saved; see {@link PriceClerk}. */
    int clerkTimer;
    /** Not saved; see {@link PriceClerk}. */
    int clerkUnavailable;

    // Not saved; rebuilt from the blocks after load, since the world may have changed meanwhile.
    private ShopScan scan = ShopScan.NONE;
    private boolean scanned;
    /** Game-time of the last Shift+RMB scan; -4611686018427387904L means none yet. */
    private long lastClickScan = -(1L << 62);
    /** Scans completed since the sign loaded. */
    private int scanCount;
    private long nextScan;

    /** A scan spread over several ticks; null when none is running. */
    @Nullable
    private ShopScan.Scanner scanner;

    /** Shift+RMB re-scans whatever hasn't been read within this many ticks (1 s). */
    public static final int CLICK_SCAN_GAP = 20;

    public ShopSignBlockEntity(BlockPos pos, BlockState state) {
        super(ModBlockEntities.SHOP_SIGN.get(), pos, state);
    }

    /** This sign, if there's a loaded one at {@code pos}. */
    @Nullable
    public static ShopSignBlockEntity at(Level level, BlockPos pos) {
        // isLoaded is checked first so the lookup only touches loaded chunks.
        return level.isLoaded(pos) && level.getBlockEntity(pos) instanceof ShopSignBlockEntity sign ? sign : null;
    }

    public boolean isOpen() {
        return getBlockState().getValue(ShopSignBlock.OPEN);
    }

    /** Whether this store may take money at all — open and holding a valid scan. */
    public boolean trading() {
        return isOpen() && scan().ok();
    }

    /**
     * The store's cached scan; if it hasn't been scanned yet and this is the server, it's scanned now.
     */
    public ShopScan scan() {
        // Only the server scans lazily; on the client this returns whatever is cached,
        // ShopScan.NONE until set.
        if (!scanned && level instanceof ServerLevel server) {
            rescan(server);
        }
        return scan;
    }

    // ---- owner ---------------------------------------------------------------------------------

    @Nullable
    public UUID owner() {
        return owner;
    }

    public String ownerName() {
        return ownerName;
    }

    /** The account money lands in — the owner's player account unless one was set. */
    @Nullable
    public AccountId account() {
        // An unowned store with no account set has no account, and this returns null.
        if (account == null && owner != null) {
            // No account set: pay into the owner's player account, no live player needed.
            return AccountId.ofPlayer(owner);
        }
        return account;
    }

    /** Claim the store for {@code player}, paying into their account. */
    public void setOwner(Player player) {
        owner = player.getUUID();
        ownerName = player.getGameProfile().getName();
        // The payout account is fixed when the store is claimed, not looked up at each sale.
        account = MoneyAPI.accountOf(player);
        setChanged();
    }

    @Override
    public boolean mayManage(Player player) {
        // An unowned store can be managed by anyone; permission level 2 (operators) can manage any
        // store.
        return owner == null || owner.equals(player.getUUID()) || player.hasPermissions(2);
    }

    // ---- reputation ----------------------------------------------------------------------------

    /** This store's reputation — complaints given, sales made. */
    public ShopReputation reputation() {
        return reputation;
    }

    /** Records a sale in this store. */
    public void sale() {
        if (reputation.sale()) {
            setChanged();
        }
    }

    /** Records a complaint against this store. */
    public void complaint() {
        if (reputation.complaint()) {
            setChanged();
        }
    }

    // ---- the rating ----------------------------------------------------------------------------

    /** The star rating right now, 0-5. */
    public int rating() {
        return ratingStars;
    }

    /** The score the rating was graded from. */
    public int ratingScore() {
        return ratingScore;
    }

    /** The result of the last rating; NONE before the store is first rated. */
    public StoreRating.Result ratingResult() {
        return ratingResult;
    }

    /** Sets the star rating, clamped to 0-5. */
    public void setRating(int stars) {
        ratingStars = Math.max(0, Math.min(StoreRating.MAX_STARS, stars));
        setChanged();
    }

    /**
     * Recompute the rating against the current scan, set the stars to the result, and update every
     * rating terminal with the new and previous stars. Server-side only.
     */
    void updateRating(ServerLevel server) {
        // This reads the cached field, not scan(), so rating never triggers a scan itself. A store
        // that was never scanned is judged against ShopScan.NONE.
        StoreRating.Facts facts = StoreRating.facts(server, this, scan);
        ratingResult = StoreRating.judge(facts, ratingStars);
        ratingScore = ratingResult.score();
        // Captured before overwriting so each terminal gets both the new and the previous stars.
        int before = ratingStars;
        ratingStars = ratingResult.stars();
        setChanged();
        for (BlockPos pos : scan.fixtures().terminals()) {
            StoreRatingBlock.show(server, pos, ratingStars, before);
        }
    }

    // ---- the clerk -----------------------------------------------------------------------------

    /** The clerk's uuid; null = no clerk. */
    @Nullable
    public UUID clerk() {
        return clerk;
    }

    /** Where the clerk was last seen, if known. */
    @Nullable
    public BlockPos clerkAt() {
        return clerkAt;
    }

    /** The settings the owner chose for the clerk. */
    public PriceClerk.Settings clerkSettings() {
        return clerkSettings;
    }

    /** How many tags the clerk changed on {@code day}; 0 if the tallies are for another day. */
    public int clerkChangedOn(long day) {
        // The tallies count only clerkDay, so asking about any other day reads as zero rather than
        // a stale count.
        return clerkDay == day ? clerkChanged : 0;
    }

    // ---- prices --------------------------------------------------------------------------------

    public StorePrices prices() {
        return prices;
    }

    /** What a customer pays for {@code product}, with the markup applied; -1 without a level. */
    public long price(Product product) {
        // -1 marks "no price" when there is no level yet.
        return level == null ? -1L : prices.price(level, product, markupPercent);
    }

    public void setPrice(Product product, long cents) {
        prices.set(product, cents);
        setChanged();
    }

    public int markupPercent() {
        return markupPercent;
    }

    // ---- the patrons' credit -------------------------------------------------------------------

    /**
     * The patron credit available now, in cents. Each in-game day since the last update adds one
     * day's worth (the daily spend times the star rating), capped at PATRON_CREDIT_DAYS days' worth.
     */
    public long patronCredit(Level level) {
        long today = Cashier.today(level);
        // One day's worth = the configured daily spend per star, in cents, times the stars.
        long perDay = Math.round(Config.PATRON_DAILY_SPEND.get() * 100.0) * Math.max(0, ratingStars);
        long cap = perDay * Config.PATRON_CREDIT_DAYS.get();
        // patronDay < 0 means the credit was never used. It is only saved once used and comes back
        // as -1 when the tag is missing.
        if (patronDay < 0L) {
            patronCredit = perDay; // first use: start with one day's worth
            patronDay = today;
            setChanged();
        } else if (today != patronDay) {
            // Add one day's worth per day passed, counting at most PATRON_CREDIT_DAYS days.
            long days = Math.max(0L, today - patronDay);
            // Capping days before multiplying keeps a long absence from overflowing. Ten days
            // missed with a cap of 4 adds 4 * perDay.
            patronCredit = Math.min(cap, patronCredit + Math.min(days,
                    Config.PATRON_CREDIT_DAYS.get()) * perDay);
            patronDay = today;
            setChanged();
        }
        // The stored credit is not trimmed here. It is only clamped on the way out, so a lowered
        // rating or config shrinks what can be spent without losing the stored figure.
        return Math.max(0L, Math.min(cap, patronCredit)); // the cap can change with the rating or config
    }

    /** Takes {@code cents} off the patron credit, never below zero. */
    public void spendPatronCredit(Level level, long cents) {
        // patronCredit(level) rolls the days over and applies the cap before the subtraction. A
        // negative amount is treated as zero.
        patronCredit = Math.max(0L, patronCredit(level) - Math.max(0L, cents));
        setChanged();
    }

    /** Sets the patron credit to {@code cents}, never below zero. */
    public void setPatronCredit(Level level, long cents) {
        // Roll the days over before overwriting. Otherwise the next patronCredit call would add
        // the missed days on top of the value set here, or, on first use, replace it with one
        // day's worth.
        patronCredit(level); // roll the days over first
        this.patronCredit = Math.max(0L, cents);
        setChanged();
    }

    /** Whether a patron visit is still in progress. */
    public boolean patronBusy(Level level) {
        return level.getGameTime() < patronBusyUntil;
    }

    /** Marks a patron visit for the next 2400 ticks. */
    void patronComes(Level level) {
        // 2400 ticks is two minutes at 20 ticks per second.
        patronBusyUntil = level.getGameTime() + 2400L;
    }

    /** Whole percent over (or, negative, under) wholesale, clamped to -90..1000. */
    public void setMarkupPercent(int percent) {
        // Worked example: 5000 becomes 1000 and -150 becomes -90. setChanged only fires on a real
        // change.
        int clamped = Math.max(MIN_MARKUP_PERCENT, Math.min(MAX_MARKUP_PERCENT, percent));
        if (clamped != markupPercent) {
            markupPercent = clamped;
            setChanged();
        }
    }

    /** Product units across every shelf in the shell (for the shop-screen "stock" column). */
    public int stock(Product product) {
        int n = 0;
        if (level != null) {
            for (BlockPos pos : scan.shelves()) {
                // Shelves in unloaded chunks add nothing to the count.
                if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof Stock shelf) {
                    n += shelf.count(product);
                }
            }
        }
        return n;
    }

    /** Re-scan immediately and return the fresh result (server-side only). */
    public ShopScan scanNow() {
        if (level instanceof ServerLevel server) {
            rescan(server);
        }
        return scan;
    }

    /** Game-time of the last Shift+RMB scan; {@code Long.MIN_VALUE / 2} means none yet. */
    long lastClickScan() {
        return lastClickScan;
    }

    /** Scans since load — see {@link #scanCount}. */
    int scanCount() {
        return scanCount;
    }

    /**
     * Re-scan if the store was never scanned, at least {@link #CLICK_SCAN_GAP} ticks have passed
     * since the last click scan, or game time went backwards; then return the scan. Server-side.
     */
    public ShopScan scanForClick() {
        if (level instanceof ServerLevel server) {
            long now = server.getGameTime();
            // lastClickScan starts at -(1L << 62) rather than Long.MIN_VALUE so that now -
            // lastClickScan cannot overflow: for any non-negative game time it stays positive and
            // far above CLICK_SCAN_GAP, so the first click always rescans. The now < lastClickScan
            // case rescans after the game time is set backwards, which would otherwise block click
            // scans until time caught up.
            if (!scanned || now - lastClickScan >= CLICK_SCAN_GAP || now < lastClickScan) {
                lastClickScan = now;
                rescan(server);
            }
        }
        return scan;
    }

    /** The owner's toggle. Only the owner (or an op) may; anyone else gets told who owns it. */
    public void toggle(Player player) {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        if (!mayManage(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.store.sign.not_owner", ownerName), true);
            return;
        }
        if (isOpen()) {
            setOpen(false);
            player.displayClientMessage(Component.translatable("tcgpacks.store.sign.closed")
                    .withStyle(ChatFormatting.RED), true);
            return;
        }
        // Opening re-scans (unless just scanned). A broken shell isn't opened.
        scanForClick();
        if (!scan.ok()) {
            // The scan status picks the message, which is given the configured block limit and
            // radius.
            player.sendSystemMessage(Component.translatable("tcgpacks.store.scan." + scan.status().key(),
                    Config.SCAN_BLOCKS.get(), Config.SCAN_RADIUS.get()).withStyle(ChatFormatting.RED));
            return;
        }
        setOpen(true);
        // Only shelves that hold something count as stocked; other shelf block entities are
        // skipped.
        long stocked = scan.shelves().stream().filter(p -> server.getBlockEntity(p) instanceof Stock s && !s.isEmpty()).count();
        player.sendSystemMessage(Component.translatable("tcgpacks.store.sign.opened",
                scan.size(), scan.shelves().size(), stocked, scan.registers().size(), scan.doors().size())
                .withStyle(ChatFormatting.GREEN));
        if (stocked == 0) {
            // Open but nothing on a shelf — the scan is fine, the shop just isn't selling anything yet.
            player.sendSystemMessage(Component.translatable("tcgpacks.store.sign.no_stock").withStyle(ChatFormatting.YELLOW));
        }
    }

    private void setOpen(boolean open) {
        // No-op when the state is already set, so repeated calls play no sound and do not re-rate.
        if (level == null || isOpen() == open) {
            return;
        }
        // UPDATE_ALL notifies neighbours and sends the new OPEN state to clients.
        level.setBlock(worldPosition, getBlockState().setValue(ShopSignBlock.OPEN, open), Block.UPDATE_ALL);
        level.playSound(null, worldPosition, open ? SoundEvents.NOTE_BLOCK_BELL.value() : SoundEvents.WOODEN_TRAPDOOR_CLOSE,
                SoundSource.BLOCKS, 0.7f, open ? 1.4f : 1.0f);
        if (level instanceof ServerLevel server) {
            // Re-rate now so the terminals follow the open state without waiting for the next scan.
            updateRating(server);
        }
    }

    /** Rescan at once, synchronously. */
    private void rescan(ServerLevel server) {
        // Dropping the incremental scanner here stops its older result from being applied later
        // over this one.
        scanner = null; // abandon any half-done incremental pass; this one is fresher
        apply(server, ShopScan.scan(server, worldPosition, Config.SCAN_BLOCKS.get(), Config.SCAN_RADIUS.get()));
    }

    /** Install finished findings, take over old shelf prices, re-rate, and restart the rescan clock. */
    private void apply(ServerLevel server, ShopScan result) {
        // The field must be assigned before takeOverOldPrices and updateRating, because both read
        // the scan field directly.
        scan = result;
        scanned = true;
        scanCount++;
        // Every applied scan, including click and toggle scans, pushes the periodic rescan a full
        // interval away.
        nextScan = server.getGameTime() + rescanTicks();
        takeOverOldPrices(server);
        updateRating(server);
    }

    /**
     * Shelves in the shell that still carry an old product price hand it to this store's price list,
     * unless the store already prices that product; the shelf's old price is cleared either way.
     */
    private void takeOverOldPrices(ServerLevel server) {
        for (BlockPos pos : scan.shelves()) {
            if (server.getBlockEntity(pos) instanceof ShelfBlockEntity shelf && shelf.oldProduct() != null) {
                // A price the store already has wins over the shelf's old price. The shelf's old
                // price is cleared either way, so it is offered only once.
                if (!prices.has(shelf.oldProduct())) {
                    setPrice(shelf.oldProduct(), shelf.oldPrice());
                }
                shelf.clearOldPrice();
            }
        }
    }

    /**
     * Ticks the clerk, then steps any running incremental scan; a finished scan is applied and, if
     * the store is open, may close it. When the rescan clock is due, an open store starts a new
     * incremental scan, and a closed store only starts one if it was never scanned.
     */
    void serverTick() {
        if (!(level instanceof ServerLevel server)) {
            return;
        }
        if (clerk != null) {
            PriceClerk.tick(server, this);
        }
        if (scanner != null) {
            // step returns false until the pass is finished; each tick reads up to STEP_BLOCKS
            // blocks.
            if (!scanner.step(ShopScan.STEP_BLOCKS)) {
                return; // next tick's worth
            }
            ShopScan result = scanner.result();
            scanner = null;
            apply(server, result); // retargets nextScan, so the due check below waits its full interval
            if (isOpen()) {
                closeIfBroken(server);
            }
            // Returning here means a scan is never finished and restarted in the same tick.
            return;
        }
        if (server.getGameTime() < nextScan) {
            return;
        }
        // Only open stores keep rescanning; once scanned, a closed store keeps its last result
        // until it is toggled open.
        if (!isOpen()) {
            // A closed store gets one first scan; after that it just waits for the clock.
            if (!scanned) {
                scanner = new ShopScan.Scanner(server, worldPosition, Config.SCAN_BLOCKS.get(), Config.SCAN_RADIUS.get());
            }
            // The clock advances even when no scan starts, so a closed store checks only once per
            // interval.
            nextScan = server.getGameTime() + rescanTicks();
            return;
        }
        // Open stores rescan incrementally over the next ticks.
        scanner = new ShopScan.Scanner(server, worldPosition, Config.SCAN_BLOCKS.get(), Config.SCAN_RADIUS.get());
    }

    /** Closes the store if its scan is broken, and tells the owner why if they're online. */
    private void closeIfBroken(ServerLevel server) {
        if (scan.ok()) {
            return;
        }
        // setOpen also re-rates, so the terminals show the closed state at once.
        setOpen(false); // if the shell's broken now, trading must stop
        // An offline owner gets no message; the store is still closed.
        ServerPlayer ownerPlayer = owner == null ? null : server.getServer().getPlayerList().getPlayer(owner);
        if (ownerPlayer != null) {
            ownerPlayer.sendSystemMessage(Component.translatable("tcgpacks.store.sign.auto_closed",
                    Component.translatable("tcgpacks.store.scan." + scan.status().key(),
                            Config.SCAN_BLOCKS.get(), Config.SCAN_RADIUS.get())).withStyle(ChatFormatting.RED));
        }
    }

    // ---- persistence ---------------------------------------------------------------------------

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (owner != null) {
            tag.putUUID(TAG_OWNER, owner);
        }
        tag.putString(TAG_OWNER_NAME, ownerName);
        if (account != null) {
            tag.putString(TAG_ACCOUNT, account.toString());
        }
        tag.put("Prices", prices.save());
        reputation.save(tag);
        tag.putInt(TAG_MARKUP_PERCENT, markupPercent);
        // Patron credit is written only once used, so an unused store loads back with patronDay
        // -1.
        if (patronDay >= 0L) {
            tag.putLong(TAG_PATRON_CREDIT, patronCredit);
            tag.putLong(TAG_PATRON_DAY, patronDay);
        }
        tag.putInt(TAG_RATING, ratingStars);
        tag.putInt(TAG_RATING_SCORE, ratingScore);
        // Clerk data is written only while there is a clerk. On load, a missing compound reads as
        // empty, which gives no clerk and clerkDay -1.
        if (clerk != null) {
            CompoundTag c = new CompoundTag();
            c.putUUID("Id", clerk);
            if (clerkAt != null) {
                c.putLong("At", clerkAt.asLong());
            }
            c.putLong("PaidMcDay", clerkPaidDay);
            c.putLong("McDay", clerkDay);
            c.putInt("Changed", clerkChanged);
            c.putInt("Restocked", clerkRestocked);
            c.putInt("Ordered", clerkOrdered);
            c.putLong("Spent", clerkSpent);
            tag.put(TAG_CLERK, c);
        }
        // the clerk settings are always written, with or without a clerk
        tag.put(TAG_CLERK_SETTINGS, clerkSettings.save());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        owner = tag.hasUUID(TAG_OWNER) ? tag.getUUID(TAG_OWNER) : null;
        ownerName = tag.getString(TAG_OWNER_NAME);
        // Cleared first so a failed parse cannot leave an account from an earlier load.
        account = null;
        if (tag.contains(TAG_ACCOUNT)) {
            try {
                account = AccountId.parse(tag.getString(TAG_ACCOUNT));
            } catch (RuntimeException ignored) {
                account = null; // a bad account id falls back to the owner's account
            }
        }
        prices.load(tag);
        reputation.load(tag);
        // A missing markup defaults to DEFAULT_MARKUP_PERCENT.
        markupPercent = tag.contains(TAG_MARKUP_PERCENT) ? tag.getInt(TAG_MARKUP_PERCENT) : DEFAULT_MARKUP_PERCENT;
        patronCredit = tag.getLong(TAG_PATRON_CREDIT);
        patronDay = tag.contains(TAG_PATRON_DAY) ? tag.getLong(TAG_PATRON_DAY) : -1L;
        // Stars are clamped to 0..MAX_STARS whatever the tag holds.
        ratingStars = Math.max(0, Math.min(StoreRating.MAX_STARS, tag.getInt(TAG_RATING)));
        ratingScore = Math.max(0, tag.getInt(TAG_RATING_SCORE));
        ratingResult = StoreRating.Result.NONE; // recomputed on the next scan
        CompoundTag c = tag.getCompound(TAG_CLERK);
        clerk = c.hasUUID("Id") ? c.getUUID("Id") : null;
        clerkAt = c.contains("At") ? BlockPos.of(c.getLong("At")) : null;
        clerkPaidDay = c.getLong("PaidMcDay");
        clerkDay = c.contains("McDay") ? c.getLong("McDay") : -1L;
        clerkChanged = c.getInt("Changed");
        clerkRestocked = c.getInt("Restocked");
        clerkOrdered = c.getInt("Ordered");
        clerkSpent = c.getLong("Spent");
        clerkSettings = tag.contains(TAG_CLERK_SETTINGS) ? PriceClerk.Settings.load(tag.getCompound(TAG_CLERK_SETTINGS))
                : PriceClerk.Settings.DEFAULT;
        // These counters are not saved and restart from zero after every load.
        clerkMissing = 0;
        clerkTimer = 0;
        clerkUnavailable = 0;
        // the rescan clock is due at once after load
        nextScan = 0;
        scanner = null; // an interrupted scan is discarded
    }
}
