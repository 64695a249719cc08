package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.store.client.RegisterScreen;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.api.CitizenEvent;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.Locale;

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
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * The wage-earning cashier: a citizen hired at a register who then works it.
 *
 * <p>Wages are charged once per in-world day and drawn from the shop account of the store the
 * register belongs to. A cashier the shop cannot pay quits.
 */
@EventBusSubscriber(modid = "tcgpacks")
public final class Cashier {

    /** The citizen role, supplied by the datapack. */
    public static final ResourceLocation ROLE = ResourceLocation.fromNamespaceAndPath("tcgpacks", "cashier");

    private static final String VERSION = "1";

    /** Citizen data key holding the position of the register the cashier works. */
    static final String AT = "CashierAt";
    /** Citizen data key holding the game time the cashier started leaving. */
    static final String LEAVING = "Leaving";

    /** Seconds a cashier may be missing before a new one is put at the post. */
    static final int MISSING_SECONDS = 10;
    /** How long a leaving cashier lingers before vanishing. */
    static final int LEAVE_TICKS = 60;

    /** How far from the register a player may be and still hire or fire. */
    static final double REACH = 8.0;

    /**
     * Result names are lowercased and sent as the status text, for example "not_owner". Renaming a
     * constant changes what the client receives.
     */
    public enum Result { HIRED, FIRED, NOT_OWNER, NO_STORE, NO_ROOM, NO_MONEY, ALREADY, NONE }

    /**
     * The ordinal travels in Act, so reordering these constants changes the meaning of a click.
     */
    public enum Action { HIRE, FIRE }

    private Cashier() {}

    /** The daily wage in minor units. */
    public static long wage() {
        // The config value is in major units. For example, 2.5 gives 250.
        return Math.round(Config.CASHIER_WAGE.get() * 100.0);
    }

    public static long today(Level level) {
        // floorDiv keeps the day right for negative day times. A day is 24000 ticks, so 47999
        // gives day 1 and -1 gives day -1.
        return Math.floorDiv(level.getDayTime(), 24_000L);
    }

    /**
     * Did the day counter move backwards? One day's leeway absorbs a normal midnight race; anything
     * more is a rewind.
     */
    public static boolean rewound(long lastSeen, long today) {
        // Negative lastSeen is treated as never seen, which covers the Long.MIN_VALUE start value.
        // With lastSeen 10, today 9 is allowed as leeway, while today 8 counts as a rewind.
        return lastSeen >= 0 && today < lastSeen - 1;
    }

    public static boolean is(@Nullable CitizenEntity citizen) {
        return citizen != null && citizen.roleId().equals(ROLE);
    }

    /** The store a register belongs to: its cached shop, else a search for the store. */
    @Nullable
    public static ShopSignBlockEntity store(ServerLevel level, RegisterBlockEntity register) {
        if (register.cashierShop != null) {
            ShopSignBlockEntity sign = ShopSignBlockEntity.at(level, register.cashierShop);
            if (sign != null) return sign;
        }
        // When there is no cached shop or its sign is gone, this falls back to searching for the
        // store around the register.
        return StoreManagerBlock.findStore(level, register.getBlockPos(), ShopScan::registers);
    }

    /** Where the cashier stands, found by the store scan from the tile behind the register. */
    @Nullable
    public static BlockPos post(ServerLevel level, RegisterBlockEntity register, ShopSignBlockEntity sign) {
        Direction facing = register.getBlockState().getValue(RegisterBlock.FACING);
        return sign.scan().standSpot(level, register.getBlockPos().relative(facing.getOpposite()));
    }

    // ------------------------------------------------------------ hire / fire

    /**
     * Hire a cashier at the register. Charges the shop account one wage up front for today.
     */
    public static Result hire(ServerLevel level, ServerPlayer player, RegisterBlockEntity register) {
        if (register.cashier != null) return Result.ALREADY;

        ShopSignBlockEntity sign = store(level, register);
        if (sign == null || sign.owner() == null || sign.account() == null) return Result.NO_STORE;
        if (!sign.mayManage(player)) return Result.NOT_OWNER;

        BlockPos spot = post(level, register, sign);
        if (spot == null) return Result.NO_ROOM;

        long wage = wage();
        // A shop that obviously cannot pay is refused before any citizen is spawned.
        if (wage > 0 && MoneyAPI.balance(level.getServer(), sign.account()) < wage) return Result.NO_MONEY;

        // Spawning comes before the withdraw, so a missing role never costs the shop anything.
        CitizenEntity citizen = CitizenAPI.spawn(level, spot, ROLE);
        if (citizen == null) {
            TCGPacks.LOGGER.warn("Role {} is missing from the datapack - no cashier", ROLE);
            return Result.NO_STORE;
        }

        // Charge the wage for today only.
        if (wage > 0 && !MoneyAPI.withdraw(level.getServer(), sign.account(), wage).success()) {
            citizen.discard();
            return Result.NO_MONEY;
        }

        setUp(citizen, register, spot);
        long today = today(level);
        register.cashier = citizen.getUUID();
        register.cashierShop = sign.getBlockPos();
        // Today's wage is already taken, so payWages charges the next wage only once the day
        // changes.
        register.paidDay = today;
        register.servedDay = today;
        register.served = 0;
        register.serving = null;
        register.missing = 0;
        register.setChanged();
        CitizenAPI.speak(citizen, "cashier_hired", null, 0x9CFF9C);
        return Result.HIRED;
    }

    public static Result fire(ServerLevel level, ServerPlayer player, RegisterBlockEntity register) {
        if (register.cashier == null) return Result.NONE;
        ShopSignBlockEntity sign = store(level, register);
        // A missing store is also reported as NOT_OWNER.
        if (sign == null || !sign.mayManage(player)) return Result.NOT_OWNER;
        dismiss(level, register, null);
        return Result.FIRED;
    }

    /** Configure a citizen to be this cashier and place it at its post. */
    private static void setUp(CitizenEntity citizen, RegisterBlockEntity register, BlockPos spot) {
        citizen.setInvulnerable(true);
        CompoundTag data = CitizenAPI.data(citizen, "tcgpacks");
        data.putLong(AT, register.getBlockPos().asLong());
        CitizenAPI.setAnchor(citizen, spot);
        citizen.moveTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5, yaw(register), 0);
        CitizenAPI.attend(citizen, citizen, 40);
    }

    /** Remove the cashier and forget the hire. {@code say} names a farewell line, or null vanishes them. */
    static void dismiss(ServerLevel level, RegisterBlockEntity register, @Nullable String say) {
        // The citizen is looked up before the UUID is cleared, because it cannot be found
        // afterwards.
        CitizenEntity citizen = register.cashier == null ? null : CitizenAPI.get(level, register.cashier);
        register.cashier = null;
        register.cashierShop = null;
        register.serving = null;
        register.missing = 0;
        register.setChanged();

        if (citizen == null) return;
        if (say == null) {
            citizen.discard();
            return;
        }
        CitizenAPI.speak(citizen, say, null, 0xFF8A80);
        // The citizen's own tick discards them once the leave delay has passed.
        CitizenAPI.data(citizen, "tcgpacks").putLong(LEAVING, level.getGameTime());
    }

    // ------------------------------------------------------------------ wages

    /**
     * Pay every wage now owed. Returns whether the cashier is still employed once they are paid.
     *
     * <p>A shop that cannot pay a day's wage loses the cashier.
     */
    public static boolean payWages(ServerLevel level, RegisterBlockEntity register, ShopSignBlockEntity sign,
            long today) {
        long wage = wage();
        // Long.MIN_VALUE marks a register that has never been paid. Counting from it would charge
        // an enormous debt.
        if (register.paidDay == Long.MIN_VALUE) {
            register.paidDay = today;     // first meeting - not a debt
            register.setChanged();
        }
        // This must run before servedDay is overwritten below, or the rewind would never be seen.
        // A rewind resets paidDay to today, so days that were rolled back are not charged again.
        if (rewound(register.servedDay, today)) {
            // The day counter moved backwards: count wages from today again.
            register.paidDay = today;
        }
        if (register.servedDay != today) {
            register.servedDay = today;
            register.served = 0;
            register.setChanged();
        }

        // Pays one day per pass, so a register that stayed unloaded for several days catches up on
        // every missed day at once. paidDay advances only after a day is paid, so the days already
        // paid stay paid if the shop runs dry partway through.
        while (register.cashier != null && register.paidDay < today) {
            if (wage > 0) {
                AccountId account = sign.account();
                // The balance is checked before the withdraw, so a short account quits the cashier
                // without any withdraw being tried.
                if (account == null || MoneyAPI.balance(level.getServer(), account) < wage
                        || !MoneyAPI.withdraw(level.getServer(), account, wage).success()) {
                    quit(level, register, sign, wage);
                    return false;
                }
            }
            register.paidDay++;
            register.setChanged();
        }
        return register.cashier != null;
    }

    /** End an unpaid cashier: tell the owner why and name the wage, then send the cashier off. */
    private static void quit(ServerLevel level, RegisterBlockEntity register, ShopSignBlockEntity sign, long wage) {
        // The cashier's name is read here, before dismiss clears register.cashier.
        CitizenEntity citizen = register.cashier == null ? null : CitizenAPI.get(level, register.cashier);
        ServerPlayer player = owner(level, sign);
        if (player != null) {
            player.sendSystemMessage(Component.translatable("tcgpacks.store.cashier.quit",
                    citizen == null ? "?" : citizen.getDisplayName().getString(),
                    MoneyAPI.format(wage)).withStyle(ChatFormatting.RED));
        }
        dismiss(level, register, "cashier_quit");
    }

    @Nullable
    private static ServerPlayer owner(ServerLevel level, ShopSignBlockEntity sign) {
        return sign.owner() == null ? null : level.getServer().getPlayerList().getPlayer(sign.owner());
    }

    // ------------------------------------------------------------------- tick

    /** Pay wages, keep the cashier at their post and serve. Works once a second. */
    static void tick(ServerLevel level, RegisterBlockEntity register) {
        long now = level.getGameTime();

        // Once a second, staggered by register position.
        if (Math.floorMod(now + register.getBlockPos().asLong(), 20) != 0) return;

        BlockPos shopPos = register.cashierShop;
        if (shopPos == null) {
            dismiss(level, register, "cashier_leaves");
            return;
        }
        // Shop not loaded: wait for it.
        if (!level.isLoaded(shopPos)) return;

        ShopSignBlockEntity sign = ShopSignBlockEntity.at(level, shopPos);
        if (sign == null) {
            dismiss(level, register, "cashier_leaves");
            return;
        }
        if (!payWages(level, register, sign, today(level))) return;

        BlockPos spot = post(level, register, sign);
        CitizenEntity citizen = CitizenAPI.get(level, register.cashier);
        if (citizen == null || !citizen.isAlive()) {
            // missing goes up once per second here, so a replacement is spawned after
            // MISSING_SECONDS seconds. If there is no post, the count keeps rising but nobody is
            // spawned. The replacement takes over the old paidDay. If the old citizen shows up
            // again, onTick finds it is no longer the register's cashier and sends it away.
            if (++register.missing >= MISSING_SECONDS && spot != null) {
                CitizenEntity fresh = CitizenAPI.spawn(level, spot, ROLE);
                if (fresh != null) {
                    setUp(fresh, register, spot);
                    register.cashier = fresh.getUUID();
                    register.missing = 0;
                    register.setChanged();
                }
            }
            return;
        }

        register.missing = 0;
        CitizenEntity front = register.front(level);
        if (spot != null) hold(citizen, spot, register, front);
        serve(level, register, sign, citizen, front, now);
    }

    /** Stand the cashier at the post and turn him to the line. */
    private static void hold(CitizenEntity citizen, BlockPos spot, RegisterBlockEntity register,
            @Nullable CitizenEntity front) {
        double dx = citizen.getX() - (spot.getX() + 0.5);
        double dz = citizen.getZ() - (spot.getZ() + 0.5);
        // 0.16 is 0.4 squared. A drift of more than 0.4 blocks sideways or 0.6 blocks vertically
        // snaps the cashier back to the post.
        if (dx * dx + dz * dz > 0.16 || Math.abs(citizen.getY() - spot.getY()) > 0.6) {
            citizen.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
            citizen.setDeltaMovement(0, 0, 0);
        }
        if (front != null) {
            CitizenAPI.attend(citizen, front, 40);
        } else {
            float yaw = yaw(register);
            citizen.setYRot(yaw);
            citizen.setYHeadRot(yaw);
            citizen.setYBodyRot(yaw);
            CitizenAPI.attend(citizen, citizen, 40);
        }
    }

    /** The yaw the cashier faces at the post: the register's {@link RegisterBlock#FACING}. */
    private static float yaw(RegisterBlockEntity register) {
        Direction facing = register.getBlockState().getValue(RegisterBlock.FACING);
        // The yaw is wrapped into the range -180 to 180.
        return Mth.wrapDegrees(facing.toYRot());
    }

    private static void serve(ServerLevel level, RegisterBlockEntity register, ShopSignBlockEntity sign,
            CitizenEntity cashier, @Nullable CitizenEntity front, long now) {
        serveSellers(level, sign, register, cashier, now);

        // A customer who is not ready clears serving, so the wait starts over once they are ready.
        if (front == null || !Customer.readyToPay(level, front, register)) {
            register.serving = null;
            return;
        }

        if (!front.getUUID().equals(register.serving)) {
            // A new customer at the front: start the wait before serving.
            register.serving = front.getUUID();
            register.servingSince = now;
            return;
        }

        long dwell = now - register.servingSince;
        // Seconds are converted to ticks, so 3 seconds gives 60. This runs only once a second, so
        // the wait falls on whole seconds.
        if (dwell < Config.CASHIER_SECONDS.get() * 20L) return;

        // serving is cleared before checkout. If checkout fails, the same customer starts a new
        // wait on the next pass.
        register.serving = null;
        if (Checkout.serveByCashier(level, cashier, register, front, sign)) {
            long today = today(level);
            // served counts per day, so it restarts when the day changes.
            if (register.servedDay != today) {
                register.servedDay = today;
                register.served = 0;
            }
            register.served++;
            register.setChanged();
        }
    }

    /**
     * The buying station: buy from a seller waiting at the store once the same seller has been ready
     * for the cashier's delay, and note a seller who waits for the owner.
     */
    private static void serveSellers(ServerLevel level, ShopSignBlockEntity sign, RegisterBlockEntity register,
            CitizenEntity cashier, long now) {
        // The buying day is rolled before any seller is checked.
        CashierBuying.rollDay(register, today(level));

        CitizenEntity forOwner = null;
        CitizenEntity ready = null;
        long[] bid = new long[1];

        for (CitizenEntity c : Seller.allWaiting(level, sign.getBlockPos())) {
            CashierBuying.Outcome o = CashierBuying.check(level, register, sign, c, bid);
            if (o == CashierBuying.Outcome.BOUGHT) {
                // Only the first seller that check reports as BOUGHT is taken, in the order
                // allWaiting returns them.
                if (ready == null) ready = c;
            } else if (o.forOwner() && forOwner == null) {
                forOwner = c;
            }
        }

        // Buy only after the same seller has been ready for the whole delay.
        if (ready == null) {
            register.buyingFrom = null;
        } else if (!ready.getUUID().equals(register.buyingFrom)) {
            register.buyingFrom = ready.getUUID();
            register.buyingSince = now;
        } else if (now - register.buyingSince >= Config.CASHIER_SECONDS.get() * 20L) {
            register.buyingFrom = null;
            CashierBuying.tryBuy(level, register, sign, cashier, ready);
        }

        if (forOwner != null) noticeWaitingSeller(level, sign, register, cashier, forOwner);
    }

    /** Say so once per seller when a seller waits for the owner. */
    private static void noticeWaitingSeller(ServerLevel level, ShopSignBlockEntity sign, RegisterBlockEntity register,
            CitizenEntity cashier, CitizenEntity seller) {
        // Only the last noticed seller is remembered. A different seller replaces it, and a seller
        // who comes back after another one is noticed again.
        if (seller.getUUID().equals(register.sellerNoticed)) return;
        register.sellerNoticed = seller.getUUID();
        CitizenAPI.speak(cashier, "cashier_seller", null, 0);
        ServerPlayer player = owner(level, sign);
        if (player != null) {
            player.sendSystemMessage(Component.translatable("tcgpacks.store.cashier.seller_waits",
                    cashier.getDisplayName().getString()).withStyle(ChatFormatting.YELLOW));
        }
    }

    // -------------------------------------------------- citizen side de-dup

    /**
     * Keep only the live cashier for a register. A cashier whose register is gone or has another
     * cashier starts leaving; a leaving cashier vanishes after {@link #LEAVE_TICKS}.
     */
    @SubscribeEvent
    static void onTick(CitizenEvent.Tick event) {
        if (!event.isRole(ROLE) || !(event.citizen().level() instanceof ServerLevel level)) return;
        CitizenEntity citizen = event.citizen();
        CompoundTag data = CitizenAPI.data(citizen, "tcgpacks");
        // Citizens never set up by setUp carry no AT, so they are left alone.
        if (!data.contains(AT)) return;

        // Once leaving has started it is never undone. The citizen is discarded LEAVE_TICKS (3
        // seconds) after that.
        if (data.contains(LEAVING)) {
            if (level.getGameTime() - data.getLong(LEAVING) >= LEAVE_TICKS) citizen.discard();
            return;
        }

        BlockPos at = BlockPos.of(data.getLong(AT));
        // Nothing is judged while the register is unloaded. Otherwise a cashier could be sent off
        // just because its chunk boundary was not loaded.
        if (!level.isLoaded(at)) return;

        // A cashier whose register has since hired someone else, or no longer exists, starts to
        // leave.
        boolean ours = level.getBlockEntity(at) instanceof RegisterBlockEntity reg
                && citizen.getUUID().equals(reg.cashier);
        if (!ours) {
            CitizenAPI.speak(citizen, "cashier_leaves", null, 0);
            data.putLong(LEAVING, level.getGameTime());
        }
    }

    /**
     * Clicking the cashier opens the register's panel instead of the citizen's own interaction.
     */
    @SubscribeEvent
    static void onInteract(CitizenEvent.Interact event) {
        if (!event.isRole(ROLE) || !(event.citizen().level() instanceof ServerLevel level)) return;
        if (!(event.player() instanceof ServerPlayer player)) return;

        CompoundTag data = CitizenAPI.data(event.citizen(), "tcgpacks");
        if (!data.contains(AT)) return;
        if (!(level.getBlockEntity(BlockPos.of(data.getLong(AT))) instanceof RegisterBlockEntity register)) return;

        event.setCanceled(true);
        open(level, player, register);
    }

    // --------------------------------------------------------------- the gate

    /** Open the register panel for a player who may manage the store. */
    public static void open(ServerLevel level, ServerPlayer player, RegisterBlockEntity register) {
        ShopSignBlockEntity sign = store(level, register);
        if (sign == null) {
            player.displayClientMessage(Component.translatable("tcgpacks.store.cashier.status.no_store"), true);
            return;
        }
        if (!sign.mayManage(player)) {
            player.displayClientMessage(Component.translatable("tcgpacks.store.register.nobody"), true);
            return;
        }

        player.openMenu(new SimpleMenuProvider(
                (id, inventory, p) -> new RegisterMenu(id, inventory, register),
                Component.translatable("tcgpacks.store.cashier.title")), register.getBlockPos());

        PacketDistributor.sendToPlayer(player, state(level, register, sign, ""));
    }

    static State state(ServerLevel level, RegisterBlockEntity register, @Nullable ShopSignBlockEntity sign,
            String status) {
        CitizenEntity citizen = register.cashier == null ? null : CitizenAPI.get(level, register.cashier);
        AccountId account = sign == null ? null : sign.account();
        return new State(register.getBlockPos(), register.cashier != null,
                citizen == null ? "" : citizen.getDisplayName().getString(), wage(),
                register.servedOn(today(level)),
                account == null ? 0 : MoneyAPI.balance(level.getServer(), account),
                Config.CASHIER_SECONDS.get(), status);
    }

    /** Hire or fire for a player within reach of the register. */
    public static Result act(ServerLevel level, ServerPlayer player, RegisterBlockEntity register, Action action) {
        // Squared distances are compared, so a reach of 8 means 64. Being out of reach gives NONE,
        // which looks the same as a click that changed nothing.
        if (player.distanceToSqr(register.getBlockPos().getCenter()) > REACH * REACH) return Result.NONE;
        return action == Action.HIRE ? hire(level, player, register) : fire(level, player, register);
    }

    // ------------------------------------------------------------------ wire

    /** Everything the register screen shows. */
    public record State(BlockPos pos, boolean hired, String name, long wage, int served, long balance, int seconds,
            String status) implements CustomPacketPayload {

        public static final Type<State> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "tcgpacks", "register_state"));

        public static final StreamCodec<RegistryFriendlyByteBuf, State> STREAM_CODEC = StreamCodec.of(
                (buf, s) -> {
                    BlockPos.STREAM_CODEC.encode(buf, s.pos());
                    buf.writeBoolean(s.hired());
                    // The decoder below must read the fields in the same order and with the same
                    // string limits: 64 for the name and 16 for the status.
                    ByteBufCodecs.stringUtf8(64).encode(buf, s.name());
                    buf.writeVarLong(s.wage());
                    buf.writeVarInt(s.served());
                    buf.writeVarLong(s.balance());
                    buf.writeVarInt(s.seconds());
                    ByteBufCodecs.stringUtf8(16).encode(buf, s.status());
                },
                buf -> new State(BlockPos.STREAM_CODEC.decode(buf), buf.readBoolean(),
                        ByteBufCodecs.stringUtf8(64).decode(buf), buf.readVarLong(), buf.readVarInt(),
                        buf.readVarLong(), buf.readVarInt(), ByteBufCodecs.stringUtf8(16).decode(buf)));

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    /** A player pressing a button on the register screen. */
    public record Act(BlockPos pos, int action) implements CustomPacketPayload {

        public static final Type<Act> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath(
                "tcgpacks", "register_act"));

        public static final StreamCodec<RegistryFriendlyByteBuf, Act> STREAM_CODEC = StreamCodec.composite(
                BlockPos.STREAM_CODEC, Act::pos,
                ByteBufCodecs.VAR_INT, Act::action,
                Act::new);

        @Override
        public Type<? extends CustomPacketPayload> type() {
            return TYPE;
        }
    }

    @SubscribeEvent
    static void register(RegisterPayloadHandlersEvent event) {
        // The registrar version comes from VERSION, so changing it changes the payload protocol
        // version.
        PayloadRegistrar registrar = event.registrar("register_" + VERSION);

        registrar.playToServer(Act.TYPE, Act.STREAM_CODEC, (payload, context) -> context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The ordinal is checked against Action before indexing, so a value outside the range
            // is dropped.
            if (payload.action() < 0 || payload.action() >= Action.values().length) return;

            ServerLevel level = player.serverLevel();
            // The position is checked as loaded before its block entity is read. A click on an
            // unloaded position does nothing.
            if (!level.isLoaded(payload.pos())) return;
            if (!(level.getBlockEntity(payload.pos()) instanceof RegisterBlockEntity register)) return;

            Result result = act(level, player, register, Action.values()[payload.action()]);
            // A click that changed nothing is answered only while there is no cashier.
            if (result != Result.NONE || register.cashier == null) {
                PacketDistributor.sendToPlayer(player, state(level, register, store(level, register),
                        result == Result.NONE ? "" : result.name().toLowerCase(Locale.ROOT)));
            }
        }));

        registrar.playToClient(State.TYPE, State.STREAM_CODEC, (payload, context) ->
                context.enqueueWork(() -> RegisterScreen.show(payload)));
    }
}
