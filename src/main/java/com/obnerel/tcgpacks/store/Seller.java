package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The collector who SELLS cards: walks up to the shopkeeper and haggles over what she's carrying.
 * A deal is paid from the shop's account, or from the player's own when the shop has none.
 */
public final class Seller {

    // ---- Her book ---------------------------------------------------------------------------------
    /** Compound: her offer {@code Offer} (item list), her worth {@code Worth}, then the haggle's terms:
     *  {@code Kind}, {@code Ask}, {@code Limit}, and the LIVE state {@code Asking}, {@code Patience},
     *  {@code Rounds}, {@code LastBid}. */
    static final String SELLER = "Seller";

    private static final String OFFER = "Offer";
    private static final String WORTH = "Worth";
    private static final String KIND = "Kind";
    private static final String ASK = "Ask";
    private static final String LIMIT = "Limit";
    private static final String ASKING = "Asking";
    private static final String PATIENCE = "Patience";
    private static final String ROUNDS = "Rounds";
    private static final String LAST_BID = "LastBid";
    /** Lot type ({@link SellerOffer.Type#id}); absent = the common small lot. */
    private static final String TYPE = "Type";
    /**
     * Provenance of a piece lot, written by {@link #spawnWith}: {@code Source} (the account's location)
     * and {@code Token} (one specific entry inside it). Lets a sale take the cards from there
     * ({@link PieceSeller#sold}) and a walk-off hand them back.
     */
    private static final String SOURCE = "Source";

    private static final String TOKEN = "Token";

    /** Reach to do business with her, player to entity. */
    public static final double REACH = 8.0;
    /** Most cards on one lot, and the largest bid accepted. */
    public static final int MAX_WARES = 64;

    public static final long MAX_BID = 100_000_000L;

    private Seller() {
    }

    // ---- Entry -----------------------------------------------------------------------------------------

    public static boolean is(CitizenEntity c) {
        // Only a compound under SELLER marks her as a seller; any other tag type under that key
        // does not.
        return Customer.data(c).contains(SELLER, Tag.TAG_COMPOUND);
    }

    private static CompoundTag seller(CitizenEntity c) {
        return Customer.data(c).getCompound(SELLER);
    }

    /** What she's carrying, parsed from her data; empty stacks are skipped. */
    public static List<ItemStack> offer(Level level, CitizenEntity c) {
        ListTag list = seller(c).getList(OFFER, Tag.TAG_COMPOUND);
        List<ItemStack> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            // Entries that parse to an empty stack, including unreadable ones, are skipped rather
            // than returned.
            ItemStack stack = ItemStack.parseOptional(level.registryAccess(), list.getCompound(i));
            if (!stack.isEmpty()) {
                out.add(stack);
            }
        }
        return out;
    }

    public static Haggle.Terms terms(CitizenEntity c) {
        CompoundTag s = seller(c);
        // Missing keys read as 0 or an empty string, so the terms of a non-seller come back
        // zeroed.
        return new Haggle.Terms(Haggle.Kind.byId(s.getString(KIND)), s.getLong(ASK),
                s.getLong(LIMIT), s.getInt(ROUNDS));
    }

    public static long asking(CitizenEntity c) {
        return seller(c).getLong(ASKING);
    }

    public static int patience(CitizenEntity c) {
        return seller(c).getInt(PATIENCE);
    }

    public static long worth(CitizenEntity c) {
        return seller(c).getLong(WORTH);
    }

    public static long lastBid(CitizenEntity c) {
        return seller(c).getLong(LAST_BID);
    }

    /**
     * Clears her offer and sets her asking to the price, so nothing can be bought twice. Returns what
     * she was carrying so the caller can hand it to whoever pays.
     */
    static List<ItemStack> handOver(ServerLevel level, CitizenEntity c, long price) {
        // Reads the goods before the offer is cleared. Setting ASKING to the price marks the ask
        // as spent.
        List<ItemStack> goods = offer(level, c);
        CompoundTag s = seller(c);
        s.put(OFFER, new ListTag());
        s.putLong(ASKING, price);
        return goods;
    }

    /** The kind of lot she's carrying. */
    public static SellerOffer.Type type(CitizenEntity c) {
        return SellerOffer.Type.byId(seller(c).getString(TYPE));
    }

    // ---- Walking in ------------------------------------------------------------------------------------

    /**
     * Spawns a seller at the shop carrying a lot to sell. Null when there is no lot worth offering or no
     * customer could spawn.
     */
    @Nullable
    public static CitizenEntity spawn(ServerLevel level, BlockPos spot, BlockPos shop) {
        return spawn(level, spot, shop, -1);
    }

    /** {@code stars} &lt; 0 skips the piece and antique lots. */
    @Nullable
    public static CitizenEntity spawn(ServerLevel level, BlockPos spot, BlockPos shop, int stars) {
        RandomSource random = level.getRandom();
        // First a specific piece drawn for this store.
        if (stars >= 0) {
            PieceSeller.Drawn piece = PieceSeller.forStore(level, shop, random, stars);
            if (piece != null) {
                CitizenEntity seller = spawnWith(level, spot, shop, piece, random);
                if (seller != null) {
                    return seller;
                }
            }
        }
        // Then an antique or cigar-box lot; otherwise the common lot.
        SellerOffer.Lot lot = stars < 0 ? null : antiqueLot(level, shop, random, stars);
        // Falls back to the common lot when the antique step produced nothing or an empty lot.
        if (lot == null || lot.isEmpty()) {
            lot = SellerOffer.lot(Market.today(level), random, SellerOffer.Settings.fromConfig(), cap(level, shop));
        }
        // Even the common lot can be empty. In that case no customer is spawned.
        if (lot.isEmpty()) {
            return null;
        }
        Haggle.Kind kind = Haggle.Kind.of(random.nextDouble(),
                Config.SELLER_EXPERT_SHARE.get(), Config.SELLER_CLUELESS_SHARE.get());
        // Attic lots lean toward clueless sellers.
        if (lot.type() == SellerOffer.Type.ATTIC
                && random.nextDouble() < Config.SELLER_ATTIC_CLUELESS_SHARE.get()) {
            kind = Haggle.Kind.CLUELESS;
        }
        // An antique lot always comes with an expert.
        if (lot.type() == SellerOffer.Type.ANTIQUE) {
            kind = Haggle.Kind.EXPERT;
        } else if (lot.type() == SellerOffer.Type.CIGAR_BOX) {
            // A cigar box comes with a clueless or casual seller, never an expert.
            kind = random.nextDouble() < Config.SELLER_CIGAR_BOX_CLUELESS_SHARE.get()
                    ? Haggle.Kind.CLUELESS : Haggle.Kind.CASUAL;
        }
        Haggle.Terms terms = Haggle.terms(lot.total(), kind, random, lot.type().believed(),
                lot.total() >= bigLot() ? 1 : 0);
        // The customer is spawned only after the lot and terms exist. A failed spawn then costs
        // nothing but the random draws.
        CitizenEntity c = Customer.spawn(level, spot, shop);
        if (c == null) {
            return null;
        }
        List<ItemStack> goods = new ArrayList<>();
        for (SellerOffer.Ware w : lot.wares()) {
            goods.add(w.stack());
        }
        setup(level, c, goods, lot.total(), terms, lot.type());
        return c;
    }

    /**
     * A seller walking in with ONE specific piece. When no customer could spawn, the piece goes back to
     * its source and the result is null.
     */
    @Nullable
    public static CitizenEntity spawnWith(ServerLevel level, BlockPos spot, BlockPos shop,
                                          PieceSeller.Drawn piece, RandomSource random) {
        Haggle.Kind kind = Haggle.Kind.of(random.nextDouble(),
                Config.SELLER_EXPERT_SHARE.get(), Config.SELLER_CLUELESS_SHARE.get());
        // A piece seller is never clueless.
        if (kind == Haggle.Kind.CLUELESS) {
            kind = Haggle.Kind.CASUAL;
        }
        Haggle.Terms terms = Haggle.terms(piece.value(), kind, random, SellerOffer.Type.COLLECTIBLE.believed(),
                piece.value() >= bigLot() ? 1 : 0);
        CitizenEntity c = Customer.spawn(level, spot, shop);
        if (c == null) {
            // The piece was already drawn from its source; give it back.
            PieceSeller.release(level, piece.source(), piece.token(), List.of(piece.item()));
            return null;
        }
        setup(level, c, List.of(piece.item()), piece.value(), terms, SellerOffer.Type.COLLECTIBLE);
        // Remember WHERE the piece came from: a sale TAKES it from there and a walk-off HANDS IT BACK.
        CompoundTag s = seller(c);
        // The source is stored as a string and read back with tryParse. source() reports a piece
        // lot only when both this key and TOKEN are present.
        s.putString(SOURCE, piece.source().toString());
        s.putUUID(TOKEN, piece.token());
        return c;
    }

    /** The account a piece lot came from, or null for an ordinary lot. */
    @Nullable
    public static ResourceLocation source(CitizenEntity c) {
        CompoundTag s = seller(c);
        // A piece lot needs both keys. With either missing she counts as an ordinary lot, and
        // nothing is taken from or returned to a source.
        return s.contains(SOURCE, Tag.TAG_STRING) && s.hasUUID(TOKEN)
                ? ResourceLocation.tryParse(s.getString(SOURCE)) : null;
    }

    /** Hands a piece lot back to its source when she leaves without selling it. */
    static void leaving(ServerLevel level, CitizenEntity c) {
        if (!is(c)) {
            return;
        }
        ResourceLocation source = source(c);
        if (source == null) {
            return; // an ordinary lot: nothing to return
        }
        CompoundTag s = seller(c);
        UUID token = s.getUUID(TOKEN);
        List<ItemStack> goods = offer(level, c);
        // Clear the provenance before the release.
        s.remove(SOURCE);
        s.remove(TOKEN);
        if (!goods.isEmpty()) {
            PieceSeller.release(level, source, token, goods);
        }
    }

    /** An antique dealer lot, only at stores with at least {@code Config.SELLER_ANTIQUE_STARS} stars, or
     *  else sometimes a cigar-box lot. Null = neither this walk-in. */
    @Nullable
    static SellerOffer.Lot antiqueLot(ServerLevel level, BlockPos shop, RandomSource random, int stars) {
        LocalDate day = Market.today(level);
        // The star gate short-circuits, so the antique chance is only rolled at stores with enough
        // stars.
        if (stars >= Config.SELLER_ANTIQUE_STARS.get() && random.nextDouble() < Config.SELLER_ANTIQUE_SHARE.get()) {
            return AntiqueOffer.dealer(day, random, antiqueCap(level, shop));
        }
        // A cigar-box lot is not star-gated.
        if (random.nextDouble() < Config.SELLER_CIGAR_BOX_SHARE.get()) {
            return AntiqueOffer.cigarBox(day, random, cap(level, shop));
        }
        return null;
    }

    /** The budget cap for antique lots, using its own maximum ({@link Config#SELLER_ANTIQUE_MAX_VALUE}).
     *  Null-safe, like {@link #cap}. */
    static long antiqueCap(ServerLevel level, BlockPos shop) {
        ShopSignBlockEntity sign = ShopSignBlockEntity.at(level, shop);
        long balance = -1L;
        if (sign != null && sign.account() != null) {
            balance = MoneyAPI.balance(level.getServer(), sign.account());
        }
        // Balance is -1 when there is no sign or account. The config values are whole currency
        // turned into cents, so 12.5 becomes 1250.
        return SellerOffer.cap(balance, Config.SELLER_BALANCE_SHARE.get(),
                Math.round(Config.SELLER_MIN_VALUE.get() * 100), Math.round(Config.SELLER_ANTIQUE_MAX_VALUE.get() * 100));
    }

    /** The shop's balance as the seller's budget cap; the balance is -1 when there is no sign or
     *  account. */
    static long cap(ServerLevel level, BlockPos shop) {
        ShopSignBlockEntity sign = ShopSignBlockEntity.at(level, shop);
        long balance = -1L;
        if (sign != null && sign.account() != null) {
            balance = MoneyAPI.balance(level.getServer(), sign.account());
        }
        return SellerOffer.cap(balance, Config.SELLER_BALANCE_SHARE.get(),
                Math.round(Config.SELLER_MIN_VALUE.get() * 100), Math.round(Config.SELLER_MAX_VALUE.get() * 100));
    }

    public static void setup(ServerLevel level, CitizenEntity c, List<ItemStack> goods, long worth,
                             Haggle.Terms terms) {
        setup(level, c, goods, worth, terms, SellerOffer.Type.SMALL);
    }

    public static void setup(ServerLevel level, CitizenEntity c, List<ItemStack> goods, long worth,
                             Haggle.Terms terms, SellerOffer.Type type) {
        // A seller is never a collector.
        Customer.setCollector(c, false);
        CompoundTag s = new CompoundTag();
        ListTag list = new ListTag();
        for (ItemStack stack : goods) {
            // Keeps at most MAX_WARES non-empty stacks. The State codec lists goods with the same
            // limit, so a larger offer could not be sent to the screen.
            if (!stack.isEmpty() && list.size() < MAX_WARES) {
                list.add(stack.save(level.registryAccess()));
            }
        }
        s.put(OFFER, list);
        s.putLong(WORTH, worth);
        s.putString(KIND, terms.kind().id());
        s.putLong(ASK, terms.ask());
        s.putLong(LIMIT, terms.limit());
        s.putLong(ASKING, terms.ask());
        s.putInt(ROUNDS, terms.rounds());
        // Patience starts equal to the number of rounds and is then replaced by each reply. On a
        // reply with patience 1 or below, her line switches to "seller_last".
        s.putInt(PATIENCE, terms.rounds());
        s.putLong(LAST_BID, 0L);
        // The SMALL type is never written. Reading back a missing TYPE is how type() yields the
        // small lot.
        if (type != SellerOffer.Type.SMALL) {
            s.putString(TYPE, type.id());
        }
        Customer.data(c).put(SELLER, s);
    }

    // ---- Haggling (server) -------------------------------------------------------------------------

    /** What the player sends. */
    public enum Action {
        /** The player's counter-bid. */
        BID,
        ACCEPT,
        DECLINE
    }

    /** What the server did, for anything that wants to hear it. */
    public enum Result {
        /** Not allowed to do business there. */
        INVALID,
        NO_MONEY,
        COUNTER,
        DEAL,
        GONE,
        /** Opened a fresh haggle. */
        OPENED
    }

    /** The shop sign when the player may deal with this waiting seller from where they stand, else null. */
    @Nullable
    static ShopSignBlockEntity check(ServerLevel level, ServerPlayer player, @Nullable CitizenEntity c) {
        // Every check here must pass: she is alive, a customer and a seller, waiting on the owner,
        // and still carrying goods. Otherwise there is nothing to deal over.
        if (c == null || !c.isAlive() || !Customer.is(c) || !is(c)
                || !"wait_owner".equals(Customer.state(c))
                || offer(level, c).isEmpty()) {
            return null;
        }
        BlockPos shop = Customer.shop(c);
        ShopSignBlockEntity sign = shop == null ? null : ShopSignBlockEntity.at(level, shop);
        if (sign == null) {
            return null;
        }
        // Only this failure tells the player why; the other rejections return null silently.
        if (!sign.mayManage(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.store.seller.not_owner",
                    sign.ownerName()), true);
            return null;
        }
        // Compares squared distances to avoid a square root: with REACH 8.0, anything beyond 64 is
        // out of reach.
        if (player.level() != level || player.distanceToSqr(c) > REACH * REACH) {
            return null;
        }
        return sign;
    }

    /** The first seller waiting on the owner at {@code shop}. */
    @Nullable
    static CitizenEntity waiting(ServerLevel level, BlockPos shop) {
        // Searches 96 blocks around the shop. A seller bound to this shop but farther away is not
        // found.
        for (CitizenEntity c : CitizenAPI.find(level, new AABB(shop).inflate(96), Customer.ROLE)) {
            if (is(c) && "wait_owner".equals(Customer.state(c))
                    && shop.equals(Customer.shop(c))) {
                return c;
            }
        }
        return null;
    }

    /** EVERY seller waiting on the owner at {@code shop}. */
    static List<CitizenEntity> allWaiting(ServerLevel level, BlockPos shop) {
        List<CitizenEntity> out = new ArrayList<>();
        for (CitizenEntity c : CitizenAPI.find(level, new AABB(shop).inflate(96), Customer.ROLE)) {
            if (is(c) && "wait_owner".equals(Customer.state(c)) && shop.equals(Customer.shop(c))) {
                out.add(c);
            }
        }
        return out;
    }

    /** Open her book: she states HER asking price. */
    public static Result open(ServerLevel level, ServerPlayer player, CitizenEntity c) {
        ShopSignBlockEntity sign = check(level, player, c);
        if (sign == null) {
            return Result.INVALID;
        }
        Customer.keepWaiting(level, c);
        // Only true before any bid, since setup writes LAST_BID as 0 and every stored bid is at
        // least 1.
        boolean first = seller(c).getLong(LAST_BID) <= 0;
        // On the first round a lot other than the small one opens with its own type-specific line,
        // when one is voiced.
        SellerOffer.Type type = type(c);
        Component line = Component.empty();
        if (first && type != SellerOffer.Type.SMALL) {
            line = say(level, c, "seller_ask_" + type.id(), asking(c), false);
        }
        // say() returns an empty line when she has no speech for the occasion. A lot without its
        // own opening line therefore falls back to the general one.
        if (line.getString().isEmpty()) { // no type-specific line
            line = say(level, c, first ? "seller_ask" : "seller_waiting", asking(c), false);
        }
        send(level, player, c, sign, line, false);
        return Result.OPENED;
    }

    static void handleAct(Act payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.level() instanceof ServerLevel level)) {
                return;
            }
            Action[] actions = Action.values();
            // The action arrives as an ordinal of Action, so the order of the enum constants is
            // part of the wire format. An out-of-range value is dropped here before it can index
            // the array.
            if (payload.action() < 0 || payload.action() >= actions.length) {
                return;
            }
            act(level, player, CitizenAPI.get(level, payload.customer()), actions[payload.action()],
                    payload.amount());
        });
    }

    /**
     * Handles the player's move in the haggle; a seller who can no longer be dealt with tells the
     * screen she is gone.
     */
    public static Result act(ServerLevel level, ServerPlayer player, @Nullable CitizenEntity c,
                             Action action, long amount) {
        ShopSignBlockEntity sign = check(level, player, c);
        if (sign == null) {
            if (c != null && is(c)) {
                sendGone(player, c);
            }
            return Result.INVALID;
        }
        // Keeps her in the waiting state before the move is handled.
        Customer.keepWaiting(level, c);
        CompoundTag s = seller(c);
        long asking = s.getLong(ASKING);

        switch (action) {
            case ACCEPT -> {
                return deal(level, player, c, sign, asking);
            }
            case DECLINE -> {
                Component line = say(level, c, "seller_declined", asking, true);
                Customer.leave(level, c, null);
                send(level, player, c, sign, line, true);
                return Result.GONE;
            }
            case BID -> {
            }
        }

        // Clamps the client's bid into 1..MAX_BID before haggling. A zero or negative amount
        // becomes 1, and 200_000_000 becomes 100_000_000. Because a stored bid is therefore never
        // below 1, LAST_BID > 0 reliably means at least one bid was made.
        long bid = Math.max(1, Math.min(MAX_BID, amount));
        Haggle.Reply reply = Haggle.bid(terms(c), asking, s.getInt(PATIENCE), bid,
                Config.SELLER_INSULT.get());
        switch (reply.outcome()) {
            case DEAL -> {
                return deal(level, player, c, sign, reply.price());
            }
            case INSULTED -> {
                // An insult costs more mood than a walk-off (-15 against -5) and also records a
                // complaint on the sign.
                CitizenAPI.changeMood(c, -15);
                sign.complaint();
                Component line = say(level, c, "seller_insulted", asking, true);
                Customer.leave(level, c, null);
                send(level, player, c, sign, line, true);
                return Result.GONE;
            }
            case WALKS -> {
                CitizenAPI.changeMood(c, -5);
                Component line = say(level, c, "seller_walks", asking, true);
                Customer.leave(level, c, null);
                send(level, player, c, sign, line, true);
                return Result.GONE;
            }
            default -> {
                s.putLong(ASKING, reply.price());
                s.putInt(PATIENCE, reply.patience());
                s.putLong(LAST_BID, bid);
                boolean annoyed = reply.outcome() == Haggle.Outcome.ANNOYED;
                if (annoyed) {
                    CitizenAPI.changeMood(c, -5);
                }
                // The last-round line takes precedence over the annoyed line.
                String occasion = reply.patience() <= 1 ? "seller_last"
                        : annoyed ? "seller_annoyed" : "seller_counter";
                Component line = say(level, c, occasion, reply.price(), false);
                send(level, player, c, sign, line, false);
                return Result.COUNTER;
            }
        }
    }

    /**
     * The deal landing:
     * <ol>
     *   <li><b>Withdraw the price first.</b> A refusal hands over nothing.</li>
     *   <li><b>A piece is taken from its source;</b> if it is gone, the price is refunded and she walks.</li>
     *   <li><b>Then clear her offer</b> and hand the cards to the player.</li>
     * </ol>
     */
    private static Result deal(ServerLevel level, ServerPlayer player, CitizenEntity c,
                               ShopSignBlockEntity sign, long price) {
        // Pays from the shop's account, or from the player's own when the sign has none. send()
        // uses the same choice, so the balance shown matches the account charged.
        AccountId account = sign.account() != null ? sign.account() : MoneyAPI.accountOf(player);
        // The balance test runs first and short-circuits, so a withdrawal is only attempted when
        // the account appears to cover the price. Either failure leaves her offer untouched and
        // the screen open with status "no_money".
        if (MoneyAPI.balance(level.getServer(), account) < price
                || !MoneyAPI.withdraw(level.getServer(), account, price).success()) {
            player.displayClientMessage(Component.translatable("tcgpacks.store.seller.no_money",
                    MoneyAPI.format(price)).withStyle(ChatFormatting.RED), true);
            send(level, player, c, sign, Component.empty(), false, "no_money");
            return Result.NO_MONEY;
        }
        List<ItemStack> goods = offer(level, c);
        CompoundTag s = seller(c);
        // A piece changes hands by TAKING it from its source; only what that hands back goes to the player.
        ResourceLocation source = source(c);
        if (source != null) {
            UUID token = s.getUUID(TOKEN);
            List<ItemStack> given = PieceSeller.sold(level, source, token, goods, player);
            // Provenance is cleared whatever sold() returned. After this neither the refund path
            // nor a later leaving() can hand the piece back to its source a second time.
            s.remove(SOURCE);
            s.remove(TOKEN);
            if (given == null) {
                // The piece is no longer at its source: refund the price and walk off.
                MoneyAPI.refund(level.getServer(), account, price);
                s.put(OFFER, new ListTag());
                player.displayClientMessage(Component.translatable("tcgpacks.store.seller.piece_gone")
                        .withStyle(ChatFormatting.RED), true);
                Component line = say(level, c, "seller_walks", price, true);
                Customer.leave(level, c, null);
                send(level, player, c, sign, line, true);
                return Result.GONE;
            }
            goods = given;
        }
        // Clearing the offer here makes check() reject any further act on this seller, because
        // check() requires a non-empty offer.
        s.put(OFFER, new ListTag());
        s.putLong(ASKING, price); // the ask is spent — same deal can't be paid twice
        SellerSummary summary = SellerSummary.of(type(c), goods, Market.today(level));
        long count = summary.count();
        // Into the inventory; whatever doesn't fit is dropped at the player's feet.
        for (ItemStack stack : goods) {
            // Works on a copy, so add() shrinking the stack cannot alter the entries of goods.
            ItemStack give = stack.copy();
            // add() shrinks the stack it is given. A partly stored stack is left non-empty, so
            // both a refusal and a remainder end up dropped at the player's feet.
            if (!player.getInventory().add(give) || !give.isEmpty()) {
                player.drop(give, false);
            }
        }
        player.containerMenu.broadcastChanges();
        sign.sale();
        CitizenAPI.changeMood(c, 5);
        CitizenAPI.experience(c, player, 1);
        level.playSound(null, c.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.NEUTRAL,
                0.8F, 1.4F);
        player.sendSystemMessage(Component.translatable("tcgpacks.store.seller.bought",
                c.getDisplayName().getString(), count, MoneyAPI.format(price)).withStyle(ChatFormatting.GREEN));
        Component line = say(level, c, "seller_deal", price, true);
        Customer.leave(level, c, null);
        send(level, player, c, sign, line, true, "deal");
        return Result.DEAL;
    }

    /** Her line for the occasion, also shown as a bubble when asked; empty when she has none. */
    static Component say(ServerLevel level, CitizenEntity c, String occasion, long price, boolean bubble) {
        Component line = CitizenAPI.speech(c, occasion, null, MoneyAPI.format(price));
        if (line == null) {
            return Component.empty();
        }
        if (bubble) {
            CitizenAPI.bubble(c, line, 0);
        }
        return line;
    }

    private static void send(ServerLevel level, ServerPlayer player, CitizenEntity c,
                             ShopSignBlockEntity sign, Component line, boolean done) {
        // A finished haggle defaults to status "gone"; an ongoing one sends no status.
        send(level, player, c, sign, line, done, done ? "gone" : "");
    }

    private static void send(ServerLevel level, ServerPlayer player, CitizenEntity c,
                             ShopSignBlockEntity sign, Component line, boolean done, String status) {
        CompoundTag s = seller(c);
        AccountId account = sign.account() != null ? sign.account() : MoneyAPI.accountOf(player);
        List<ItemStack> goods = offer(level, c);
        State state = new State(c.getUUID(), c.getDisplayName().getString(),
                type(c).id(), goods, s.getLong(ASK), s.getLong(ASKING), s.getLong(LAST_BID),
                s.getInt(PATIENCE), s.getInt(ROUNDS), MoneyAPI.balance(level.getServer(), account),
                line, status, done);
        // A failed send is only logged. The haggle changes already written to her data stay in
        // place.
        try {
            PacketDistributor.sendToPlayer(player, state);
        } catch (RuntimeException e) {
            TCGPacks.LOGGER.debug("Haggle state not sent to {}", player.getName().getString(), e);
        }
    }

    /** Tells the player's screen that she is gone. */
    private static void sendGone(ServerPlayer player, CitizenEntity c) {
        try {
            PacketDistributor.sendToPlayer(player, new State(c.getUUID(), c.getDisplayName().getString(),
                    type(c).id(), List.of(), 0, 0, 0, 0, 0, 0,
                    Component.empty(), "gone", true));
        } catch (RuntimeException ignored) {
        }
    }

    // ---- Prices --------------------------------------------------------------------------------------

    /** The lot value, in cents, from which a lot counts as big. */
    public static long bigLot() {
        // A config value of 250.0 gives 25000 cents.
        return Math.round(Config.SELLER_BIG_LOT_VALUE.get() * 100);
    }

    /** One card's value at today's market. */
    public static long value(Level level, ItemStack stack) {
        return SellerOffer.worth(Market.today(level), stack);
    }

    // ---- The wire ----------------------------------------------------------------------------------

    /**
     * The haggle state sent to the player's screen.
     *
     * <p>The goods are sent whole, up to 64 cards.
     */
    public record State(UUID customer, String name, String lot, List<ItemStack> goods, long ask,
                        long asking, long lastBid, int patience, int rounds, long balance,
                        Component line, String status, boolean done) implements CustomPacketPayload {

        public static final Type<State> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("tcgpacks", "seller_state"));

        public static final StreamCodec<RegistryFriendlyByteBuf, State> STREAM_CODEC = StreamCodec.of(
                (buf, s) -> {
                    UUIDUtil.STREAM_CODEC.encode(buf, s.customer());
                    ByteBufCodecs.stringUtf8(64).encode(buf, s.name());
                    ByteBufCodecs.stringUtf8(32).encode(buf, s.lot());
                    ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(MAX_WARES))
                            .encode(buf, s.goods());
                    buf.writeVarLong(s.ask());
                    buf.writeVarLong(s.asking());
                    buf.writeVarLong(s.lastBid());
                    buf.writeVarInt(s.patience());
                    buf.writeVarInt(s.rounds());
                    buf.writeVarLong(s.balance());
                    ComponentSerialization.STREAM_CODEC.encode(buf, s.line());
                    ByteBufCodecs.stringUtf8(16).encode(buf, s.status());
                    buf.writeBoolean(s.done());
                },
                buf -> new State(UUIDUtil.STREAM_CODEC.decode(buf),
                        ByteBufCodecs.stringUtf8(64).decode(buf),
                        ByteBufCodecs.stringUtf8(32).decode(buf),
                        ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(MAX_WARES)).decode(buf),
                        buf.readVarLong(), buf.readVarLong(), buf.readVarLong(),
                        buf.readVarInt(), buf.readVarInt(), buf.readVarLong(),
                        ComponentSerialization.STREAM_CODEC.decode(buf),
                        ByteBufCodecs.stringUtf8(16).decode(buf),
                        buf.readBoolean()));

        /** The lot type named by {@code lot}. */
        public SellerOffer.Type lotType() {
            return SellerOffer.Type.byId(lot);
        }

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** The player's move. */
    public record Act(UUID customer, int action, long amount) implements CustomPacketPayload {

        public static final Type<Act> TYPE = new Type<>(
                ResourceLocation.fromNamespaceAndPath("tcgpacks", "seller_act"));

        /**
         * Field order here defines the wire layout of Act, matching the client's encoder.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Act> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Act::customer,
                ByteBufCodecs.VAR_INT, Act::action,
                ByteBufCodecs.VAR_LONG, Act::amount,
                Act::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }
}
