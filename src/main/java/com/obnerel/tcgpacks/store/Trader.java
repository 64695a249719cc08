package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Market;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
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
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The trade proposal: a seller turns up at a shop with a few cards and asks for a specific product off the
 * shelves, with cash going one way or the other on top. The deal is settled by the shop's proprietor through
 * the trade screen, {@link #check guarded} so the seller must still be waiting and the product still stocked.
 */
public final class Trader {

    static final String TRADE = "Trade";
    private static final String OFFER = "Offer";
    private static final String WORTH = "Worth";
    private static final String WANTS = "Wants";
    private static final String CASH = "Cash";
    private static final String KIND = "Kind";

    /** Most cards a seller offers in one trade. */
    public static final int MAX_OFFER = 3;

    private Trader() {}

    public static boolean is(CitizenEntity c) {
        return Customer.data(c).contains(TRADE, Tag.TAG_COMPOUND);
    }

    private static CompoundTag trade(CitizenEntity c) {
        return Customer.data(c).getCompound(TRADE);
    }

    /** The cards the seller puts on the table. */
    public static List<ItemStack> offer(Level level, CitizenEntity c) {
        // A missing list reads as empty, and stacks that parse as empty are left out.
        ListTag list = trade(c).getList(OFFER, Tag.TAG_COMPOUND);
        List<ItemStack> out = new ArrayList<>(list.size());
        for (int i = 0; i < list.size(); i++) {
            ItemStack stack = ItemStack.parseOptional(level.registryAccess(), list.getCompound(i));
            if (!stack.isEmpty()) out.add(stack);
        }
        return out;
    }

    @Nullable
    public static Product wants(CitizenEntity c) {
        CompoundTag t = trade(c);
        return t.contains(WANTS, Tag.TAG_COMPOUND) ? Product.load(t.getCompound(WANTS)) : null;
    }

    /** What changes hands on top of the cards: positive the seller pays the player, negative the player pays
     *  the seller, zero a straight swap. */
    public static long cash(CitizenEntity c) {
        // A missing value reads as 0, a straight swap.
        return trade(c).getLong(CASH);
    }

    /** Spawns a trading seller, gated by the rules of {@link #tradePrice}. Null when the shop has nothing the
     *  seller would trade for, or no offer could be put together. */
    @Nullable
    public static CitizenEntity spawn(ServerLevel level, BlockPos spot, BlockPos shop) {
        ShopSignBlockEntity sign = ShopSignBlockEntity.at(level, shop);
        if (sign == null) return null;
        RandomSource random = level.getRandom();

        Product wanted = pickWanted(level, sign, random);
        if (wanted == null) return null; // nothing on the shelves they'd trade for
        long asked = priceIn(level, sign, wanted);
        long market = wanted.market(level);
        long exchangeValue = tradePrice(market, asked);
        if (exchangeValue < 0) return null; // worthless or inflated

        // The offer aims at 60-120% of the wanted product's market price, made of released, non-antique cards
        // other than the wanted card itself.
        LocalDate day = Market.today(level);
        // A market of 1000 gives a target between 600 and 1200.
        long target = Math.round(market * (0.6 + random.nextDouble() * 0.6));
        List<ItemStack> offer = offerFor(day, target, wanted, random);
        long offerWorth = 0;
        // Negative worths count as zero and each stack counts per item. If the total is not
        // positive, no seller is spawned.
        for (ItemStack stack : offer) offerWorth += Math.max(0, SellerOffer.worth(day, stack)) * stack.getCount();
        if (offer.isEmpty() || offerWorth <= 0) return null;

        Haggle.Kind kind = Haggle.Kind.of(random.nextDouble(),
                Config.SELLER_EXPERT_SHARE.get(), Config.SELLER_CLUELESS_SHARE.get());

        // The citizen is spawned only after the want and the offer are settled, so a failed offer
        // leaves nothing behind.
        CitizenEntity c = Customer.spawn(level, spot, shop);
        if (c == null) return null;
        long cash = cash(kind, offerWorth, exchangeValue, random);
        setup(level, c, offer, offerWorth, wanted, cash, kind);
        return c;
    }

    /** The cash on top of the offer: the price less how much the seller believes the hand is worth, rounded
     *  to tens. An expert counts the hand near exact, a typical seller settles around fair, and a clueless one
     *  prices by feel in a wide band. */
    static long cash(Haggle.Kind kind, long offerWorth, long price, RandomSource random) {
        double believed = switch (kind) {
            case EXPERT -> 0.95 + random.nextDouble() * 0.10;          // 0.95..1.05: knows the hand, a couple of percent either way
            // Log-uniform between 0.5 and 1.8, so overvaluing and undervaluing are about equally
            // likely on a ratio scale, centred near 0.95.
            case CLUELESS -> Math.exp(Math.log(0.5) + random.nextDouble()
                    * (Math.log(1.8) - Math.log(0.5)));               // sometimes far over, sometimes far under
            default -> 0.85 + random.nextDouble() * 0.35;              // fair within a bargaining band
        };
        long cash = price - Math.round(offerWorth * believed);
        // Rounds to the nearest ten. For example, price 237, worth 180 and belief 1.0 give 57,
        // which becomes 60.
        return Math.round(cash / 10.0) * 10;
    }

    /** What the wanted product is worth in the trade, or -1 when the deal shouldn't be made: no market price,
     *  or an ask above {@link Config#MAX_MARKUP} times the market. An ask below the market counts as the
     *  market. */
    static long tradePrice(long market, long asked) {
        if (market <= 0) return -1;
        // A markup below 1 is treated as 1, so an ask at market is always allowed. For example,
        // market 200 and markup 1.5 give a cap of 300: an ask of 320 gives -1, 250 gives 250 and
        // 150 gives 200.
        long cap = Math.round(market * Math.max(1.0, Config.MAX_MARKUP.get()));
        if (asked > cap) return -1;
        return Math.max(market, asked);
    }

    /** The seller's ask: a random product in stock on one of the shop's non-bulk shelves, not an extension
     *  product, and priced so that {@link #tradePrice} allows the trade. Null when there is none. */
    @Nullable
    static Product pickWanted(ServerLevel level, ShopSignBlockEntity sign, RandomSource random) {
        List<Product> kinds = new ArrayList<>();
        for (BlockPos pos : sign.scan().shelves()) {
            // Unloaded shelves and bulk shelves never supply a want.
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof Stock stock) || stock.bulk()) continue;
            for (Product p : stock.products()) {
                // Out-of-stock and extension products are skipped. Duplicates across shelves are
                // counted once, so each distinct product is equally likely to be picked.
                if (stock.count(p) <= 0 || p.isExt() || kinds.contains(p)) continue;
                // tradePrice returns -1 or at least a positive market, so "> 0" here accepts
                // exactly what spawn's "< 0" test lets through.
                if (tradePrice(p.market(level), stock.priceIn(sign, p)) > 0) kinds.add(p);
            }
        }
        return kinds.isEmpty() ? null : kinds.get(random.nextInt(kinds.size()));
    }

    /** The price of {@code p} as read off the first loaded shelf that stocks it, falling back to the sign's
     *  price when no shelf has it. */
    static long priceIn(ServerLevel level, ShopSignBlockEntity sign, Product p) {
        // The first loaded shelf holding the product sets the price, so shelves with different
        // prices resolve by scan order.
        for (BlockPos pos : sign.scan().shelves()) {
            if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof Stock stock)) continue;
            if (stock.count(p) > 0) return stock.priceIn(sign, p);
        }
        return sign.price(p);
    }

    /** The seller's hand, worth roughly {@code target}: up to {@link #MAX_OFFER} random released prints from
     *  non-antique sets, never the wanted card, each the priciest of the draws that fits within 10% over the
     *  room left, stopping once the hand reaches 85% of the target. */
    static List<ItemStack> offerFor(LocalDate day, long target, Product wanted, RandomSource random) {
        List<CardSet> sets = new ArrayList<>(SellerOffer.released(day));
        sets.removeIf(CardSet::antique);
        List<ItemStack> out = new ArrayList<>();
        // With no sets or a non-positive target the hand is empty.
        if (sets.isEmpty() || target <= 0) return out;

        long sum = 0;
        // A target of 1000 stops the hand once the cards reach 850. At most MAX_OFFER cards are
        // added, even if the hand falls short.
        for (int piece = 0; piece < MAX_OFFER && sum < target * 0.85; piece++) {
            long room = target - sum;
            CardData best = null;
            Variant bestPrint = Variant.UNLIMITED;
            long bestPrice = -1;
            // Each card is the priciest fitting draw out of 300 random draws, not the priciest
            // fitting card overall.
            for (int draw = 0; draw < 300; draw++) {
                CardSet set = sets.get(random.nextInt(sets.size()));
                // A set with no cards uses up a draw without adding anything.
                if (set.cards().isEmpty()) continue;
                CardData card = set.cards().get(random.nextInt(set.cards().size()));
                List<Variant> prints = SellerOffer.prints(day, card);
                // A card with no listed prints falls back to UNLIMITED.
                Variant print = prints.isEmpty() ? Variant.UNLIMITED
                        : prints.get(random.nextInt(prints.size()));
                long p = Market.cardPrice(day, card, print);
                // A room of 400 lets a card priced up to 440 in. Unpriced cards and the wanted
                // card itself never enter the hand.
                if (p <= 0 || p > room * 1.1 || Product.card(card, print).equals(wanted)) continue;
                if (p > bestPrice) {
                    best = card;
                    bestPrint = print;
                    bestPrice = p;
                }
            }
            // The hand may be shorter than MAX_OFFER, or empty, which makes spawn return null.
            if (best == null) break; // nothing else fits in the room left
            out.add(CardItem.stack(best, bestPrint));
            sum += bestPrice;
        }
        return out;
    }

    public static void setup(ServerLevel level, CitizenEntity c, List<ItemStack> offer, long offerWorth,
            Product wants, long cash, Haggle.Kind kind) {
        Customer.setCollector(c, false);
        CompoundTag t = new CompoundTag();
        ListTag list = new ListTag();
        for (ItemStack stack : offer) {
            // The trade screen codec carries at most MAX_OFFER stacks, so the stored offer is
            // capped to match and empty stacks are dropped.
            if (!stack.isEmpty() && list.size() < MAX_OFFER) list.add(stack.save(level.registryAccess()));
        }
        t.put(OFFER, list);
        t.putLong(WORTH, offerWorth);
        t.put(WANTS, wants.save());
        t.putLong(CASH, cash);
        t.putString(KIND, kind.id());
        Customer.data(c).put(TRADE, t);
    }

    // ---- the shop-side offer screen ----

    public enum Action {ACCEPT, DECLINE}

    public enum Result {
        /** Seller not here, not a trader, not this shop's, or the player isn't the proprietor. */
        INVALID,
        /** The offer was put on the table. */
        OPENED,
        /** The product was sold elsewhere while they waited — no deal, they head off. */
        SOLD_MEANWHILE,
        /** The player owes money and the account can't cover it — nothing changes hands. */
        NO_MONEY,
        /** Done: the cards and the cash, if any, changed hands. */
        TRADED,
        /** The seller walked off after the trade was declined. */
        GONE
    }

    /** What the trade screen needs to draw — the seller's name, the offer, the ask and the money side. */
    public record State(UUID customer, String name, List<ItemStack> offer, long offerWorth,
            ItemStack wanted, Component wantedName, long wantedMarket, long wantedPrice, long cash,
            Component line, String status, boolean done)
            implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<State> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "trade_state"));
        public static final StreamCodec<RegistryFriendlyByteBuf, State> STREAM_CODEC = StreamCodec.of(
                (buf, s) -> {
                    UUIDUtil.STREAM_CODEC.encode(buf, s.customer());
                    // The name must fit in 64 characters and the status in 16.
                    ByteBufCodecs.stringUtf8(64).encode(buf, s.name());
                    ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(MAX_OFFER)).encode(buf, s.offer());
                    buf.writeVarLong(s.offerWorth());
                    ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s.wanted());
                    ComponentSerialization.STREAM_CODEC.encode(buf, s.wantedName());
                    buf.writeVarLong(s.wantedMarket());
                    buf.writeVarLong(s.wantedPrice());
                    // Cash can be negative, so it is sent as a fixed-width long rather than a
                    // var-long.
                    buf.writeLong(s.cash());
                    ComponentSerialization.STREAM_CODEC.encode(buf, s.line());
                    ByteBufCodecs.stringUtf8(16).encode(buf, s.status());
                    buf.writeBoolean(s.done());
                },
                buf -> new State(
                        UUIDUtil.STREAM_CODEC.decode(buf),
                        ByteBufCodecs.stringUtf8(64).decode(buf),
                        ItemStack.OPTIONAL_STREAM_CODEC.apply(ByteBufCodecs.list(MAX_OFFER)).decode(buf),
                        buf.readVarLong(),
                        ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
                        ComponentSerialization.STREAM_CODEC.decode(buf),
                        buf.readVarLong(),
                        buf.readVarLong(),
                        buf.readLong(),
                        ComponentSerialization.STREAM_CODEC.decode(buf),
                        ByteBufCodecs.stringUtf8(16).decode(buf),
                        buf.readBoolean()));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Accept or decline the trade (player → server). {@code action} is the {@link Action} ordinal. */
    public record Act(UUID customer, int action) implements CustomPacketPayload {
        public static final CustomPacketPayload.Type<Act> TYPE =
                new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "trade_act"));
        public static final StreamCodec<RegistryFriendlyByteBuf, Act> STREAM_CODEC = StreamCodec.composite(
                UUIDUtil.STREAM_CODEC, Act::customer,
                ByteBufCodecs.VAR_INT, Act::action, Act::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** Re-checks a trade: still a live {@code wait_owner} trader with an offer and a want, the player may
     *  manage the shop (told otherwise), and the player is within 8 blocks in the same level. Returns the
     *  shop's sign, or null otherwise. */
    @Nullable
    static ShopSignBlockEntity check(ServerLevel level, ServerPlayer player, @Nullable CitizenEntity c) {
        // Every condition is re-read from the seller's stored data, so a seller who moved on, lost
        // the offer or lost the want is rejected.
        if (c == null || !c.isAlive() || !Customer.is(c) || !is(c)
                || !"wait_owner".equals(Customer.state(c)) || offer(level, c).isEmpty() || wants(c) == null) {
            return null;
        }
        BlockPos shop = Customer.shop(c);
        ShopSignBlockEntity sign = shop == null ? null : ShopSignBlockEntity.at(level, shop);
        if (sign == null) return null;
        if (!sign.mayManage(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.store.seller.not_owner",
                    sign.ownerName()), true);
            return null;
        }
        // 64 is 8 blocks squared.
        if (player.level() != level || player.distanceToSqr(c) > 64.0) return null;
        return sign;
    }

    /** Open the trade: keep the seller waiting and send the offer to the player's trade screen. */
    public static Result open(ServerLevel level, ServerPlayer player, CitizenEntity c) {
        ShopSignBlockEntity sign = check(level, player, c);
        if (sign == null) return Result.INVALID;
        // The seller is kept waiting before the screen opens.
        Customer.keepWaiting(level, c);
        // The ask line gets the cash as an unsigned amount.
        send(level, player, c, sign, Seller.say(level, c, "trade_ask", Math.abs(cash(c)), false), "");
        return Result.OPENED;
    }

    static void handleAct(Act payload, IPayloadContext context) {
        // The handling runs as queued work rather than inline in the payload handler.
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)
                    || !(player.level() instanceof ServerLevel level)) return;
            Action[] actions = Action.values();
            // An out-of-range ordinal from the client is dropped before it can index the array.
            if (payload.action() < 0 || payload.action() >= actions.length) return;
            CitizenEntity c = CitizenAPI.get(level, payload.customer());
            act(level, player, c, actions[payload.action()]);
        });
    }

    public static Result act(ServerLevel level, ServerPlayer player, @Nullable CitizenEntity c, Action action) {
        ShopSignBlockEntity sign = check(level, player, c);
        if (sign == null) {
            // A seller who is still a trader but fails the check gets a "gone" state sent, so an
            // open screen can close.
            if (c != null && is(c)) sendGone(player, c);
            return Result.INVALID;
        }
        if (action == Action.DECLINE) {
            Component line = Seller.say(level, c, "trade_declined", 0L, true);
            Customer.leave(level, c, null);
            send(level, player, c, sign, line, "gone");
            return Result.GONE;
        }
        return accept(level, player, c, sign);
    }

    /** Settle the trade: take the shelved product, hand over the seller's cards, move the cash. */
    private static Result accept(ServerLevel level, ServerPlayer player, CitizenEntity c, ShopSignBlockEntity sign) {
        Product wanted = wants(c);
        // Both values are read before anything changes, since the seller's data is altered below.
        long cash = cash(c);

        // The product is looked up first: a seller whose want sold to somebody else walks off without any
        // money moving.
        Stock from = null;
        for (BlockPos pos : sign.scan().shelves()) {
            if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof Stock stock && stock.count(wanted) > 0) {
                from = stock;
                break;
            }
        }
        if (from == null) {
            Component line = Seller.say(level, c, "trade_sold", 0L, true);
            CitizenAPI.changeMood(c, -5);
            Customer.leave(level, c, null);
            send(level, player, c, sign, line, "sold");
            return Result.SOLD_MEANWHILE;
        }

        // Then the player's side of the ledger: money owed is verified and taken before any cards move.
        AccountId account = sign.account() != null ? sign.account() : MoneyAPI.accountOf(player);
        // Only money the player owes is taken up front. The balance is checked and the withdrawal
        // result is checked too, so no cards move unless the money has actually left the account.
        if (cash < 0
                && (MoneyAPI.balance(level.getServer(), account) < -cash
                    || !MoneyAPI.withdraw(level.getServer(), account, -cash).success())) {
            player.displayClientMessage(Component.translatable("tcgpacks.store.seller.no_money",
                    MoneyAPI.format(-cash)).withStyle(ChatFormatting.RED), true);
            // "no_money" keeps the screen open (not done), so the player can retry.
            send(level, player, c, sign, Component.empty(), "no_money");
            return Result.NO_MONEY;
        }

        ItemStack piece = from.takeOne(wanted);
        // If the shelf yields nothing, the exact amount withdrawn above is refunded before the
        // seller leaves.
        if (piece.isEmpty()) { // nothing could be taken: refund and treat as sold
            if (cash < 0) MoneyAPI.refund(level.getServer(), account, -cash);
            Component line = Seller.say(level, c, "trade_sold", 0L, true);
            Customer.leave(level, c, null);
            send(level, player, c, sign, line, "sold");
            return Result.SOLD_MEANWHILE;
        }

        List<ItemStack> offer = offer(level, c);
        // The offer is cleared before any card is handed out, so a second accept for the same
        // seller fails check() on its empty offer and can't pay out twice.
        trade(c).put(OFFER, new ListTag());
        for (ItemStack stack : offer) {
            ItemStack give = stack.copy();
            // Whatever the inventory can't take, including a partly added remainder, is dropped at
            // the player.
            if (!player.getInventory().add(give) || !give.isEmpty()) player.drop(give, false);
        }
        player.containerMenu.broadcastChanges();
        // Money owed to the player is paid only after the product has been taken and the cards
        // handed over.
        if (cash > 0) MoneyAPI.deposit(level.getServer(), account, cash);
        sign.sale();
        CitizenAPI.changeMood(c, 5);
        CitizenAPI.experience(c, player, 1);
        level.playSound(null, c.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.NEUTRAL,
                0.8f, 1.6f);
        // The message key carries the direction of the cash, so the amount is shown unsigned.
        player.sendSystemMessage(Component.translatable(
                cash > 0 ? "tcgpacks.store.trade.done_paid"
                        : cash < 0 ? "tcgpacks.store.trade.done_paying"
                        : "tcgpacks.store.trade.done",
                c.getDisplayName().getString(), wanted.name(), offer.size(), MoneyAPI.format(Math.abs(cash)))
                .withStyle(ChatFormatting.GREEN));
        Component line = Seller.say(level, c, "trade_deal", 0L, true);
        Customer.leave(level, c, null);
        send(level, player, c, sign, line, "deal");
        return Result.TRADED;
    }

    /** A stack showing a product on the trade screen — one card, one sealed product, or one box/pack. */
    static ItemStack sample(Product p) {
        if (p.isCard()) {
            CardData card = p.cardData();
            return card == null ? ItemStack.EMPTY : CardItem.stack(card, p.variant());
        }
        if (p.isSealed()) {
            return p.sealedProduct() == null ? ItemStack.EMPTY
                    : SealedProductItem.stack(p.sealedProduct(), RandomSource.create(0L));
        }
        CardSet set = CardSets.get(p.setId());
        if (set == null) return ItemStack.EMPTY;
        return p.isDisplay()
                ? BoosterBoxItem.stack(set.id(), p.variant(), 0L, null)
                : BoosterPackItem.stack(set, p.variant(), 0L);
    }

    // ---- wire ----

    private static void send(ServerLevel level, ServerPlayer player, CitizenEntity c, ShopSignBlockEntity sign,
            Component line, String status) {
        Product wanted = wants(c);
        List<ItemStack> offer = offer(level, c);
        long offerWorth = 0;
        // Worth is recomputed from the cards the seller still holds, so it is zero once the trade
        // is done.
        for (ItemStack stack : offer) offerWorth += Math.max(0, Seller.value(level, stack)) * stack.getCount();
        State state = new State(
                c.getUUID(), c.getDisplayName().getString(),
                offer, offerWorth,
                wanted == null ? ItemStack.EMPTY : sample(wanted),
                wanted == null ? Component.empty() : wanted.name(),
                wanted == null ? 0 : wanted.market(level),
                wanted == null ? 0 : priceIn(level, sign, wanted),
                cash(c),
                line, status, !status.isEmpty() && !"no_money".equals(status));
        try {
            PacketDistributor.sendToPlayer(player, state);
        } catch (RuntimeException e) { // no network handler
            TCGPacks.LOGGER.debug("Trade state not sent to {}", player.getName().getString(), e);
        }
    }

    private static void sendGone(ServerPlayer player, CitizenEntity c) {
        try {
            PacketDistributor.sendToPlayer(player, new State(c.getUUID(), c.getDisplayName().getString(),
                    List.of(), 0, ItemStack.EMPTY, Component.empty(), 0, 0, 0,
                    Component.empty(), "gone", true));
        } catch (RuntimeException ignored) {}
    }
}
