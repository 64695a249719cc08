package com.obnerel.tcgpacks.antique;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardRef;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.grading.CardValue;
import com.obnerel.tcgpacks.shop.ShopPayment;
import com.obnerel.tcgpacks.store.AntiqueOffer;
import com.obnerel.tcgpacks.store.Customer;
import com.obnerel.tycooncalendar.api.CalendarAPI;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.api.CitizenEvent;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.time.LocalDate;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The grail offer: some day a customer lets fall that a grail card is for sale at a spot some
 * distance away. For months the offer runs; once a player comes near the spot, a seller waits
 * there to sell the slab.
 *
 * <p>Exactly one offer at a time. The seller is a citizen of our own role, a living name tag
 * for the offer, invulnerable. He appears only where a player is near, and leaves with the
 * offer: when it is bought or after its last day he is discarded.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class GrailOffers extends SavedData {

    /**
     * Key of the saved file in the overworld data storage; renaming it drops offers already saved.
     */
    static final String NAME = "tcgpacks_grail_offer";

    static final Factory<GrailOffers> FACTORY = new Factory<>(GrailOffers::new, GrailOffers::load, null);

    /** Our own role for the seller. */
    public static final ResourceLocation ROLE =
            ResourceLocation.fromNamespaceAndPath("tcgpacks", "grail_seller");

    /** Ticks between two looks for a rumour - on top of Config.ANTIQUE_RUMOR_CHANCE. */
    public static final int CHECK_TICKS = 600;

    /** Customers this near a player may start a rumour, and players this near the speaker hear it. */
    public static final double EAR = 32;

    /** A player this near the offer makes the seller appear. */
    public static final double ARRIVE = 96;

    /** Rumour lines available, see the lang keys. */
    public static final int LINES = 4;

    /** The asking margin over the slab's value; the price is then rounded to hundreds. */
    public static final double MARKUP = 1.10;

    /**
     * Fields are package-private and mutable; the game tests set seller directly.
     */
    public static final class Offer {
        CardRef card;
        ItemStack slab = ItemStack.EMPTY;
        long price;
        int x;
        int z;
        /** The ground height at the offer; Integer.MIN_VALUE until the seller first comes. */
        int y = Integer.MIN_VALUE;
        /**
         * Epoch day of the last day the offer runs, inclusive.
         */
        long until;
        @Nullable
        UUID seller;

        public CardRef card() {
            return card;
        }

        public ItemStack slab() {
            return slab;
        }

        public long price() {
            return price;
        }

        public int x() {
            return x;
        }

        public int z() {
            return z;
        }

        public LocalDate until() {
            return LocalDate.ofEpochDay(until);
        }

        @Nullable
        public UUID seller() {
            return seller;
        }
    }

    @Nullable
    Offer offer;

    public static GrailOffers get(MinecraftServer server) {
        // Always the overworld's storage: one offer per server, whatever dimension the caller is
        // in.
        return server.overworld().getDataStorage().computeIfAbsent(FACTORY, NAME);
    }

    @Nullable
    public Offer offer() {
        return offer;
    }

    // ---------- the rounds ----------

    @SubscribeEvent
    static void onServerTick(ServerTickEvent.Post event) {
        MinecraftServer server = event.getServer();
        int t = server.getTickCount();
        // Work only every 20th tick, once a second at the normal tick rate.
        if (t % 20 != 0) {
            return;
        }
        GrailOffers data = get(server);
        ServerLevel level = server.overworld();
        LocalDate today = CalendarAPI.today(server);

        // Tend the running offer every second, before any new rumour.
        data.tend(level, today);

        // Maybe a word reaches you: every CHECK_TICKS, on a configured chance.
        if (t % CHECK_TICKS == 0 && data.offer == null) {
            List<ServerPlayer> players = level.players();
            if (!players.isEmpty() && level.getRandom().nextDouble() < Config.ANTIQUE_RUMOR_CHANCE.get()) {
                ServerPlayer p = players.get(level.getRandom().nextInt(players.size()));
                // Only customers within EAR of one random player can start a rumour; with none
                // near, this look is lost.
                List<CitizenEntity> near = CitizenAPI.find(level, p.getBoundingBox().inflate(EAR), Customer.ROLE);
                if (!near.isEmpty()) {
                    data.rumour(level, near.get(level.getRandom().nextInt(near.size())), today, level.getRandom());
                }
            }
        }
    }

    /**
     * A customer lets word fall of a grail for sale somewhere between the configured distances
     * from him; players within EAR of him hear it. Returns the offer, null if an offer is
     * already running or none could start.
     */
    @Nullable
    public Offer rumour(ServerLevel level, CitizenEntity speaker, LocalDate today, RandomSource random) {
        if (offer != null) {
            return null;
        }
        int min = Config.ANTIQUE_RUMOR_MIN_DISTANCE.get();
        // A configured max below min collapses the range, giving dist = min.
        int max = Math.max(min, Config.ANTIQUE_RUMOR_MAX_DISTANCE.get());
        double angle = random.nextDouble() * Math.PI * 2;
        double dist = min + random.nextDouble() * (max - min);
        BlockPos from = speaker.blockPosition();
        // Math.round yields a long; the cast to int keeps block coordinates.
        int x = (int) Math.round(from.getX() + Math.cos(angle) * dist);
        int z = (int) Math.round(from.getZ() + Math.sin(angle) * dist);
        WorldBorder border = level.getWorldBorder();
        // Kept at least 16 blocks inside the world border, so the spot stays reachable even if the
        // distance pointed past it.
        x = (int) Mth.clamp(x, border.getMinX() + 16.0, border.getMaxX() - 16.0);
        z = (int) Mth.clamp(z, border.getMinZ() + 16.0, border.getMaxZ() - 16.0);

        Offer o = start(level, today, x, z, random);
        if (o == null) {
            return null;
        }

        CardData card = o.card.resolve();
        // Lang key suffix runs 1..LINES; arguments are speaker name, x, z, and the card name or
        // "?" when the card no longer resolves.
        Component line = Component.translatable("tcgpacks.rumor.grail." + (1 + random.nextInt(LINES)),
                speaker.getDisplayName(), o.x, o.z, card == null ? Component.literal("?") : card.displayName());
        for (ServerPlayer p : level.players()) {
            // Compared squared, no square root: within 32 blocks means at most 1024.
            if (p.distanceToSqr(speaker) <= EAR * EAR) {
                p.sendSystemMessage(line.copy().withStyle(ChatFormatting.YELLOW));
            }
        }
        TCGPacks.LOGGER.info("[grail] rumour: {} at {} / {} until {}",
                card == null ? o.card : card.name(), o.x, o.z, o.until());
        return o;
    }

    /**
     * Starts an offer of a random grail card as a slab at the given spot, asking its value with
     * MARKUP. Null if an offer is running, no grail exists today or the slab has no value.
     */
    @Nullable
    public Offer start(ServerLevel level, LocalDate today, int x, int z, RandomSource random) {
        if (offer != null) {
            return null;
        }
        List<CardData> grails = TcgAuctionLots.grails(today);
        if (grails.isEmpty()) {
            return null;
        }
        CardData card = grails.get(random.nextInt(grails.size()));
        ItemStack slab = AntiqueOffer.slab(card, today, random);
        long value = CardValue.of(today, slab);
        // A slab worth nothing gets no offer.
        if (value <= 0) {
            return null;
        }
        Offer o = new Offer();
        o.card = CardRef.of(card, Variant.UNLIMITED);
        o.slab = slab;
        // Value times MARKUP, rounded to whole hundreds: 12,345 becomes 13,579.5, then 13,600.
        o.price = Math.round(value * MARKUP / 100.0) * 100L;
        o.x = x;
        o.z = z;
        // The offer runs through today plus the configured months.
        o.until = today.plusMonths(Config.ANTIQUE_RUMOR_MONTHS.get()).toEpochDay();
        offer = o;
        setDirty();
        return o;
    }

    // ---------- the seller ----------

    /**
     * Ends the offer after its last day, taking the seller with it; otherwise brings the
     * seller to his spot once a player is near and keeps him there.
     */
    public void tend(ServerLevel level, LocalDate today) {
        tend(level, today, null);
    }

    /**
     * @param near a player known to be near, or null to look for one within ARRIVE of the offer
     */
    public void tend(ServerLevel level, LocalDate today, @Nullable Player near) {
        if (offer == null) {
            return;
        }
        // Looked up before the expiry check so the seller leaves with the offer.
        CitizenEntity c = offer.seller == null ? null : CitizenAPI.get(level, offer.seller);

        // Strictly after: on the until day itself the offer still runs.
        if (today.toEpochDay() > offer.until) {
            if (c != null) {
                c.discard();
            }
            offer = null;
            setDirty();
            return;
        }

        BlockPos probe = new BlockPos(offer.x, level.getMinBuildHeight(), offer.z);
        // Nothing happens while the offer's column is unloaded, so the seller is never spawned and
        // the ground height never read in an unloaded chunk.
        if (!level.hasChunkAt(probe)) {
            return;
        }

        // A seller is recorded but not found: wait until the entities at his spot are loaded.
        if (c == null && offer.seller != null && offer.y != Integer.MIN_VALUE) {
            BlockPos spot = spot();
            // Chunk blocks and entities load separately; spawning before the entities are in would
            // add a second seller once the old one loads.
            if (!level.areEntitiesLoaded(ChunkPos.asLong(spot))) {
                return;    // try again once they are loaded
            }
            // Take whoever stands there as the seller and discard any others, so a lost
            // record never leads to a second seller.
            c = adopt(level, spot);
        }

        if (c == null) {
            if (near == null) {
                // Until the ground is known, the search is centred at height 64.
                near = level.getNearestPlayer(offer.x + 0.5, offer.y == Integer.MIN_VALUE ? 64 : offer.y,
                        offer.z + 0.5, ARRIVE, false);
            }
            // Nobody near: he does not appear.
            if (near == null) {
                return;
            }
            if (offer.y == Integer.MIN_VALUE) {
                // Read once, on the first spawn, and saved with the offer; the heightmap ignores
                // leaves, so he stands on the ground, not in a tree top.
                offer.y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, offer.x, offer.z);
            }
            c = CitizenAPI.spawn(level, spot(), ROLE);
            if (c == null) {
                TCGPacks.LOGGER.warn("Role {} is missing from the datapack - no grail seller", ROLE);
                return;
            }
            // He must not be killed while the offer runs.
            c.setInvulnerable(true);
            CitizenAPI.setAnchor(c, spot());
            // Marks him in the citizen's tcgpacks data as the grail seller.
            CitizenAPI.data(c, "tcgpacks").putBoolean("GrailSeller", true);
            // Recording the UUID is what keeps him from being a stray.
            offer.seller = c.getUUID();
            setDirty();
        }

        // He keeps his spot, and faces the nearest player if there is one.
        BlockPos spot = spot();
        // 0.25 squared is half a block; closer than that he is left alone.
        if (c.distanceToSqr(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5) > 0.25) {
            c.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
        }
        // With no player within 8 blocks he is handed himself to attend.
        Player look = level.getNearestPlayer(c, 8);
        CitizenAPI.attend(c, look != null ? look : c, 40);
    }

    /**
     * Keeps the first living citizen of our role near the spot as the offer's seller and
     * discards all others.
     * @return the seller kept, or null
     */
    @Nullable
    private CitizenEntity adopt(ServerLevel level, BlockPos spot) {
        CitizenEntity keep = null;
        // Same 8-block box around the spot as the game test counts; dead ones found are discarded
        // too.
        for (CitizenEntity found : CitizenAPI.find(level, new AABB(spot).inflate(8),
                ROLE)) {
            if (keep == null && found.isAlive()) {
                keep = found;
            } else {
                found.discard();
            }
        }
        if (keep != null) {
            offer.seller = keep.getUUID();
            setDirty();
        }
        return keep;
    }

    /** A seller of no offer - a leftover, or one a dead offer left behind: he has no business standing there. */
    public static boolean stray(MinecraftServer server, CitizenEntity c) {
        Offer o = get(server).offer;
        // With no offer, or an offer with no seller recorded, every citizen of ROLE is a stray.
        return o == null || !c.getUUID().equals(o.seller);
    }

    /** A citizen of our role that is not the offer's seller is discarded. */
    @SubscribeEvent
    static void onCitizenTick(CitizenEvent.Tick event) {
        // Any citizen of ROLE whose UUID the offer does not hold is removed on its next tick.
        if (event.isRole(ROLE) && event.citizen().level() instanceof ServerLevel level
                && stray(level.getServer(), event.citizen())) {
            event.citizen().discard();
        }
    }

    /** Where the seller stands, at height 64 until the ground there is known. */
    public BlockPos spot() {
        // Precondition: an offer runs; offer is read without a null check.
        return new BlockPos(offer.x, offer.y == Integer.MIN_VALUE ? 64 : offer.y, offer.z);
    }

    // ---------- the sale ----------

    public enum Result {
        BOUGHT,
        /** The payment failed; the offer stays. */
        NO_MONEY,
        /** Nothing on offer. */
        INVALID
    }

    /**
     * The sale: the price is taken, the slab is handed over, the offer is over and the
     * seller leaves.
     */
    public Result buy(ServerLevel level, ServerPlayer player) {
        if (offer == null) {
            return Result.INVALID;
        }
        // Payment comes first; when it fails nothing changes and the offer stays.
        if (ShopPayment.take(player, offer.price) == null) {
            return Result.NO_MONEY;
        }
        // A copy, since Inventory.add shrinks the stack it is given; whatever does not fit is
        // dropped at the player.
        ItemStack slab = offer.slab.copy();
        if (!player.getInventory().add(slab)) {
            player.drop(slab, false);
        }
        CitizenEntity c = offer.seller == null ? null : CitizenAPI.get(level, offer.seller);
        if (c != null) {
            CitizenAPI.bubble(c, Component.translatable("tcgpacks.grail.sold"), 60);
            c.discard();
        }
        // Bought means over: a new rumour may start on a later look.
        offer = null;
        setDirty();
        return Result.BOUGHT;
    }

    /**
     * Talking to the seller tells you what the slab costs, and a shift-click buys it.
     * Any other citizen of our role is a stray and is discarded.
     */
    @SubscribeEvent
    static void onInteract(CitizenEvent.Interact event) {
        if (!event.isRole(ROLE) || !(event.citizen().level() instanceof ServerLevel level)
                || !(event.player() instanceof ServerPlayer player)) {
            return;
        }
        // Every interaction with a citizen of ROLE by a server player is taken over here, seller
        // or not.
        event.setCanceled(true);
        GrailOffers data = get(level.getServer());
        Offer o = data.offer;
        if (o != null && event.citizen().getUUID().equals(o.seller)) {
            if (!player.isShiftKeyDown()) {
                // A plain click only shows the slab, price and last day.
                player.sendSystemMessage(Component.translatable("tcgpacks.grail.offer", o.slab.getHoverName(),
                        MoneyAPI.format(o.price), o.until().toString()).withStyle(ChatFormatting.GOLD));
                return;
            }
            // o is kept locally: buy sets data.offer to null, yet the messages still need the slab
            // and price.
            Result r = data.buy(level, player);
            player.sendSystemMessage(r == Result.BOUGHT
                    ? Component.translatable("tcgpacks.grail.bought", o.slab.getHoverName(),
                            MoneyAPI.format(o.price)).withStyle(ChatFormatting.GREEN)
                    : Component.translatable("tcgpacks.grail.no_money", MoneyAPI.format(o.price))
                            .withStyle(ChatFormatting.RED));
            return;
        }
        // Not the offer's seller: a stray, he goes.
        event.citizen().discard();
    }

    /**
     * Discards the recorded seller if he can be found, and always ends the offer.
     */
    public void clear(ServerLevel level) {
        if (offer != null && offer.seller != null) {
            CitizenEntity c = CitizenAPI.get(level, offer.seller);
            if (c != null) {
                c.discard();
            }
        }
        offer = null;
        setDirty();
    }

    // ---------- persistence ----------

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        if (offer != null) {
            CompoundTag o = new CompoundTag();
            // Only set and number are stored; load always rebuilds the reference as UNLIMITED.
            o.putString("Set", offer.card.set());
            o.putInt("Number", offer.card.number());
            o.put("Slab", offer.slab.save(registries));
            o.putLong("Price", offer.price);
            o.putInt("X", offer.x);
            o.putInt("Z", offer.z);
            // The Integer.MIN_VALUE marker is saved too, so an offer whose seller never came still
            // has no known ground after loading.
            o.putInt("Y", offer.y);
            o.putLong("Until", offer.until);
            if (offer.seller != null) {
                o.putUUID("Seller", offer.seller);
            }
            tag.put("Offer", o);
        }
        return tag;
    }

    static GrailOffers load(CompoundTag tag, HolderLookup.Provider registries) {
        GrailOffers d = new GrailOffers();
        if (tag.contains("Offer")) {
            CompoundTag t = tag.getCompound("Offer");
            Offer o = new Offer();
            o.card = new CardRef(t.getString("Set"), t.getInt("Number"), Variant.UNLIMITED.id());
            // parseOptional falls back to an empty stack when the slab cannot be read.
            o.slab = ItemStack.parseOptional(registries, t.getCompound("Slab"));
            o.price = t.getLong("Price");
            o.x = t.getInt("X");
            o.z = t.getInt("Z");
            o.y = t.getInt("Y");
            o.until = t.getLong("Until");
            o.seller = t.hasUUID("Seller") ? t.getUUID("Seller") : null;
            // An offer with an empty slab is not kept, so its seller becomes a stray on his next
            // tick.
            if (!o.slab.isEmpty()) {
                d.offer = o;
            }
        }
        return d;
    }

    /** The box around the seller's spot within which a player makes him appear. */
    public AABB arrival() {
        // A cube reaching ARRIVE (96) blocks each way from the spot.
        return new AABB(spot()).inflate(ARRIVE);
    }
}
