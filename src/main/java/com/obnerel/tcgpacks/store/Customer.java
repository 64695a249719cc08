package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.api.CitizenEvent;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.Util;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Shoppers: citizens who walk into a shop, browse its shelves, queue at a
 * register to pay, and walk out again.
 *
 * <p>This class runs their visit and handles the shelves; the buying
 * decisions themselves are made by {@link Shopper}.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class Customer {
    public static final ResourceLocation ROLE =
            ResourceLocation.fromNamespaceAndPath("tcgpacks", "customer");

    // Tuning comes from Config; durations are in seconds, converted to ticks.
    private static double speed()           { return Config.CUSTOMER_SPEED.get(); }
    /**
     * Seconds times 20 ticks, e.g. 30 s becomes 600 ticks.
     */
    private static int arriveTimeout()      { return Config.ARRIVE_TIMEOUT.get() * 20; }
    private static int shelfTimeout()       { return Config.SHELF_TIMEOUT.get() * 20; }
    private static int leaveTimeout()       { return Config.LEAVE_TIMEOUT.get() * 20; }

    /** State machine states, kept in the citizen's data. */
    static final String ARRIVE       = "arrive";
    static final String BROWSE       = "browse";
    static final String QUEUE        = "queue";
    static final String WAIT_OWNER   = "wait_owner";
    static final String LEAVE        = "leave";

    // Keys in the citizen's data tag.
    private static final String STATE       = "State";
    private static final String SHOP        = "Shop";
    private static final String ENTRY       = "Entry";
    private static final String SINCE       = "Since";
    private static final String PLAN        = "Plan";
    private static final String SHELF       = "Shelf";
    private static final String SHELF_SINCE = "ShelfSince";
    private static final String LOOK_UNTIL  = "LookUntil";
    private static final String VISITED     = "Visited";
    private static final String CART        = "Cart";
    private static final String ITEM        = "Item";
    private static final String PRICE       = "Price";
    private static final String REGISTER    = "Register";
    private static final String QUEUE_SINCE = "QueueSince";
    private static final String WAIT_SPOT   = "WaitSpot";
    private static final String WALK        = "Walk";
    private static final String GRUMBLED    = "Grumbled";
    private static final String COLLECTOR   = "Collector";
    private static final String KIND        = "Kind";
    private static final String BUDGET      = "Budget";
    private static final String WANTS       = "Wants";
    private static final String ONE_ITEM    = "OneItem";
    /** Set on shoppers sent to one shelf by {@link #makePatron}. */
    private static final String PATRON      = "Patron";
    private static final String TARGET      = "Target";
    private static final String TASTE       = "Taste";
    private static final String BROKE       = "Broke";

    /** The look rich shoppers spawn with, when the datapack ships one. */
    public static final ResourceLocation RICH_LOOK =
            ResourceLocation.fromNamespaceAndPath("tcgpacks", "rich_customer");

    private static final int ERRAND_TICKS = 200; // 10 s

    /** A stack taken off a shelf, what it cost, and the shelf it came from. */
    public record CartItem(ItemStack stack, long price, BlockPos shelf) {}

    private Customer() {}

    // ===== queries =====

    public static boolean is(@Nullable Entity entity) {
        return entity instanceof CitizenEntity c && c.isAlive() && c.roleId().equals(ROLE);
    }

    static CompoundTag data(CitizenEntity c) {
        return CitizenAPI.data(c, "tcgpacks");
    }

    public static String state(CitizenEntity c) {
        return data(c).getString(STATE);
    }

    @Nullable
    public static BlockPos shop(CitizenEntity c) {
        CompoundTag d = data(c);
        return d.contains(SHOP) ? BlockPos.of(d.getLong(SHOP)) : null;
    }

    /** True when {@code id} is standing in {@code register}'s line. */
    static boolean queuingAt(ServerLevel level, UUID id, BlockPos register) {
        CitizenEntity c = CitizenAPI.get(level, id);
        if (c == null || !c.isAlive()) return false;
        CompoundTag d = data(c);
        return QUEUE.equals(d.getString(STATE))
                && d.contains(REGISTER)
                && d.getLong(REGISTER) == register.asLong();
    }

    /** How many shoppers within 96 blocks belong to this shop. */
    public static int countFor(ServerLevel level, BlockPos shop) {
        int n = 0;
        // Shoppers farther than 96 blocks from the shop are not counted.
        for (CitizenEntity c : CitizenAPI.find(level, new AABB(shop).inflate(96), ROLE)) {
            if (shop.equals(shop(c))) n++;
        }
        return n;
    }

    // ===== lifecycle =====

    /** Send a normal shopper in at {@code spot}. */
    @Nullable
    public static CitizenEntity spawn(ServerLevel level, BlockPos spot, BlockPos shop) {
        return spawn(level, spot, shop, Shopper.Kind.NORMAL);
    }

    /**
     * A one-item shopper: spawns without a rolled taste and stops after
     * buying a single thing.
     */
    @Nullable
    public static CitizenEntity spawn(ServerLevel level, BlockPos spot, BlockPos shop, Shopper.Kind kind) {
        // One-item shoppers may still roll as collectors but never get a taste.
        CitizenEntity buyer = spawn(level, spot, shop, kind, true, false);
        if (buyer != null) {
            data(buyer).putBoolean(ONE_ITEM, true);
        }
        return buyer;
    }

    /**
     * Turns a shopper into a patron: one item within {@code budget}, no
     * taste or collector flag, and {@code shelf} as the first shelf to visit.
     */
    static void makePatron(CitizenEntity c, long budget, BlockPos shelf) {
        CompoundTag d = data(c);
        d.putBoolean(PATRON, true);
        d.putLong(BUDGET, budget);
        d.putInt(WANTS, 1);
        d.putBoolean(ONE_ITEM, true);
        d.remove(TASTE);
        d.remove(COLLECTOR);
        // pickShelf reads TARGET once and then removes it.
        d.putLong(TARGET, shelf.asLong());
    }

    public static boolean isPatron(CitizenEntity c) {
        return data(c).getBoolean(PATRON);
    }

    /** Lifts the one-item limit. */
    public static void shopFreely(CitizenEntity c) {
        // With ONE_ITEM gone, decide uses the kind's continue chance again.
        data(c).remove(ONE_ITEM);
    }

    @Nullable
    public static CitizenEntity spawn(ServerLevel level, BlockPos spot, BlockPos shop,
                                      Shopper.Kind kind, boolean collectors) {
        return spawn(level, spot, shop, kind, collectors, true);
    }

    @Nullable
    private static CitizenEntity spawn(ServerLevel level, BlockPos spot, BlockPos shop,
                                       Shopper.Kind kind, boolean collectors, boolean taste) {
        // Rich shoppers spawn with their own look when the datapack has it,
        // then take the customer role.
        boolean dressed = kind == Shopper.Kind.RICH && CitizenAPI.knows(RICH_LOOK);
        // Rich shoppers spawn with RICH_LOOK and then get ROLE; everyone else spawns straight into
        // ROLE.
        CitizenEntity c = CitizenAPI.spawn(level, spot, dressed ? RICH_LOOK : ROLE);
        if (c == null) {
            // A failed spawn returns before any shopper data is written.
            TCGPacks.LOGGER.warn("Role {} is missing from the datapack - no customers", ROLE);
            return null;
        }
        if (dressed) CitizenAPI.setRole(c, ROLE);
        CompoundTag d = data(c);
        d.putLong(SHOP, shop.asLong());
        d.putLong(ENTRY, spot.asLong());
        d.putString(KIND, kind.id);
        d.putLong(BUDGET, Shopper.budget(kind, level.getRandom()));
        boolean collector = collectors
                && level.getRandom().nextDouble() < Config.COLLECTOR_SHARE.get();
        if (collector) d.putBoolean(COLLECTOR, true);
        // Taste is only rolled when asked for.
        if (taste) {
            d.putString(TASTE, Shopper.Taste.roll(level.getRandom(), collector).id);
        }
        setState(level, c, ARRIVE);
        return c;
    }

    public static Shopper.Kind kind(CitizenEntity c) {
        return Shopper.Kind.of(data(c).getString(KIND));
    }

    /** Overwrites a shopper's kind and budget in place. */
    public static void setKind(CitizenEntity c, Shopper.Kind kind, long budget) {
        CompoundTag d = data(c);
        d.putString(KIND, kind.id);
        d.putLong(BUDGET, budget);
    }

    /** What this shopper can still spend. */
    public static long budget(CitizenEntity c) {
        return budgetLeft(data(c));
    }

    /** No budget set means no limit. */
    static long budgetLeft(CompoundTag d) {
        return d.contains(BUDGET) ? d.getLong(BUDGET) : Long.MAX_VALUE;
    }

    static int wantsLeft(CompoundTag d) {
        return d.contains(WANTS) ? d.getInt(WANTS) : Integer.MAX_VALUE;
    }

    public static Shopper.Taste taste(CitizenEntity c) {
        return Shopper.Taste.of(data(c).getString(TASTE));
    }

    /** Replaces a walker's taste in place. */
    public static void setTaste(CitizenEntity c, Shopper.Taste taste) {
        data(c).putString(TASTE, taste.id);
    }

    public static boolean isCollector(CitizenEntity c) {
        return data(c).getBoolean(COLLECTOR);
    }

    /** Replaces a walker's collector flag in place. */
    public static void setCollector(CitizenEntity c, boolean collector) {
        if (collector) {
            data(c).putBoolean(COLLECTOR, true);
        } else {
            data(c).remove(COLLECTOR);
        }
    }

    private static void setState(ServerLevel level, CitizenEntity c, String state) {
        CompoundTag d = data(c);
        // Leaving the queue gives up our place in the register's line.
        if (QUEUE.equals(d.getString(STATE)) && !QUEUE.equals(state)
                && d.contains(REGISTER)
                && level.getBlockEntity(BlockPos.of(d.getLong(REGISTER))) instanceof RegisterBlockEntity r) {
            r.leave(c.getUUID());
        }
        if (LEAVE.equals(state)) Seller.leaving(level, c);
        d.putString(STATE, state);
        // SINCE restarts on every change, so the arrive and leave timeouts count from entering
        // that state, not from spawning.
        d.putLong(SINCE, level.getGameTime());
        // Dropping WALK makes the next walk() re-path, even toward the same block.
        d.remove(WALK);
        // REGISTER lives only in QUEUE and WAIT_SPOT only in WAIT_OWNER. QUEUE_SINCE survives a
        // move between those two, so a seller moved from QUEUE to WAIT_OWNER keeps the patience
        // already spent.
        if (!QUEUE.equals(state)) d.remove(REGISTER);
        if (!QUEUE.equals(state) && !WAIT_OWNER.equals(state)) d.remove(QUEUE_SINCE);
        if (!WAIT_OWNER.equals(state)) d.remove(WAIT_SPOT);
    }

    static void leave(ServerLevel level, CitizenEntity c, @Nullable String say) {
        if (say != null) speak(level, c, say);
        setState(level, c, LEAVE);
    }

    // ===== the loop =====

    @SubscribeEvent
    static void onTick(CitizenEvent.Tick event) {
        if (!event.isRole(ROLE) || !(event.citizen().level() instanceof ServerLevel level)) return;
        // One shopper throwing must not break every other shopper's tick;
        // log it and carry on.
        try {
            tick(level, event.citizen());
        } catch (RuntimeException e) {
            TCGPacks.LOGGER.error("Customer {} failed to tick", event.citizen().getUUID(), e);
        }
    }

    static void tick(ServerLevel level, CitizenEntity c) {
        CompoundTag d = data(c);
        if (!d.contains(STATE) || !d.contains(SHOP)) return; // not set up as a shopper

        BlockPos shopPos = BlockPos.of(d.getLong(SHOP));
        if (!level.isLoaded(shopPos)) return; // frozen, not lost
        ShopSignBlockEntity sign = ShopSignBlockEntity.at(level, shopPos);

        String state = d.getString(STATE);

        // The shop's sign is gone: put the goods back and head out.
        if (sign == null && !LEAVE.equals(state)) {
            returnGoods(level, c, null);
            leave(level, c, "closed");
            // Updating the local sends this same tick to goHome.
            state = LEAVE;
        }

        // Sellers don't queue at the register; they wait for the owner.
        if (QUEUE.equals(state) && Seller.is(c)) {
            setState(level, c, WAIT_OWNER);
            state = WAIT_OWNER;
        }

        switch (state) {
            case ARRIVE -> arrive(level, c, d, sign);
            case BROWSE -> browse(level, c, d, sign);
            case QUEUE -> queue(level, c, d, sign);
            case WAIT_OWNER -> waitOwner(level, c, d, sign);
            // LEAVE and any unrecognised state walk home.
            default -> goHome(level, c, d);
        }
    }

    private static void arrive(ServerLevel level, CitizenEntity c, CompoundTag d, ShopSignBlockEntity sign) {
        // A shop that isn't trading turns shoppers away at the door.
        if (!sign.trading()) {
            leave(level, c, "closed");
            return;
        }

        BlockPos door = sign.scan().entrance(level, BlockPos.of(d.getLong(ENTRY)));
        // A null door means no entrance was found from ENTRY. Either way the shopper leaves
        // without a word.
        if (door == null || level.getGameTime() - d.getLong(SINCE) > arriveTimeout()) {
            leave(level, c, null);
            return;
        }
        if (!arrived(c, door)) {
            walk(c, d, door);
            return;
        }

        // Sellers and traders came to deal with the owner, not to browse.
        if (Seller.is(c)) {
            setState(level, c, WAIT_OWNER);
            speak(level, c, "seller_enter");
            return;
        }
        if (Trader.is(c)) {
            setState(level, c, WAIT_OWNER);
            speak(level, c, "trade_enter");
            return;
        }

        Shopper.Kind kind = Shopper.Kind.of(d.getString(KIND));

        // Plan the visit from what's actually on offer.
        int shelves = 0;
        int stock = 0;
        // Only stocked shelves count toward the plan; stock is the total item count across them.
        for (BlockPos pos : sign.scan().shelves()) {
            if (level.getBlockEntity(pos) instanceof Stock s && !s.isEmpty()) {
                shelves++;
                stock += s.count();
            }
        }
        d.putInt(PLAN, Shopper.plan(kind, c.getRandom(), shelves));
        d.putInt(WANTS, Shopper.wants(kind, c.getRandom(), stock));
        // Each visit starts with an empty VISITED list.
        d.put(VISITED, new LongArrayTag(new long[0]));

        setState(level, c, BROWSE);
        if (kind == Shopper.Kind.RICH) speak(level, c, "rich_enter");
    }

    private static void browse(ServerLevel level, CitizenEntity c, CompoundTag d, ShopSignBlockEntity sign) {
        // Closed mid-browse: check out what's in the cart or go home.
        if (!sign.isOpen()) {
            if (cart(level, c).isEmpty()) {
                leave(level, c, "closed");
            } else {
                setState(level, c, QUEUE);
            }
            return;
        }
        long now = level.getGameTime();

        if (!d.contains(SHELF)) {
            BlockPos next = pickShelf(level, c, d, sign);
            if (next == null) {
                doneBrowsing(level, c, d, sign);
                return;
            }
            d.putLong(SHELF, next.asLong());
            d.putLong(SHELF_SINCE, now);
            // LOOK_UNTIL 0 means the shopper has not reached the shelf yet.
            d.putLong(LOOK_UNTIL, 0L);
        }

        BlockPos shelfPos = BlockPos.of(d.getLong(SHELF));
        BlockPos spot = sign.scan().shelfSpot(level, shelfPos);

        // No spot to stand at or no shelf there any more: skip it without
        // counting it as a visit.
        if (spot == null || !(level.getBlockEntity(shelfPos) instanceof Stock shelf)) {
            // The shelf still goes into VISITED so it is not picked again, but PLAN is not spent.
            nextShelf(d, shelfPos, false);
            return;
        }

        long until = d.getLong(LOOK_UNTIL);
        if (until == 0L) {
            if (arrived(c, spot)) {
                // Looks for 60 to 139 ticks, about 3 to 7 seconds.
                d.putLong(LOOK_UNTIL, now + 60 + c.getRandom().nextInt(80));
                stand(c, d, shelfPos, null);
            } else {
                // SHELF_SINCE counts from when this shelf was picked. Giving up on it spends a
                // visit.
                if (now - d.getLong(SHELF_SINCE) > shelfTimeout()) {
                    nextShelf(d, shelfPos, true);
                } else {
                    walk(c, d, spot);
                }
            }
            return;
        }

        if (now < until) {
            stand(c, d, shelfPos, null);
            return;
        }

        // Looked long enough - decide, then move on.
        decide(level, c, d, sign, shelf);
        nextShelf(d, shelfPos, true);
        // Running out of wants or money ends the plan here, before another shelf is picked.
        if (wantsLeft(d) <= 0 || budgetLeft(d) <= 0) d.putInt(PLAN, 0);
        if (d.getInt(PLAN) <= 0) doneBrowsing(level, c, d, sign);
    }

    /**
     * The next shelf to look at: the target shelf first, if it is still
     * stocked, otherwise a stocked shelf not yet visited.
     */
    @Nullable
    private static BlockPos pickShelf(ServerLevel level, CitizenEntity c, CompoundTag d, ShopSignBlockEntity sign) {
        if (d.getInt(PLAN) <= 0) return null;
        long[] seen = d.getLongArray(VISITED);
        // TARGET is removed on first read, so it steers only one pick. It skips the visited and
        // cabinet checks but must still be a stocked shelf of this shop.
        if (d.contains(TARGET)) {
            BlockPos target = BlockPos.of(d.getLong(TARGET));
            d.remove(TARGET);
            if (sign.scan().shelves().contains(target)
                    && level.getBlockEntity(target) instanceof Stock s && !s.isEmpty()) {
                return target;
            }
        }
        List<BlockPos> pool = new ArrayList<>();
        for (BlockPos pos : sign.scan().shelves()) {
            boolean visited = false;
            for (long v : seen) visited |= v == pos.asLong();
            if (!visited && level.getBlockEntity(pos) instanceof Stock s
                    && !s.isEmpty() && !(s instanceof GlassCabinetBlockEntity && !asksAtCabinet(d))) {
                pool.add(pos);
            }
        }
        // Some shoppers look at the showcases first, when there are any.
        if (Shopper.showcasesFirst(Shopper.Taste.of(d.getString(TASTE)), d.getBoolean(COLLECTOR))) {
            List<BlockPos> showcases = new ArrayList<>();
            for (BlockPos pos : pool) {
                if (level.getBlockEntity(pos) instanceof ShowcaseBlockEntity) showcases.add(pos);
            }
            if (!showcases.isEmpty()) pool = showcases;
        }
        if (pool.isEmpty()) return null;
        // Big spenders head for the shelf holding the most valuable product
        // they like; ties go to whichever comes first after the shuffle.
        if (Shopper.Kind.of(d.getString(KIND)).big()) {
            Shopper.Taste taste = Shopper.Taste.of(d.getString(TASTE));
            // Shuffle before scanning so that, with the strict > below, ties fall to a random
            // shelf.
            Util.shuffle(pool, c.getRandom());
            BlockPos best = pool.get(0);
            long bestValue = -1;
            for (BlockPos pos : pool) {
                long value = 0;
                if (level.getBlockEntity(pos) instanceof Stock s) {
                    for (Product p : s.products()) {
                        // A shelf's value is its single priciest product this taste likes; a shelf
                        // with nothing liked scores 0.
                        if (taste.likes(p.isSingle())) value = Math.max(value, p.market(level));
                    }
                }
                if (value > bestValue) { bestValue = value; best = pos; }
            }
            return best;
        }
        return pool.get(c.getRandom().nextInt(pool.size()));
    }

    /** Would this shopper go looking for the cabinet on their own? */
    static boolean asksAtCabinet(CompoundTag d) {
        return d.getBoolean(COLLECTOR) || Shopper.Kind.of(d.getString(KIND)).big();
    }

    private static void nextShelf(CompoundTag d, BlockPos shelf, boolean counts) {
        long[] seen = d.getLongArray(VISITED);
        long[] more = new long[seen.length + 1];
        System.arraycopy(seen, 0, more, 0, seen.length);
        more[seen.length] = shelf.asLong();
        d.putLongArray(VISITED, more);
        d.remove(SHELF);
        d.remove(LOOK_UNTIL);
        // PLAN can go below zero; every check treats <= 0 as done.
        if (counts) d.putInt(PLAN, d.getInt(PLAN) - 1);
    }

    private static void doneBrowsing(ServerLevel level, CitizenEntity c, CompoundTag d, ShopSignBlockEntity sign) {
        if (!cart(level, c).isEmpty()) {
            setState(level, c, QUEUE);
            return;
        }
        // A complaint is filed only when leaving empty-handed after a too-expensive shelf. For the
        // parting line, grumbling wins over being broke, which wins over finding nothing.
        if (d.getBoolean(GRUMBLED)) sign.complaint();
        // Say why they're leaving empty-handed.
        leave(level, c, d.getBoolean(GRUMBLED) ? "leave_unhappy"
                : d.getBoolean(BROKE) ? "cant_afford" : "nothing_found");
    }

    // ===== the decision =====

    private static void decide(ServerLevel level, CitizenEntity c, CompoundTag d,
                               ShopSignBlockEntity sign, Stock shelf) {
        List<Product> kinds = new ArrayList<>(shelf.products());
        RandomSource random = c.getRandom();
        Util.shuffle(kinds, random);

        // offers and priced grow together and skip the same products, so index i names the same
        // product in both; choice.take() is read by that same index below.
        List<Shopper.Offer> offers = new ArrayList<>(kinds.size());
        List<Product> priced = new ArrayList<>(kinds.size());
        for (Product p : kinds) {
            long market = p.market(level);
            // The shelf's asking price under this sign.
            long price = shelf.priceIn(sign, p);
            if (market <= 0 || price <= 0) continue; // can't price it, won't buy it
            priced.add(p);
            double worth = worth(d, p, market);
            // Things in the glass cabinet look worth more.
            if (shelf instanceof GlassCabinetBlockEntity) worth *= 1.0 + GlassCabinetBlockEntity.bonus();
            offers.add(new Shopper.Offer(price, worth, shelf.count(p), p.isSingle()));
        }

        long budget = budgetLeft(d);
        Shopper.Choice choice = Shopper.choose(Shopper.Kind.of(d.getString(KIND)),
                Shopper.Taste.of(d.getString(TASTE)), offers, budget, wantsLeft(d), random,
                d.getBoolean(ONE_ITEM) ? 0 : Shopper.Kind.of(d.getString(KIND)).continueChance());

        // When the choice says done, PLAN drops to 0 and browsing ends after this shelf.
        if (choice.done()) d.putInt(PLAN, 0);

        int bought = 0;
        long paid = 0;
        double bestRatio = Double.MAX_VALUE;
        for (int i = 0; i < priced.size(); i++) {
            Shopper.Offer o = offers.get(i);
            for (int n = 0; n < choice.take()[i]; n++) {
                ItemStack taken = shelf.takeOne(priced.get(i));
                // Only what actually came off the shelf is charged and counted.
                if (taken.isEmpty()) break; // the shelf ran out
                addToCart(level, c, new CartItem(taken, o.price(), shelf.getBlockPos()));
                bought++;
                paid += o.price();
                // bestRatio is the lowest price-to-worth paid. Below 0.9, e.g. 80 for something
                // worth 100, the line spoken is "bargain".
                bestRatio = Math.min(bestRatio, o.price() / o.worth());
            }
        }
        // A missing budget or want count means unlimited and stays missing; existing values are
        // clamped at 0.
        if (d.contains(BUDGET)) d.putLong(BUDGET, Math.max(0, budget - paid));
        if (d.contains(WANTS)) d.putInt(WANTS, Math.max(0, wantsLeft(d) - bought));

        if (bought > 0) {
            CitizenAPI.changeMood(c, 2);
            // Cabinet goods have to be asked for out loud.
            if (shelf instanceof GlassCabinetBlockEntity) {
                speak(level, c, "ask_cabinet");
            } else if (random.nextFloat() < 0.4f) {
                speak(level, c, bestRatio < 0.9 ? "bargain" : "found");
            }
        } else {
            // BROKE and GRUMBLED stay set for the rest of the visit and pick the parting line in
            // doneBrowsing.
            if (choice.tooPoor()) d.putBoolean(BROKE, true);
            if (choice.tooDear()) {
                CitizenAPI.changeMood(c, -5);
                d.putBoolean(GRUMBLED, true);
                speak(level, c, "too_expensive");
            }
        }
    }

    /**
     * What THIS shopper thinks a product is worth: the market price, raised
     * for collectors by holo or shiny cards and high-grade slabs.
     */
    static double worth(CompoundTag d, Product p, long market) {
        if (!d.getBoolean(COLLECTOR) || !p.isCard()) return market;
        CardData card = p.cardData();
        double worth = market;
        if (card != null && (card.holo() || p.variant() != null && p.variant().shiny())) {
            worth *= 1.0 + Config.COLLECTOR_HOLO_BONUS.get();
        }
        // A slab graded 18 or up earns a bonus, doubled for the black kind.
        int grade = p.isSlab() ? CardValue.parseGrade(p.grade()) : -1;
        if (grade >= 18) {
            // E.g. market 100, holo bonus 0.5 and grade bonus 0.2 on a black-kind holo slab: 100 ×
            // 1.5 × 1.4 = 210.
            worth *= 1.0 + Config.COLLECTOR_GRADE_BONUS.get() * (CardValue.blackKind(p.grade()) ? 2 : 1);
        }
        return worth;
    }

    /**
     * How likely a shopper is to buy at this price-to-worth ratio: certain
     * at half or less, the base chance up to the OK markup, then fading to
     * nothing at the max markup.
     */
    public static double buyChance(double ratio) {
        // At half the perceived worth or less the buy is certain, whatever BUY_CHANCE says.
        if (ratio <= 0.5) return 1.0;
        double base = Config.BUY_CHANCE.get();
        double ok = Config.OK_MARKUP.get();
        if (ratio <= ok) return base;
        double max = Config.MAX_MARKUP.get();
        if (ratio >= max) return 0.0;
        // Falls off quadratically between the two markups.
        double left = (max - ratio) / (max - ok);
        return base * left * left;
    }

    private static void queue(ServerLevel level, CitizenEntity c, CompoundTag d, ShopSignBlockEntity sign) {
        long now = level.getGameTime();
        // QUEUE_SINCE is set once on joining and is not reset when switching registers, so
        // changing lines does not restore patience.
        if (!d.contains(QUEUE_SINCE)) d.putLong(QUEUE_SINCE, now);
        BlockPos regPos = d.contains(REGISTER) ? BlockPos.of(d.getLong(REGISTER)) : null;
        List<BlockPos> spots = regPos == null ? List.of() : sign.scan().queueSpots(level, regPos);

        if (regPos == null || spots.isEmpty() || !(level.getBlockEntity(regPos) instanceof RegisterBlockEntity)) {
            regPos = bestRegister(level, c, sign, null);
            if (regPos == null) {
                returnGoods(level, c, sign);
                leave(level, c, "no_register");
                return;
            }
            d.putLong(REGISTER, regPos.asLong());
            spots = sign.scan().queueSpots(level, regPos);
        }

        // The cast holds because regPos was either checked to be a register above or returned by
        // bestRegister, which only returns registers.
        RegisterBlockEntity register = (RegisterBlockEntity) level.getBlockEntity(regPos);

        // Lost patience in line: they leave and the goods go back.
        if (now - d.getLong(QUEUE_SINCE) > Config.PATIENCE.get() * 20L) {
            CitizenAPI.changeMood(c, -10);
            sign.complaint();
            returnGoods(level, c, sign);
            leave(level, c, "too_slow");
            return;
        }

        // Half-way to leaving, they say so.
        long waited = now - d.getLong(QUEUE_SINCE);
        // PATIENCE is in seconds, so ×20 is the limit in ticks and ×10 is half of it. E.g. 60 s:
        // the warning runs from tick 600 to 619 of waiting, and the shopper leaves after tick
        // 1200.
        long warnAt = Config.PATIENCE.get() * 10L;
        if (waited >= warnAt && waited < warnAt + 20) speak(level, c, "waiting");

        // Not at the front: move to another register whose line is shorter
        // than our place in this one.
        int place = register.join(level, c.getUUID());
        if (place > 0) {
            BlockPos other = bestRegister(level, c, sign, regPos);
            if (other != null && level.getBlockEntity(other) instanceof RegisterBlockEntity r
                    && r.waiting(level) < place) {
                register.leave(c.getUUID());
                d.putLong(REGISTER, other.asLong());
                return;
            }
        }

        // Places past the last spot all share that spot, so a long line bunches at its tail.
        BlockPos spot = spots.get(Math.min(place, spots.size() - 1));
        if (!arrived(c, spot)) {
            walk(c, d, spot);
            return;
        }

        // At the front, attend the nearest player; otherwise face the register.
        Player cashier = place == 0 ? level.getNearestPlayer(c, 6.0) : null;
        stand(c, d, regPos, cashier);
    }

    /**
     * The register a shopper should join: shortest line first, then one
     * with a cashier, then the nearest. Skips {@code skip}, village
     * registers and registers without queue spots.
     */
    @Nullable
    private static BlockPos bestRegister(ServerLevel level, CitizenEntity c,
                                         ShopSignBlockEntity sign, @Nullable BlockPos skip) {
        BlockPos best = null;
        double bestCost = Double.MAX_VALUE;
        for (BlockPos r : sign.scan().registers()) {
            if (r.equals(skip)) continue;
            if (!(level.getBlockEntity(r) instanceof RegisterBlockEntity reg)
                    || reg.village() != null || sign.scan().queueSpots(level, r).isEmpty()) continue;
            // Don't count ourselves in a line we're already standing in.
            int line = reg.waiting(level);
            if (queuingAt(level, c.getUUID(), r)) line--;
            // Each person in line weighs 1,000,000 and a missing cashier 500,000, then squared
            // distance decides. E.g. an empty line without a cashier (500,000 + d²) beats a line
            // of one with a cashier (1,000,000 + d²) unless its squared distance is more than
            // 500,000 greater.
            double cost = line * 1_000_000.0
                    + (reg.cashier() != null ? 0.0 : 500_000.0)
                    + r.distToCenterSqr(c.position());
            if (cost < bestCost) {
                bestCost = cost;
                best = r;
            }
        }
        return best;
    }

    private static void waitOwner(ServerLevel level, CitizenEntity c, CompoundTag d, ShopSignBlockEntity sign) {
        if (!sign.isOpen()) {
            leave(level, c, "closed");
            return;
        }
        // No register to wait at.
        if (sign.scan().registers().isEmpty()) {
            leave(level, c, "no_register");
            return;
        }
        long now = level.getGameTime();
        if (!d.contains(QUEUE_SINCE)) d.putLong(QUEUE_SINCE, now);
        if (now - d.getLong(QUEUE_SINCE) > Config.PATIENCE.get() * 20L) {
            CitizenAPI.changeMood(c, -5);
            leave(level, c, "seller_too_slow");
            return;
        }

        BlockPos spot = d.contains(WAIT_SPOT) ? BlockPos.of(d.getLong(WAIT_SPOT)) : null;
        if (spot == null) {
            spot = pickWaitSpot(level, c, sign);
            // With no spot found the shopper stays put this tick, and patience keeps running.
            if (spot == null) return;
            d.putLong(WAIT_SPOT, spot.asLong());
        }
        if (!arrived(c, spot)) {
            walk(c, d, spot);
            return;
        }
        stand(c, d, spot, null);
    }

    @Nullable
    private static BlockPos pickWaitSpot(ServerLevel level, CitizenEntity c, ShopSignBlockEntity sign) {
        BlockPos nearest = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos r : sign.scan().registers()) {
            double dist = r.distToCenterSqr(c.position());
            if (dist < bestDist) {
                bestDist = dist;
                nearest = r;
            }
        }
        return nearest == null ? null : sign.scan().sellerSpot(level, nearest);
    }

    /** Resets the patience of a shopper waiting in line or for the owner. */
    static void keepWaiting(ServerLevel level, CitizenEntity c) {
        CompoundTag d = data(c);
        String state = d.getString(STATE);
        if (QUEUE.equals(state) || WAIT_OWNER.equals(state)) d.putLong(QUEUE_SINCE, level.getGameTime());
    }

    /** Serveable now? True only when queuing here and standing at the front spot. */
    static boolean readyToPay(ServerLevel level, CitizenEntity c, RegisterBlockEntity register) {
        CompoundTag d = data(c);
        if (!QUEUE.equals(d.getString(STATE)) || d.getLong(REGISTER) != register.getBlockPos().asLong()) {
            return false;
        }
        ShopSignBlockEntity sign = ShopSignBlockEntity.at(level, BlockPos.of(d.getLong(SHOP)));
        if (sign == null) return false;
        List<BlockPos> spots = sign.scan().queueSpots(level, register.getBlockPos());
        // The front of the line is spot 0.
        return !spots.isEmpty() && arrived(c, spots.get(0));
    }

    /** Payment complete: the goods are theirs, and they leave happy. */
    static void paid(ServerLevel level, CitizenEntity c, @Nullable ServerPlayer cashier) {
        // Emptying the cart first means the leave below has nothing to hand back.
        data(c).put(CART, new ListTag());
        CitizenAPI.changeMood(c, 5);
        if (cashier != null) CitizenAPI.experience(c, cashier, 1);
        // Rich shoppers remark on their haul on the way out.
        if (Shopper.Kind.of(data(c).getString(KIND)) == Shopper.Kind.RICH) speak(level, c, "rich_haul");
        leave(level, c, null);
    }

    private static void goHome(ServerLevel level, CitizenEntity c, CompoundTag d) {
        // A shopper leaving with goods puts them back before walking off.
        if (!cart(level, c).isEmpty()) {
            returnGoods(level, c, ShopSignBlockEntity.at(level, BlockPos.of(d.getLong(SHOP))));
        }
        BlockPos entry = BlockPos.of(d.getLong(ENTRY));
        // leaveTimeout counts from entering LEAVE. After it, the shopper is removed even if short
        // of the entry.
        if (arrived(c, entry) || level.getGameTime() - d.getLong(SINCE) > leaveTimeout()) {
            c.discard();
            return;
        }
        walk(c, d, entry);
    }

    // ===== cart =====

    public static List<CartItem> cart(ServerLevel level, CitizenEntity c) {
        ListTag list = data(c).getList(CART, Tag.TAG_COMPOUND);
        List<CartItem> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            CompoundTag e = list.getCompound(i);
            ItemStack stack = ItemStack.parseOptional(level.registryAccess(), e.getCompound(ITEM));
            // Entries whose item no longer parses come back empty and are skipped.
            if (!stack.isEmpty()) {
                out.add(new CartItem(stack, e.getLong(PRICE), BlockPos.of(e.getLong(SHELF))));
            }
        }
        return out;
    }

    private static void addToCart(ServerLevel level, CitizenEntity c, CartItem item) {
        CompoundTag d = data(c);
        ListTag list = d.getList(CART, Tag.TAG_COMPOUND);
        CompoundTag e = new CompoundTag();
        e.put(ITEM, item.stack().save(level.registryAccess()));
        e.putLong(PRICE, item.price());
        e.putLong(SHELF, item.shelf().asLong());
        list.add(e);
        // getList gives a detached empty list when CART is absent, so the list is put back every
        // time.
        d.put(CART, list);
    }

    /**
     * Hands every carried item back - to the shelf it came from, failing
     * that to any shelf of the shop that accepts it, and failing THAT it is
     * dropped at the register, or at the shopper's feet.
     */
    static void returnGoods(ServerLevel level, CitizenEntity c, @Nullable ShopSignBlockEntity sign) {
        CompoundTag d = data(c);
        List<CartItem> cart = cart(level, c);
        // Clear the cart first so nothing can be handed back twice.
        d.put(CART, new ListTag());
        for (CartItem item : cart) {
            // Work on a copy. left is checked after each insert, so only what remains moves on to
            // the next fallback.
            ItemStack left = item.stack().copy();
            if (level.isLoaded(item.shelf()) && level.getBlockEntity(item.shelf()) instanceof Stock shelf) {
                shelf.insert(left);
            }
            if (!left.isEmpty() && sign != null) {
                for (BlockPos pos : sign.scan().shelves()) {
                    if (level.getBlockEntity(pos) instanceof Stock s && s.accepts(left)) {
                        s.insert(left);
                        // Stops at the first accepting shelf; whatever it did not take is dropped
                        // below.
                        break;
                    }
                }
            }
            if (!left.isEmpty()) {
                // REGISTER is only kept while queuing, so in other states goods drop at the
                // shopper's feet.
                BlockPos at = d.contains(REGISTER) ? BlockPos.of(d.getLong(REGISTER)).above() : c.blockPosition();
                Containers.dropItemStack(level, at.getX() + 0.5, at.getY() + 0.2, at.getZ() + 0.5, left);
            }
        }
    }

    // ===== movement =====

    static boolean arrived(CitizenEntity c, BlockPos pos) {
        double dx = c.getX() - (pos.getX() + 0.5);
        double dz = c.getZ() - (pos.getZ() + 0.5);
        // Within 1.6 blocks of the block's centre horizontally, and less than 1.5 above or below
        // its base.
        return dx * dx + dz * dz <= 1.6 * 1.6 && Math.abs(c.getY() - pos.getY()) < 1.5;
    }

    /** Re-path only when idle or when the target changed. */
    private static void walk(CitizenEntity c, CompoundTag d, BlockPos target) {
        if (!CitizenAPI.busy(c) || !d.contains(WALK) || d.getLong(WALK) != target.asLong()) {
            // Each goTo request is given ERRAND_TICKS, 10 seconds.
            CitizenAPI.goTo(c, target, speed(), ERRAND_TICKS);
            d.putLong(WALK, target.asLong());
        }
    }

    /** Stop walking and either attend {@code person} or turn to face {@code look}. */
    private static void stand(CitizenEntity c, CompoundTag d, BlockPos look, @Nullable Entity person) {
        d.remove(WALK);
        if (person != null) {
            CitizenAPI.attend(c, person, 40);
            return;
        }
        double dx = look.getX() + 0.5 - c.getX();
        double dz = look.getZ() + 0.5 - c.getZ();
        // atan2 gives the angle from +X. Subtracting 90° turns it into Minecraft yaw, where 0
        // faces +Z. E.g. a target straight south (dx 0, dz 1) gives 90 − 90 = 0.
        float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90f;
        c.setYRot(yaw);
        c.setYHeadRot(yaw);
        c.setYBodyRot(yaw);
        CitizenAPI.attend(c, c, 40);
    }

    // ===== dialogue =====

    /** Bubble colour per occasion. */
    static final int ANNOYED = 0xFF8A80;
    static final int PLEASED = 0x9CFF9C;
    static final int RICH    = 0xFFD54F;

    static void speak(ServerLevel level, CitizenEntity c, String occasion) {
        CitizenAPI.speak(c, occasion, null, switch (occasion) {
            case "too_expensive", "leave_unhappy", "too_slow", "waiting", "no_register" -> ANNOYED;
            case "bargain", "found", "ask_cabinet" -> PLEASED;
            case "rich_enter", "rich_haul" -> RICH;
            default -> 0;
        });
    }

    // ===== right-click =====

    /**
     * Sellers and traders waiting for the owner open their deal; a queuing
     * shopper is checked out at the front of the line, anyone further back
     * says their place in it.
     */
    @SubscribeEvent
    static void onInteract(CitizenEvent.Interact event) {
        if (!event.isRole(ROLE) || !(event.citizen().level() instanceof ServerLevel level)
                || !(event.player() instanceof ServerPlayer player)) return;
        CitizenEntity c = event.citizen();
        CompoundTag d = data(c);

        if (Seller.is(c) && WAIT_OWNER.equals(d.getString(STATE))) {
            event.setCanceled(true);
            Seller.open(level, player, c);
            return;
        }
        if (Trader.is(c) && WAIT_OWNER.equals(d.getString(STATE))) {
            event.setCanceled(true);
            Trader.open(level, player, c);
            return;
        }

        if (QUEUE.equals(d.getString(STATE)) && d.contains(REGISTER)
                && level.getBlockEntity(BlockPos.of(d.getLong(REGISTER))) instanceof RegisterBlockEntity register) {
            event.setCanceled(true);
            // Only the front of the line is served; nobody jumps it.
            if (register.front(level) == c) {
                Checkout.serve(level, player, register, c);
            } else {
                CitizenAPI.bubble(c, Component.translatable("tcgpacks.store.customer.in_line",
                        register.join(level, c.getUUID()) + 1), 0);
            }
        }
    }

    // A shopper that has reached its walk target stands still.
    @SubscribeEvent
    static void onEntityTick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof CitizenEntity c) || CitizenAPI.busy(c) || !c.isAlive()
                || !(c.level() instanceof ServerLevel) || !c.roleId().equals(ROLE)) return;
        CompoundTag d = data(c);
        if (d.contains(WALK) && arrived(c, BlockPos.of(d.getLong(WALK)))) {
            CitizenAPI.attend(c, c, 40);
        }
    }

    // ===== death =====

    @SubscribeEvent
    static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof CitizenEntity c) || !c.roleId().equals(ROLE)
                || !(c.level() instanceof ServerLevel level)) return;
        CompoundTag d = data(c);
        // Goods in a dead shopper's cart go back to the shop.
        returnGoods(level, c, d.contains(SHOP)
                ? ShopSignBlockEntity.at(level, BlockPos.of(d.getLong(SHOP))) : null);
        // Setting LEAVE here also gives up any place in a register's line.
        setState(level, c, LEAVE);
    }
}
