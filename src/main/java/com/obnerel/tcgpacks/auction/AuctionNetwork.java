/*
 * Carries the auction terminal's traffic between client and server. The client sends an Act with
 * an action index, a lot id and an amount. handleAct runs it on the server thread, checks that the
 * player is near the terminal that opened recorded for them, then lets AuctionHouse bid or collect
 * and replies with a State built by state. A State mirrors the house from the asking player's
 * side: lots and who leads them, up to MAX_RESULTS past results, the premium percent, the player's
 * balance, their pickup count and a short status word. On the client, the State handler passes it
 * to AuctionScreen.show.
 */
package com.obnerel.tcgpacks.auction;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.auction.client.AuctionScreen;
import com.obnerel.tycooncalendar.api.CalendarAPI;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** The auction terminal's wire: one state mirror down, three small requests up. */
@EventBusSubscriber(modid = "tcgpacks")
public final class AuctionNetwork {

  private static final String VERSION = "1";

  /** How many past results are sent to the client. */
  public static final int MAX_RESULTS = 12;

  /** Reach around a terminal, in blocks. */
  public static final double REACH = 8.0D;

  /**
   * Holds the last terminal each player opened, keyed by player UUID. The dimension is stored with
   * the position so atTerminal can reject a player who is in another world. A later open replaces
   * the earlier entry.
   */
  private static final java.util.Map<UUID, net.minecraft.core.GlobalPos> OPENED =
      new java.util.concurrent.ConcurrentHashMap<>();

  private AuctionNetwork() {}

  @SubscribeEvent
  static void register(RegisterPayloadHandlersEvent event) {
    // The string passed to registrar is the network version NeoForge compares between the two
    // sides.
    PayloadRegistrar r = event.registrar("auction_1");
    // Requests travel only from client to server and all go through handleAct.
    r.playToServer(Act.TYPE, Act.STREAM_CODEC, AuctionNetwork::handleAct);
    // State travels only from server to client, and enqueueWork runs show on the client's main
    // thread, not the network thread.
    r.playToClient(State.TYPE, State.STREAM_CODEC,
        (payload, context) -> context.enqueueWork(() -> AuctionScreen.show(payload)));
  }

  /** Push fresh state to one viewer, carrying the status of the action they took. */
  public static void send(ServerPlayer player, String status) {
    // The State is built at send time, so the status word arrives with the numbers as they stand
    // after the action.
    PacketDistributor.sendToPlayer(player, state(player, status));
  }

  /** This player's view of the house. */
  public static State state(
      ServerPlayer player, String status) {
    AuctionHouse house = AuctionHouse.get(player.getServer());
    LocalDate today = CalendarAPI.today(player.getServer());
    List<LotView> lots = new ArrayList<>();
    for (AuctionHouse.LotState l : house.lots()) {
      // Lead tracing: a leader equal to this player gives YOU, any other leader gives
      // OTHER_PLAYER, no leader with price 500 gives BIDDER, and no leader with price 0 gives
      // NONE.
      boolean you = l.leader() != null && l.leader().equals(player.getUUID());
      boolean bidders = l.leader() != null;
      boolean reserve = l.leader() == null && l.price() > 0L;
      Lead lead = bidders ? (you ? Lead.YOU : Lead.OTHER_PLAYER)
          : reserve ? Lead.BIDDER : Lead.NONE;
      // The item is copied so the view never shares the house's stack. yourMax is the leader's
      // ceiling only when this player leads, and 0 otherwise, so other players' limits are not
      // sent.
      lots.add(
          new LotView(l.id(), l.item().copy(), l.estimate(), l.price(), l.minimumBid(), lead.ordinal(),
              l.grail(), you ? l.leaderMax() : 0L));
    }
    // Only the first MAX_RESULTS results are sent.
    List<ResultView> results = new ArrayList<>();
    // house.results() iteration order decides which results are kept; with 20 results, only the
    // first 12 reach the client.
    for (AuctionHouse.Result r : house.results()) {
      if (results.size() >= MAX_RESULTS) {
        break;
      }
      results.add(new ResultView(r.name(), r.hammer(), r.winner(), r.grail()));
    }
    // The premium is a fraction turned into a rounded percent: 0.05 gives 5 and 0.125 gives 13,
    // because 12.5 rounds up. until is the date's ISO text, which fits the 16-character limit of
    // its codec.
    return new State(house.number(), house.until().toString(),
        house.daysLeft(today),
        Math.round(Config.AUCTION_BUYER_PREMIUM.get() * 100.0),
        MoneyAPI.balance(player),
        house.pickups(player.getUUID()).size(), lots, results, status);
  }

  /** A player just got our screen: remember which terminal they opened. */
  public static void opened(ServerPlayer player, net.minecraft.core.BlockPos pos) {
    // immutable() keeps a mutable BlockPos passed in from changing the stored position later.
    OPENED.put(player.getUUID(),
        net.minecraft.core.GlobalPos.of(player.level().dimension(), pos.immutable()));
  }

  /**
   * Is this player within reach of a loaded auction terminal they opened, in the
   * same dimension?
   */
  public static boolean atTerminal(ServerPlayer player) {
    net.minecraft.core.GlobalPos at = OPENED.get(player.getUUID());
    // A missing entry or a different dimension fails before any block lookup.
    if (at == null || !at.dimension().equals(player.level().dimension())) {
      return false;
    }
    net.minecraft.core.BlockPos pos = at.pos();
    // Only loaded positions are inspected, and the block there must still be an AuctionBlock, so a
    // removed terminal fails. Distance is squared and measured to the block centre against REACH
    // squared (64): an offset of (5, 5, 0) gives 50 and passes, while (6, 6, 0) gives 72 and
    // fails.
    return player.level().isLoaded(pos)
        && player.level().getBlockState(pos).getBlock() instanceof AuctionBlock
        && player.distanceToSqr(
            pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= REACH * REACH;
  }

  static void handleAct(
      Act payload, IPayloadContext context) {
    // The work is queued onto the server main thread, where the house and the player's money are
    // read and changed.
    context.enqueueWork(() -> {
      // A context without a server player gets no reply at all.
      if (!(context.player() instanceof ServerPlayer player)) {
        return;
      }
      AuctionHouse house = AuctionHouse.get(player.getServer());
      // Any index outside 0 to 2, such as -1 or 5, is treated as REFRESH.
      Action action = payload.action() >= 0 && payload.action() < Action.values().length
          ? Action.values()[payload.action()]
          : Action.REFRESH;
      String status = "";
      // Refresh works from anywhere; bidding and collecting require being at the terminal.
      if (action != Action.REFRESH && !atTerminal(player)) {
        // Even a too_far reply carries a full, fresh State.
        send(player, "too_far");
        return;
      }
      switch (action) {
        case BID:
          // The bid outcome's enum name, lowercased with Locale.ROOT, becomes the status word, so
          // the text does not depend on the server's locale.
          status = house.bid(player.getServer(), player, payload.lot(), payload.amount(),
              CalendarAPI.today(player.getServer())).name().toLowerCase(java.util.Locale.ROOT);
          break;
        case COLLECT:
          // Any positive count from collect reports collected; zero reports nothing.
          status = house.collect(player) > 0 ? "collected" : "nothing";
          break;
        default:
          // REFRESH lands here and replies with an empty status.
          break;
      }
      send(player, status);
    });
  }

  /** What the client asks the house to do. Anything else is a plain refresh. */
  public enum Action { REFRESH, BID, COLLECT }

  /** Who leads a lot: nobody, you, another player, or an unnamed bidder. */
  public enum Lead { NONE, YOU, OTHER_PLAYER, BIDDER }

  /** The client asks the house to do something for it. */
  public record Act(int action, int lot, long amount)
      implements CustomPacketPayload {

    public static final Type<Act> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "auction_act"));

    /**
     * Fields are written as action, lot, amount in varint form, and read back in that same order.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Act> STREAM_CODEC =
        StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Act::action,
            ByteBufCodecs.VAR_INT, Act::lot,
            ByteBufCodecs.VAR_LONG, Act::amount,
            Act::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }

  /** One lot as its viewer can see it. */
  public record LotView(int id, ItemStack item, long estimate, long price,
      long minimum, int lead, boolean grail, long yourMax) {

    /**
     * The encoder and decoder must keep the same field order, and the lead ordinal travels as a
     * single byte.
     */
    static final StreamCodec<RegistryFriendlyByteBuf, LotView> STREAM_CODEC = StreamCodec.of(
        (buf, v) -> {
          buf.writeVarInt(v.id());
          ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, v.item());
          buf.writeVarLong(v.estimate());
          buf.writeVarLong(v.price());
          buf.writeVarLong(v.minimum());
          buf.writeByte(v.lead());
          buf.writeBoolean(v.grail());
          buf.writeVarLong(v.yourMax());
        },
        buf -> new LotView(buf.readVarInt(),
            ItemStack.OPTIONAL_STREAM_CODEC.decode(buf),
            buf.readVarLong(), buf.readVarLong(), buf.readVarLong(), buf.readByte(),
            buf.readBoolean(), buf.readVarLong()));

    /** The lead as an enum, NONE when out of range. */
    public Lead leading() {
      // A lead byte outside 0 to 3 falls back to NONE instead of throwing.
      return lead >= 0 && lead < Lead.values().length ? Lead.values()[lead] : Lead.NONE;
    }
  }

  /** One past auction result. */
  public record ResultView(String name, long hammer, String winner, boolean grail) {

    static final StreamCodec<RegistryFriendlyByteBuf, ResultView> STREAM_CODEC =
        StreamCodec.of(
            (buf, v) -> {
              // The name is limited to 128 characters and the winner to 64; the codec rejects
              // longer strings.
              ByteBufCodecs.stringUtf8(128).encode(buf, v.name());
              buf.writeVarLong(v.hammer());
              ByteBufCodecs.stringUtf8(64).encode(buf, v.winner());
              buf.writeBoolean(v.grail());
            },
            buf -> new ResultView(
                ByteBufCodecs.stringUtf8(128).decode(buf),
                buf.readVarLong(),
                ByteBufCodecs.stringUtf8(64).decode(buf),
                buf.readBoolean()));
  }

  /** The whole house as one viewer sees it: every lot plus their balance and pickups. */
  public record State(int number, String until, long daysLeft,
      long premiumPercent, long balance, int pickups, List<LotView> lots,
      List<ResultView> results, String status)
      implements CustomPacketPayload {

    public static final Type<State> TYPE =
        new Type<>(ResourceLocation.fromNamespaceAndPath("tcgpacks", "auction_state"));

    public static final StreamCodec<RegistryFriendlyByteBuf, State> STREAM_CODEC =
        StreamCodec.of(
            (buf, s) -> {
              buf.writeVarInt(s.number());
              // until and status share a 16-character limit.
              ByteBufCodecs.stringUtf8(16).encode(buf, s.until());
              buf.writeVarLong(s.daysLeft());
              buf.writeVarLong(s.premiumPercent());
              buf.writeVarLong(s.balance());
              buf.writeVarInt(s.pickups());
              // Each list is written as its size followed by its entries.
              buf.writeVarInt(s.lots().size());
              for (LotView v : s.lots()) {
                LotView.STREAM_CODEC.encode(buf, v);
              }
              buf.writeVarInt(s.results().size());
              for (ResultView r : s.results()) {
                ResultView.STREAM_CODEC.encode(buf, r);
              }
              ByteBufCodecs.stringUtf8(16).encode(buf, s.status());
            },
            buf -> {
              int number = buf.readVarInt();
              String until = ByteBufCodecs.stringUtf8(16).decode(buf);
              long days = buf.readVarLong();
              long premium = buf.readVarLong();
              long balance = buf.readVarLong();
              int pickups = buf.readVarInt();
              // Cap list sizes read from the wire.
              int n = Math.min(64, buf.readVarInt());
              List<LotView> lots = new ArrayList<>();
              for (int i = 0; i < n; i++) {
                lots.add(LotView.STREAM_CODEC.decode(buf));
              }
              // The result cap matches the MAX_RESULTS limit that state applies on the server.
              int m = Math.min(MAX_RESULTS, buf.readVarInt());
              List<ResultView> results = new ArrayList<>();
              for (int i = 0; i < m; i++) {
                results.add(ResultView.STREAM_CODEC.decode(buf));
              }
              // status is read last, matching its position after the results when written.
              return new State(number, until, days, premium, balance, pickups, lots, results,
                  ByteBufCodecs.stringUtf8(16).decode(buf));
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
      return TYPE;
    }
  }
}
