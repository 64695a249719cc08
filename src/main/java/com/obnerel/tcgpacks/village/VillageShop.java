package com.obnerel.tcgpacks.village;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.shop.DistributorStock;
import com.obnerel.tcgpacks.shop.ShopPayment;
import com.obnerel.tcgpacks.store.Product;
import com.obnerel.tcgpacks.store.RegisterBlock;
import com.obnerel.tcgpacks.store.RegisterBlockEntity;
import com.obnerel.tcgpacks.store.SealedShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;
import com.obnerel.tcgpacks.store.ShowcaseBlockEntity;
import com.obnerel.tcgpacks.store.Stock;
import com.obnerel.tcgpacks.village.client.VillageShopScreen;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.api.CitizenActivity;
import com.obnerel.tycooncitizens.api.CitizenEvent;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * A village-run {@linkplain RegisterBlockEntity register}: its shelves, sealed shelves and
 * showcases are restocked once per in-game day, a shopkeeper citizen is kept on the post behind
 * it, and players buy stock at {@linkplain #price(Level, Product) a markup} and sell cards to it
 * within a daily {@linkplain #budget() buy budget}.
 *
 * <p>The shop is {@linkplain #open(ServerLevel, RegisterBlockEntity) open} only while the keeper
 * is awake and standing at its post; opening the screen and every buy or sell check this.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class VillageShop {

    /**
     * The sentinel owner carried by village-run registers, shelves and showcases.
     */
    public static final UUID OWNER = UUID.fromString("5d1c0a7e-3b2f-4c6a-9e41-7a2b8c9d0e1f");

    /**
     * The keeper citizen's role.
     */
    public static final ResourceLocation ROLE = ResourceLocation.fromNamespaceAndPath("tcgpacks",
            "shopkeeper");

    public static final String TAG = "Village";

    /**
     * The key in the keeper's citizen data under which its register's position is noted.
     */
    static final String AT = "VillageShop";

    /**
     * Seconds a keeper may be missing before a replacement is spawned.
     */
    public static final int MISSING_SECONDS = 10;

    /**
     * Block range within which players use the register.
     */
    static final double REACH = 8.0;

    /**
     * Ticks a keeper may stay away before it is set back in place.
     */
    static final int RETURN_TICKS = 200;

    /**
     * Minimum ticks between the keeper's remarks.
     */
    static final int SPEECH_TICKS = 100;

    /**
     * Blocks searched for stock ahead of the register, and to each side.
     */
    static final int STOCK_AHEAD = 4;
    static final int STOCK_SIDE = 3;

    /**
     * Marks a day that has not been set.
     */
    static final long NOT_SET = Long.MIN_VALUE;

    /**
     * Days after a set's print date during which the keeper announces it as new.
     */
    static int newSetDays() {
        return Config.VILLAGE_NEW_SET_DAYS.get();
    }

    private static final String VERSION = "1";

    private VillageShop() {}

    /**
     * What a buy or sell came to.
     */
    public enum Result {
        BOUGHT,
        SOLD,
        CLOSED,
        SOLD_OUT,
        NO_MONEY,
        NO_BUDGET,
        NOT_A_CARD,
        WORTHLESS,
        /**
         * Nothing happened.
         */
        NONE
    }

    /**
     * What the screen asks for.
     */
    public enum Action {BUY, SELL, SELL_ALL, REFRESH}

    /**
     * The village's per-register persisted state.
     */
    public static final class Data {
        /**
         * The hired keeper, {@code null} until first spawned.
         */
        @Nullable
        UUID keeper;
        /**
         * Game day the perimeter was last refilled.
         */
        long stockedDay = NOT_SET;
        /**
         * Game day {@link #bought} counts for.
         */
        long budgetDay = NOT_SET;
        /**
         * What the village has paid players for cards on {@link #budgetDay}.
         */
        long bought;
        /**
         * The {@linkplain #stocks perimeter}, as offsets from the register.
         */
        @Nullable
        List<BlockPos> stock;
        /**
         * Head of the keeper's bed, as an offset from the register, or {@code null} if none was found.
         */
        @Nullable
        BlockPos bed;
        /**
         * Whether the bed search has run. It is not saved; load sets it only when a bed was
         * stored.
         */
        boolean bedSearched;
        /**
         * Whole seconds the keeper has been absent.
         */
        int missing;
        /**
         * When the current absence began, in game time - {@code 0} while present.
         */
        long awaySince;
        /**
         * Game time of the keeper's last remark.
         */
        long lastSpoke = -4611686018427387904L;
        /**
         * Day each player was last greeted.
         */
        final Map<UUID, Long> greeted = new HashMap<>();

        /**
         * The hired keeper, {@code null} until first spawned.
         *
         * @return this register's hired keeper
         */
        @Nullable
        public UUID keeper() {
            return keeper;
        }

        /**
         * The game day the perimeter was last refilled.
         *
         * @return this register's stock day
         */
        public long stockedDay() {
            return stockedDay;
        }

        /**
         * Marks the perimeter unstocked, so the register's next check refills it.
         */
        public void forgetStock() {
            stockedDay = NOT_SET;
        }

        /**
         * This register's state as its {@linkplain RegisterBlockEntity block entity's} tag.
         */
        public CompoundTag save() {
            var tag = new CompoundTag();
            if (keeper != null) {
                tag.putUUID("Keeper", keeper);
            }
            // Unset days are left out, so load reads them back as NOT_SET. Bought is only
            // meaningful together with its budget day.
            if (stockedDay != NOT_SET) {
                tag.putLong("StockedMcDay", stockedDay);
            }
            if (budgetDay != NOT_SET) {
                tag.putLong("BudgetMcDay", budgetDay);
                tag.putLong("Bought", bought);
            }
            if (stock != null) {
                tag.putLongArray("Stock", stock.stream().mapToLong(BlockPos::asLong).toArray());
            }
            if (bed != null) {
                tag.putLong("Bed", bed.asLong());
            }
            return tag;
        }

        /**
         * Reads the tag written by {@link #save()}; missing entries keep their defaults.
         */
        public static Data load(CompoundTag tag) {
            var d = new Data();
            d.keeper = tag.hasUUID("Keeper") ? tag.getUUID("Keeper") : null;
            d.stockedDay = tag.contains("StockedMcDay") ? tag.getLong("StockedMcDay") : NOT_SET;
            d.budgetDay = tag.contains("BudgetMcDay") ? tag.getLong("BudgetMcDay") : NOT_SET;
            // Reads as 0 when absent. That is harmless because budgetLeft ignores bought unless
            // budgetDay is today.
            d.bought = tag.getLong("Bought");
            if (tag.contains("Stock")) {
                d.stock = new ArrayList<>();
                for (long l : tag.getLongArray("Stock")) {
                    d.stock.add(BlockPos.of(l));
                }
            }
            if (tag.contains("Bed")) {
                d.bed = BlockPos.of(tag.getLong("Bed"));
                d.bedSearched = true;
            }
            return d;
        }
    }

    /**
     * Is this owned by the {@linkplain #OWNER sentinel}?
     */
    public static boolean owns(@Nullable UUID owner) {
        return OWNER.equals(owner);
    }

    /**
     * May this player change the village's blocks? Only in creative mode with permission level 2.
     */
    public static boolean mayTouch(Player player) {
        return player.isCreative() && player.hasPermissions(2);
    }

    /**
     * Whether the block entity is a shelf, showcase or sealed shelf owned by the sentinel owner.
     */
    public static boolean ownsBlock(@Nullable BlockEntity be) {
        return be instanceof ShelfBlockEntity s && owns(s.owner())
                || be instanceof ShowcaseBlockEntity showcase && owns(showcase.owner())
                || be instanceof SealedShelfBlockEntity sealedShelf && owns(sealedShelf.owner());
    }

    /**
     * The current in-game day.
     */
    public static long today(Level level) {
        // 24000 ticks to a day. floorDiv keeps negative day times in the earlier day: 47999 is day
        // 1, and -1 is day -1 rather than 0.
        return Math.floorDiv(level.getDayTime(), 24000L);
    }

    /**
     * A deterministic seed for this register on this day.
     */
    public static long seed(ServerLevel level, BlockPos register, long day) {
        // Mixes the world seed, register position and day, so the same register gets the same plan
        // when restocking on the same day, and different registers or days get different ones.
        long h = level.getSeed()
                ^ register.asLong()              * 0x9E3779B97F4A7C15L
                ^ day                            * 0xC2B2AE3D27D4EB4FL;
        // Spreads the bits of the combined value so that nearby positions and consecutive days
        // give unrelated seeds.
        h ^= h >>> 31;
        h *= -4658895280553007687L;
        return h ^ (h >>> 29);
    }

    /**
     * The keeper's post - the block behind the register.
     */
    public static BlockPos post(RegisterBlockEntity register) {
        return register.getBlockPos()
                .relative(register.getBlockState().getValue(RegisterBlock.FACING).getOpposite());
    }

    /**
     * The yaw the register faces - what an idle keeper faces.
     */
    private static float yaw(RegisterBlockEntity register) {
        // Wrapped into the -180 to 180 range, as the entity's rotation setters expect.
        return Mth.wrapDegrees(register.getBlockState().getValue(RegisterBlock.FACING).toYRot());
    }

    public static double markup() {
        return Config.VILLAGE_MARKUP.get();
    }

    public static double buyFactor() {
        return Config.VILLAGE_BUY_FACTOR.get();
    }

    /**
     * The per-day buy budget, in hundredths of the configured amount.
     */
    public static long budget() {
        // For example, a configured budget of 50.0 gives 5000.
        return Math.round(Config.VILLAGE_BUY_BUDGET.get() * 100.0);
    }

    /**
     * The product's {@linkplain Product#market market} price with the village markup.
     *
     * @param level   the world
     * @param product the product
     * @return what the register charges, at least {@code 1}, or {@code -1} if it has no market price
     */
    public static long price(Level level, Product product) {
        return priceOf(product.market(level), markup());
    }

    /**
     * {@link #price} for an already known market price.
     */
    public static long priceOf(long market, double markup) {
        // A market price of 0 or less means there is no price. A positive one is rounded and never
        // below 1: a market of 200 at markup 1.25 costs 250, and a market of 1 at 0.4 rounds to 0,
        // so it costs 1.
        return market <= 0 ? -1L : Math.max(1L, Math.round(market * markup));
    }

    /**
     * What the village pays for one card of this stack: its {@linkplain CardValue value} times the
     * factor, or {@code 0} for anything that is not a card of a critters set or has no value.
     *
     * @param day   the market date
     * @param stack the cards
     * @param factor the buy factor
     * @return the offer per card
     */
    public static long offer(LocalDate day, ItemStack stack, double factor) {
        var ref = CardValue.ref(stack);
        var card = ref == null ? null : ref.resolve();
        if (card == null || !card.set().critters()) {
            return 0L;
        }
        long value = CardValue.of(day, stack);
        // Rounded per card: a value of 3 at factor 0.1 gives 0, which sell reports as WORTHLESS.
        return value <= 0 ? 0L : Math.round(value * factor);
    }

    /**
     * What the village may still buy today.
     *
     * @param level the world
     * @param d     the register's state
     * @return the remaining buy budget
     */
    public static long budgetLeft(Level level, Data d) {
        long budget = budget();
        // Budget for a day with no sales is full. Bought is only reset by the first sale of a new
        // day. For example, a budget of 5000 with 4200 bought leaves 800, and overspending clamps
        // to 0.
        return d.budgetDay == today(level) ? Math.max(0L, budget - d.bought) : budget;
    }

    // STOCK ----------------------------------------------------------------------------------------

    /**
     * The register's perimeter, resolved.
     *
     * <p>On first call {@link Data#stock} is surveyed: every village-owned shelf, then sealed shelf,
     * then showcase in front of the register. Later calls return those that are still village-owned.
     *
     * @param level    the server level
     * @param register this block entity
     * @return whatever is still owned
     */
    public static List<Stock> stocks(ServerLevel level, RegisterBlockEntity register) {
        Data d = register.village();
        var out = new ArrayList<Stock>();
        if (d == null) {
            return out;
        }
        BlockPos at = register.getBlockPos();
        // The survey runs only while the list is null. After that the stored offsets are only
        // re-checked for ownership, so a village block placed later is not picked up.
        if (d.stock == null) {
            d.stock = new ArrayList<>();
            Direction ahead = register.getBlockState().getValue(RegisterBlock.FACING);
            Direction side = ahead.getClockWise();
            // One pass per kind, so the list holds all shelves, then all sealed shelves, then all
            // showcases. restock relies on this grouping when it splits the list by type. Each
            // pass covers 5 rows ahead (including the register's own row), 7 columns and 3
            // heights, which is 105 positions.
            for (int kind = 0; kind < 3; kind++) {
                for (int a = 0; a <= STOCK_AHEAD; a++) {
                    for (int s = -STOCK_SIDE; s <= STOCK_SIDE; s++) {
                        for (int dy = -1; dy <= 1; dy++) {
                            BlockPos p = at.relative(ahead, a).relative(side, s).above(dy);
                            var be = level.getBlockEntity(p);
                            if (ownsBlock(be) && kindOf(be) == kind) {
                                d.stock.add(p.subtract(at));
                            }
                        }
                    }
                }
            }
            // The survey result is saved, so the block entity is marked changed.
            register.setChanged();
        }
        for (BlockPos offset : d.stock) {
            BlockEntity be = level.getBlockEntity(at.offset(offset));
            if (ownsBlock(be)) {
                // The cast relies on every block entity accepted by ownsBlock being a Stock.
                out.add((Stock) be);
            }
        }
        return out;
    }

    private static int kindOf(BlockEntity be) {
        // Only called after ownsBlock, so 2 here always means a showcase.
        return be instanceof ShelfBlockEntity ? 0 : be instanceof SealedShelfBlockEntity ? 1 : 2;
    }

    /**
     * The head of the first bed found behind the register, searched once; {@code null} if there is none.
     */
    @Nullable
    public static BlockPos bed(ServerLevel level, RegisterBlockEntity register) {
        var d = register.village();
        if (d == null) {
            return null;
        }
        var at = register.getBlockPos();
        // Marked before searching, so a search that finds nothing is not repeated. load sets this
        // flag only when a bed was saved, so a register without one searches again after a reload.
        if (!d.bedSearched) {
            d.bedSearched = true;
            var back = register.getBlockState().getValue(RegisterBlock.FACING).getOpposite();
            var side = back.getClockWise();
            // Searches 1 to 5 blocks behind, 4 to each side and 1 up or down. The first bed head
            // in that order wins.
            bed:
            for (int a = 1; a <= 5; a++) {
                for (int s = -4; s <= 4; s++) {
                    for (int dy = -1; dy <= 1; dy++) {
                        var p = at.relative(back, a).relative(side, s).above(dy);
                        var state = level.getBlockState(p);
                        if (state.getBlock() instanceof BedBlock
                                && state.getValue(BedBlock.PART) == BedPart.HEAD) {
                            d.bed = p.subtract(at);
                            break bed;
                        }
                    }
                }
            }
            register.setChanged();
        }
        // The stored offset is not re-checked, so the position is returned even if the bed there
        // has gone.
        return d.bed == null ? null : at.offset(d.bed);
    }

    // KEEPER ---------------------------------------------------------------------------------------

    /**
     * Runs once a second where the post is entity-ticking: restocks on a new day and keeps the keeper
     * in place, spawning a new one after it has been missing for {@link #MISSING_SECONDS}.
     */
    public static void tick(ServerLevel level, RegisterBlockEntity register) {
        // Staggered by the register's position so that not every register does its work on the
        // same tick. floorMod keeps the result in 0..19 even when asLong is negative, so each
        // register runs exactly once every 20 ticks.
        if (Math.floorMod(level.getGameTime() + register.getBlockPos().asLong(),
                20L) != 0L) {
            return;
        }
        Data d = register.village();
        BlockPos post = post(register);
        if (d == null || !level.isPositionEntityTicking(post)) {
            return;
        }
        long day = today(level);
        // Restocking comes before the keeper check, so the perimeter is refilled on a new day even
        // while there is no keeper.
        if (d.stockedDay != day) {
            restock(level, register, day);
        }
        CitizenEntity keeper = d.keeper == null ? null : CitizenAPI.get(level, d.keeper);
        if (keeper == null || !keeper.isAlive()) {
            // A keeper that was never hired is spawned at once. A hired one that is gone is only
            // replaced after MISSING_SECONDS consecutive checks, since each check is one second
            // apart.
            if (d.keeper != null && ++d.missing < MISSING_SECONDS) {
                return;
            }
            spawnKeeper(level, register);
            return;
        }
        d.missing = 0;
        hold(level, register, d, keeper, post);
    }

    /**
     * Refills the perimeter with one day's supply, as planned by {@link VillageStock}.
     *
     * @param level    the world
     * @param register the register
     * @param day      the day that begins
     */
    public static void restock(ServerLevel level, RegisterBlockEntity register, long day) {
        Data d = register.village();
        if (d == null) {
            return;
        }
        var shelves = new ArrayList<ShelfBlockEntity>();
        var sealed = new ArrayList<SealedShelfBlockEntity>();
        var showcases = new ArrayList<ShowcaseBlockEntity>();
        for (Stock s : stocks(level, register)) {
            if (s instanceof ShelfBlockEntity shelf) {
                shelves.add(shelf);
            } else if (s instanceof SealedShelfBlockEntity sealedShelf) {
                sealed.add(sealedShelf);
            } else if (s instanceof ShowcaseBlockEntity showcase) {
                showcases.add(showcase);
            }
        }
        // The plan's lists are per compartment and flattened in the same order as these lists.
        // Compartment c of the i-th shelf is entry i * COMPARTMENTS + c.
        var plan = VillageStock.plan(Market.today(level), seed(level, register.getBlockPos(), day),
                shelves.size(), sealed.size(), showcases.size(),
                // only products the distributor still has pieces of
                p -> DistributorStock.pieces(level, DistributorStock.perPiece(p)) > 0);
        for (int i = 0; i < shelves.size(); i++) {
            ShelfBlockEntity shelf = shelves.get(i);
            // Cleared first, so a restock replaces the day's stock rather than adding to it. Cards
            // bought from players that were left in showcases are cleared too.
            shelf.clearAll();
            for (int c = 0; c < ShelfBlockEntity.COMPARTMENTS; c++) {
                for (ItemStack stack : plan.shelves().get(i * ShelfBlockEntity.COMPARTMENTS + c)) {
                    // Copied, so the inserted stack is never one the plan still holds.
                    shelf.insert(c, stack.copy(), Integer.MAX_VALUE);
                }
            }
        }
        for (int i = 0; i < sealed.size(); i++) {
            SealedShelfBlockEntity shelf = sealed.get(i);
            shelf.clearAll();
            for (int c = 0; c < SealedShelfBlockEntity.COMPARTMENTS; c++) {
                for (ItemStack stack : plan.sealed().get(i * SealedShelfBlockEntity.COMPARTMENTS + c)) {
                    shelf.insert(c, stack.copy(), Integer.MAX_VALUE);
                }
            }
        }
        for (int i = 0; i < showcases.size(); i++) {
            ShowcaseBlockEntity showcase = showcases.get(i);
            showcase.clearAll();
            for (int c = 0; c < ShowcaseBlockEntity.COMPARTMENTS; c++) {
                for (ItemStack stack : plan.showcases().get(i * ShowcaseBlockEntity.COMPARTMENTS + c)) {
                    showcase.insert(stack.copy());
                }
            }
        }
        // Set only after every block is filled. tick compares this day with today to decide
        // whether to restock.
        d.stockedDay = day;
        register.setChanged();
    }

    /**
     * Spawns the keeper on the post - or {@code null}, with a warning, if the role is missing from
     * the datapack.
     * @param level the world
     * @param register the register to own the citizen
     * @return the new keeper, or null if none could be spawned
     */
    @Nullable
    static CitizenEntity spawnKeeper(ServerLevel level, RegisterBlockEntity register) {
        Data d = register.village();
        BlockPos post = post(register);
        CitizenEntity c = CitizenAPI.spawn(level, post, ROLE,
                seed(level, register.getBlockPos(), 0));
        if (c == null) {
            TCGPacks.LOGGER.warn("Role {} is missing from the datapack - no shopkeeper", ROLE);
            return null;
        }
        c.setInvulnerable(true);
        // The register's position noted here is how onTick and onInteract find the keeper's
        // register.
        CitizenAPI.data(c, "tcgpacks").putLong(AT, register.getBlockPos().asLong());
        CitizenAPI.setWork(c, post);
        // without a usable bed the keeper is anchored to its post instead
        BlockPos bed = bed(level, register);
        // setHome may refuse the bed; the keeper is then anchored to the post as well.
        if (bed == null || !CitizenAPI.setHome(c, bed)) {
            CitizenAPI.setAnchor(c, post);
        }
        c.moveTo(post.getX() + 0.5, post.getY(), post.getZ() + 0.5, yaw(register), 0f);
        CitizenAPI.attend(c, c, 40);
        d.keeper = c.getUUID();
        d.missing = 0;
        d.awaySince = 0;
        register.setChanged();
        return c;
    }

    /**
     * Keeps the keeper in place: in its bed while it should sleep, otherwise on the post, facing the
     * nearest player or else the way the register faces.
     */
    private static void hold(ServerLevel level, RegisterBlockEntity register, Data d,
                             CitizenEntity c, BlockPos post) {
        long now = level.getGameTime();
        BlockPos home = CitizenAPI.home(c);
        if (CitizenAPI.activity(c) == CitizenActivity.SLEEP && home != null) {
            if (c.isSleeping()) {
                d.awaySince = 0;
                return;
            }
            // let it walk to bed first; after RETURN_TICKS it is put there
            if (d.awaySince == 0) {
                d.awaySince = now;
                CitizenAPI.release(c);
            } else if (now - d.awaySince >= RETURN_TICKS) {
                // Placed half a block in and 0.6 blocks above the bed's block position. The clock
                // restarts, so this repeats every RETURN_TICKS until the keeper sleeps.
                c.teleportTo(home.getX() + 0.5, home.getY() + 0.6, home.getZ() + 0.5);
                d.awaySince = now;
            }
            return;
        }
        double dx = c.getX() - (post.getX() + 0.5);
        double dz = c.getZ() - (post.getZ() + 0.5);
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The keeper counts as on the post within 0.4 blocks horizontally and 0.6 vertically.
        if (dist > 0.4 || Math.abs(c.getY() - post.getY()) > 0.6) {
            if (d.awaySince == 0) {
                d.awaySince = now;
            }
            // It walks back only from more than 1.6 and at most 12 blocks away, and only while
            // away for less than RETURN_TICKS. Nearer, farther or later it is teleported. For
            // example, 1 block off means an immediate teleport, and 5 blocks off walks for up to
            // 200 ticks, which is ten of the once-a-second checks.
            if (dist > 1.6 && dist <= 12.0 && now - d.awaySince < RETURN_TICKS) {
                CitizenAPI.goTo(c, post, 0.5, 60);
            } else {
                c.teleportTo(post.getX() + 0.5, post.getY(), post.getZ() + 0.5);
                c.setDeltaMovement(0.0, 0.0, 0.0);
                d.awaySince = 0;
            }
            return;
        }
        d.awaySince = 0;
        Player near = level.getNearestPlayer(c.getX(), c.getY(), c.getZ(), 6.0,
                p -> !p.isSpectator());
        if (near != null) {
            CitizenAPI.attend(c, near, 40);
            return;
        }
        float yaw = yaw(register);
        c.setYRot(yaw);
        c.setYHeadRot(yaw);
        c.setYBodyRot(yaw);
        CitizenAPI.attend(c, c, 40);
    }

    /**
     * This register's keeper, if it is loaded.
     */
    @Nullable
    public static CitizenEntity keeper(ServerLevel level, RegisterBlockEntity register) {
        Data d = register.village();
        return d == null || d.keeper == null ? null : CitizenAPI.get(level, d.keeper);
    }

    /**
     * Whether the register is serving: the keeper is alive, awake and within two blocks of the post.
     *
     * @param level the world
     * @param register this block entity
     * @return true iff the shop is open
     */
    public static boolean open(ServerLevel level, RegisterBlockEntity register) {
        CitizenEntity c = keeper(level, register);
        BlockPos post = post(register);
        // A squared distance of 4.0 means within 2 blocks in three dimensions. That is looser than
        // hold's 0.4-block tolerance, so a keeper being walked back can still serve.
        return c != null && c.isAlive() && !c.isSleeping()
                && c.distanceToSqr(post.getX() + 0.5, post.getY(), post.getZ() + 0.5) <= 4.0;
    }

    // CITIZEN EVENTS -------------------------------------------------------------------------------

    /**
     * Discards a shopkeeper whose noted register is loaded but no longer has it as keeper.
     */
    @SubscribeEvent
    static void onTick(CitizenEvent.Tick event) {
        if (!event.isRole(ROLE) || !(event.citizen().level() instanceof ServerLevel level)) {
            return;
        }
        CitizenEntity c = event.citizen();
        CompoundTag data = CitizenAPI.data(c, "tcgpacks");
        if (!data.contains(AT)) {
            return;
        }
        BlockPos at = BlockPos.of(data.getLong(AT));
        if (!level.isLoaded(at)) {
            return;
        }
        // Only reached while the noted register is loaded, so an unloaded chunk never causes a
        // discard. A keeper is discarded once its register is gone or has hired a different
        // keeper.
        if (!(level.getBlockEntity(at) instanceof RegisterBlockEntity register)
                || (register.village() == null || !c.getUUID().equals(register.village().keeper))) {
            c.discard();
        }
    }

    /**
     * Talking to the keeper opens its register's shop screen.
     */
    @SubscribeEvent
    static void onInteract(CitizenEvent.Interact event) {
        if (!event.isRole(ROLE) || !(event.citizen().level() instanceof ServerLevel level)
                || !(event.player() instanceof ServerPlayer player)) {
            return;
        }
        CompoundTag data = CitizenAPI.data(event.citizen(), "tcgpacks");
        if (!data.contains(AT)) {
            return;
        }
        var be = level.getBlockEntity(BlockPos.of(data.getLong(AT)));
        if (!(be instanceof RegisterBlockEntity register) || register.village() == null) {
            return;
        }
        // Cancelled so the citizen's own interaction does not also run.
        event.setCanceled(true);
        openScreen(level, player, register);
    }

    /**
     * Speaks, at most once every {@link #SPEECH_TICKS}.
     */
    private static void say(ServerLevel level, Data d, @Nullable CitizenEntity c, String occasion,
                            @Nullable Player to, int color, Object... extra) {
        long now = level.getGameTime();
        // lastSpoke starts at half of Long.MIN_VALUE, so the first remark passes this check and
        // now - lastSpoke cannot overflow for any realistic game time.
        if (c == null || now - d.lastSpoke < SPEECH_TICKS) {
            return;
        }
        d.lastSpoke = now;
        CitizenAPI.speak(c, occasion, to, color, extra);
    }

    /**
     * Greets a player once per day, announcing the newest booster set while it is still new.
     */
    private static void greet(ServerLevel level, RegisterBlockEntity register, Data d, ServerPlayer player) {
        long day = today(level);
        Long last = d.greeted.get(player.getUUID());
        if (last != null && last == day) {
            return;
        }
        // Recorded before the keeper is looked up, so a player visiting while the keeper is
        // unloaded is not greeted later that day. The map is not part of save, so greetings repeat
        // after a reload.
        d.greeted.put(player.getUUID(), day);
        CitizenEntity c = keeper(level, register);
        if (c == null) {
            return;
        }
        LocalDate today = Market.today(level);
        List<VillageStock.Offer> offers = VillageStock.boosters(today);
        // Set directly, bypassing say's SPEECH_TICKS check, so the greeting is always spoken. It
        // also silences say for the next SPEECH_TICKS, for example the thanks for a purchase made
        // right away.
        d.lastSpoke = level.getGameTime();
        if (!offers.isEmpty()) {
            VillageStock.Offer newest = offers.get(0);
            LocalDate from = newest.set().print(newest.variant()).from();
            // Inclusive: with newSetDays of 14, the set is still announced on the 14th day after
            // its print date, but not on the 15th.
            if (!today.isAfter(from.plusDays(newSetDays()))) {
                CitizenAPI.speak(c, "shopkeeper_new_set", player,
                        0x9CFF9C, newest.set().displayName());
                return;
            }
        }
        CitizenAPI.speak(c, "shopkeeper_greet", player, 0);
    }

    // SCREEN ---------------------------------------------------------------------------------------

    /**
     * One line on the screen.
     *
     * @param product what it is
     * @param icon    a representative of it
     * @param count   how many are in stock
     * @param price   the price of one
     */
    public record Line(Product product, ItemStack icon, int count, long price) {
        public static final StreamCodec<RegistryFriendlyByteBuf, Line> STREAM_CODEC = StreamCodec.composite(
                Product.STREAM_CODEC, Line::product,
                ItemStack.OPTIONAL_STREAM_CODEC, Line::icon,
                ByteBufCodecs.VAR_INT, Line::count,
                ByteBufCodecs.VAR_LONG, Line::price,
                Line::new);
    }

    /**
     * The priced, in-stock products this register offers.
     *
     * @param level    the server level
     * @param register this block entity
     * @return the lines, in {@linkplain Product#ORDER product order}
     */
    public static List<Line> lines(ServerLevel level, RegisterBlockEntity register) {
        var counts = new LinkedHashMap<Product, Integer>();
        for (Stock s : stocks(level, register)) {
            for (Product p : s.products()) {
                // Counts of the same product on several blocks are summed.
                counts.merge(p, s.count(p), Integer::sum);
            }
        }
        var kinds = new ArrayList<>(counts.keySet());
        kinds.sort(Product.ORDER);
        var out = new ArrayList<Line>();
        for (Product p : kinds) {
            long price = price(level, p);
            // Products with no market price or none in stock are left off the screen.
            if (price > 0 && counts.get(p) > 0) {
                out.add(new Line(p, icon(p), counts.get(p), price));
            }
        }
        return out;
    }

    /**
     * How many of the product the perimeter holds.
     */
    public static int count(ServerLevel level, RegisterBlockEntity register, Product product) {
        int n = 0;
        for (Stock s : stocks(level, register)) {
            n += s.count(product);
        }
        return n;
    }

    /**
     * A representative item for a product, made with a fixed random source.
     *
     * @param p a product
     * @return a representative of it, empty if it is unknown
     */
    static ItemStack icon(Product p) {
        // A fixed seed keeps an icon identical from one screen refresh to the next.
        var random = RandomSource.create(0L);
        if (p.isCard()) {
            var card = p.cardData();
            return card == null ? ItemStack.EMPTY : CardItem.stack(card, p.variant());
        }
        if (p.isSealed()) {
            var product = p.sealedProduct();
            return product == null ? ItemStack.EMPTY : SealedProductItem.stack(product, random);
        }
        CardSet set = p.set();
        if (set == null) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = p.isDisplay()
                ? BoosterBoxItem.stack(set, p.variant(), random)
                : BoosterPackItem.stack(set, p.variant(), random);
        // an icon carries no booster seed
        stack.remove(ModComponents.BOOSTER_SEED.get());
        return stack;
    }

    // TRANSACTIONS ---------------------------------------------------------------------------------

    /**
     * Is the player within {@link #REACH} blocks of the register?
     */
    private static boolean near(ServerPlayer player, RegisterBlockEntity register) {
        // Compared squared: within 8 blocks of the register's centre means a squared distance of
        // at most 64.
        return player.distanceToSqr(register.getBlockPos().getCenter()) <= REACH * REACH;
    }

    /**
     * Sells one of the product to the player.
     *
     * <p>The payment is taken first and the stock second; if the stock is gone by then the payment
     * is refunded.
     *
     * @param level       the world
     * @param player      who is buying - the money comes from them
     * @param register    the register selling
     * @param product     which product
     * @return what happened
     */
    public static Result buy(ServerLevel level, ServerPlayer player, RegisterBlockEntity register,
                             Product product) {
        Data d = register.village();
        if (d == null || !near(player, register)) {
            return Result.NONE;
        }
        if (!open(level, register)) {
            return Result.CLOSED;
        }
        long price = price(level, product);
        // Checked before any money is taken, so a sold-out product never charges the player.
        if (price <= 0 || count(level, register, product) <= 0) {
            say(level, d, keeper(level, register), "shopkeeper_sold_out", player, 0);
            return Result.SOLD_OUT;
        }
        // Payment comes first. The loop below may still find nothing, because counts can change in
        // between, in which case the price is refunded.
        ShopPayment.Paid paid = ShopPayment.take(player, price);
        if (paid == null) {
            return Result.NO_MONEY;
        }
        ItemStack got = ItemStack.EMPTY;
        for (Stock s : stocks(level, register)) {
            if (s.count(product) <= 0) {
                continue;
            }
            got = s.takeOne(product);
            if (!got.isEmpty()) {
                break;
            }
        }
        if (got.isEmpty()) {
            MoneyAPI.refund(player.getServer(), MoneyAPI.accountOf(player), price);
            return Result.SOLD_OUT;
        }
        // The distributor's stock of this product drops by one piece for every sale.
        DistributorStock.takeUpTo(level, DistributorStock.perPiece(product), 1);
        // A full inventory drops the item at the player's feet instead.
        if (!player.getInventory().add(got)) {
            player.drop(got, false);
        }
        level.playSound(null, register.getBlockPos(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.BLOCKS, 0.4f, 1.3f);
        say(level, d, keeper(level, register), "shopkeeper_thanks", player, 0x9CFF9C);
        return Result.BOUGHT;
    }

    /**
     * Buys cards from the player's inventory slot, within today's budget, and puts them in the
     * perimeter's showcases.
     *
     * @param level    the world
     * @param player   who is selling - receives the money
     * @param register the register buying
     * @param slot     the player inventory slot holding the cards
     * @param all      whether to sell the entire stack, rather than just one card
     * @return what happened
     */
    public static Result sell(ServerLevel level, ServerPlayer player, RegisterBlockEntity register,
                              int slot, boolean all) {
        Data d = register.village();
        if (d == null || !near(player, register)) {
            return Result.NONE;
        }
        if (!open(level, register)) {
            return Result.CLOSED;
        }
        List<ItemStack> items = player.getInventory().items;
        if (slot < 0 || slot >= items.size()) {
            return Result.NONE;
        }
        ItemStack stack = items.get(slot);
        // Repeats offer's card check so that a non-card gets NOT_A_CARD instead of WORTHLESS.
        if (CardValue.ref(stack) == null || CardValue.ref(stack).resolve() == null
                || !CardValue.ref(stack).resolve().set().critters()) {
            return Result.NOT_A_CARD;
        }
        long each = offer(Market.today(level), stack, buyFactor());
        if (each <= 0) {
            return Result.WORTHLESS;
        }
        long left = budgetLeft(level, d);
        // As many cards as the budget covers, at most the whole stack, or 1 when not selling all.
        // For example, 800 left at 300 each with a stack of 5 gives 2.
        int n = (int) Math.min(all ? stack.getCount() : 1, left / each);
        if (n <= 0) {
            say(level, d, keeper(level, register), "shopkeeper_no_budget", player, 0xFF8A80);
            return Result.NO_BUDGET;
        }
        // The cards leave the player's stack before payment. If payment fails they go back to the
        // inventory, or are dropped when it is full.
        ItemStack sold = stack.split(n);
        player.getInventory().setChanged();
        if (!MoneyAPI.pay(player, each * n).success()) {
            if (!player.getInventory().add(sold)) {
                player.drop(sold, false);
            }
            return Result.NONE;
        }
        // The budget day rolls over here, on the first sale of a day, and only after the payment
        // went through.
        long day = today(level);
        if (d.budgetDay != day) {
            d.budgetDay = day;
            d.bought = 0;
        }
        d.bought += each * n;
        register.setChanged();
        for (Stock s : stocks(level, register)) {
            // The sold cards are offered to each showcase in turn until the stack is empty.
            if (s instanceof ShowcaseBlockEntity showcase && !sold.isEmpty()) {
                showcase.insert(sold);
            }
        }
        level.playSound(null, register.getBlockPos(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                SoundSource.BLOCKS, 0.4f, 1.0f);
        say(level, d, keeper(level, register), "shopkeeper_buys", player, 0x9CFF9C);
        return Result.SOLD;
    }

    /**
     * Opens the shop screen for the player, or tells them the shop is closed.
     *
     * @param level    the server level
     * @param player   who opens it
     * @param register the register
     */
    public static void openScreen(ServerLevel level, ServerPlayer player, RegisterBlockEntity register) {
        Data d = register.village();
        if (d == null) {
            return;
        }
        if (!open(level, register)) {
            CitizenEntity c = keeper(level, register);
            // A sleeping keeper gets the night-closed message; any other reason gets the general
            // one.
            player.displayClientMessage(Component.translatable(
                            c != null && c.isSleeping() ? "tcgpacks.village.closed_night"
                                    : "tcgpacks.village.closed")
                    .withStyle(ChatFormatting.YELLOW), true);
            return;
        }
        // Greeting comes before the state is sent, and only when the shop is open.
        greet(level, register, d, player);
        PacketDistributor.sendToPlayer(player, state(level, player, register, ""));
    }

    /**
     * The screen state for this player and register.
     */
    static State state(ServerLevel level, ServerPlayer player, RegisterBlockEntity register, String status) {
        Data d = register.village();
        CitizenEntity c = keeper(level, register);
        // With no keeper loaded, the name is empty.
        return new State(register.getBlockPos(), c == null ? "" : c.getDisplayName().getString(),
                markup(), buyFactor(), d == null ? 0 : budgetLeft(level, d),
                ShopPayment.available(player), lines(level, register), status);
    }

    /**
     * An action from the screen.
     *
     * @param level    the server level
     * @param player   who acted
     * @param register the register open in the screen
     * @param action   what they did
     * @param product  which product, when buying
     * @param slot     which inventory slot, when selling
     * @return what happened
     */
    public static Result act(ServerLevel level, ServerPlayer player, RegisterBlockEntity register,
                             Action action, Product product, int slot) {
        return switch (action) {
            case BUY -> buy(level, player, register, product);
            case SELL -> sell(level, player, register, slot, false);
            case SELL_ALL -> sell(level, player, register, slot, true);
            case REFRESH -> Result.NONE;
        };
    }

    /**
     * The shop screen's state, sent to the client.
     *
     * @param pos         which register this is
     * @param name        the keeper's name
     * @param markup      the selling markup over market prices
     * @param buyFactor   the factor applied to card values when buying
     * @param budgetLeft  what the village may still pay for cards today
     * @param available   the player's money on hand
     * @param lines       the products in stock
     * @param status      what the last action did
     */
    public record State(BlockPos pos, String name, double markup, double buyFactor,
                        long budgetLeft, long available, List<Line> lines,
                        String status) implements CustomPacketPayload {
        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("tcgpacks", "village_shop_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> STREAM_CODEC = StreamCodec.of(
                (buf, s) -> {
                    BlockPos.STREAM_CODEC.encode(buf, s.pos());
                    // Length caps: at most 64 characters for the name, 512 lines and 32 characters
                    // for the status, on both encode and decode. The longest status, a lowercased
                    // Result name, is well within 32.
                    ByteBufCodecs.stringUtf8(64).encode(buf, s.name());
                    buf.writeDouble(s.markup());
                    buf.writeDouble(s.buyFactor());
                    buf.writeVarLong(s.budgetLeft());
                    buf.writeVarLong(s.available());
                    Line.STREAM_CODEC.apply(ByteBufCodecs.list(512)).encode(buf, s.lines());
                    ByteBufCodecs.stringUtf8(32).encode(buf, s.status());
                },
                buf -> new State(BlockPos.STREAM_CODEC.decode(buf),
                        ByteBufCodecs.stringUtf8(64).decode(buf),
                        buf.readDouble(), buf.readDouble(),
                        buf.readVarLong(), buf.readVarLong(),
                        Line.STREAM_CODEC.apply(ByteBufCodecs.list(512)).decode(buf),
                        ByteBufCodecs.stringUtf8(32).decode(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * An action from the screen.
     *
     * @param pos     which register the screen is open on
     * @param action  the {@link Action} ordinal
     * @param product the product acted on
     * @param slot    the player inventory slot, when selling
     */
    public record Act(BlockPos pos, int action, Product product, int slot) implements CustomPacketPayload {
        public static final Type<Act> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("tcgpacks", "village_shop_act"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Act> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Act::pos,
                ByteBufCodecs.VAR_INT, Act::action,
                Product.STREAM_CODEC, Act::product,
                ByteBufCodecs.VAR_INT, Act::slot,
                Act::new);

        /**
         * An action with no product - for selling and {@link Action#REFRESH}.
         */
        public static Act of(BlockPos pos, Action action, int slot) {
            // The product is only a filler, since act ignores it for SELL, SELL_ALL and REFRESH.
            return new Act(pos, action.ordinal(), new Product("", Variant.UNLIMITED), slot);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /**
     * Registers the shop's packets.
     */
    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // Both sides must register this same version for the payloads to be accepted.
        PayloadRegistrar registrar = event.registrar("village_1");
        registrar.playToServer(Act.TYPE, Act.STREAM_CODEC, VillageShop::handleAct);
        registrar.playToClient(VillageShop.State.TYPE, VillageShop.State.STREAM_CODEC,
                (payload, context) -> context.enqueueWork(() -> VillageShopScreen.show(payload)));
    }

    /**
     * {@link #act} for a player standing at the register - anybody else is a no-op.
     */
    private static void handleAct(Act payload, IPayloadContext context) {
        // Handled on the main thread. The ordinal is range-checked before Action.values() is
        // indexed.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || payload.action() < 0 || payload.action() >= Action.values().length) {
                return;
            }
            ServerLevel level = player.serverLevel();
            // isLoaded is checked first, so a position sent by the client never has its chunk
            // loaded just to look it up.
            if (!level.isLoaded(payload.pos())
                    || !(level.getBlockEntity(payload.pos()) instanceof RegisterBlockEntity register)
                    || register.village() == null || !near(player, register)) {
                return;
            }
            Result result = act(level, player, register, Action.values()[payload.action()],
                    payload.product(), payload.slot());
            // The state is always sent back, even after NONE, so the screen refreshes. NONE shows
            // no status; any other result is shown as its lowercased name.
            PacketDistributor.sendToPlayer(player, state(level, player, register,
                    result == Result.NONE ? "" : result.name().toLowerCase(Locale.ROOT)));
        });
    }
}
