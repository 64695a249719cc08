package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The register's menu: the drawer bin at the top, the standard player
 * inventory beneath, and buttons for the buy settings (buy percent in steps
 * of 5, max per lot and max per day in signed dollar steps).
 *
 * <p>The server reads and writes through the block entity; the client reads a
 * ContainerData that mirrors it. The till balance is read at most once per
 * game tick.
 */
public class RegisterMenu extends AbstractContainerMenu {

	// Button ids. Percent per press; the signed dollar steps for each amount.
	public static final int PERCENT_DOWN = 0;
	public static final int PERCENT_UP = 1;
	public static final int LOT = 10;
	public static final int DAY = 20;
	/**
	 * Ids LOT to LOT+5 and DAY to DAY+5 index this array, so id 13 (LOT+3) adds 10 dollars to the
	 * max per lot. Adding a step here also widens both id ranges.
	 */
	public static final long[] MONEY_STEPS = {-1000, -100, -10, 10, 100, 1000};

	// ContainerData slots. 1-4, 5-8, 9-12 and 14-17 are the 16-bit parts of the
	// long amounts maxLot, maxDay, spentToday and balance.
	private static final int DATA = 20;

	// Bin geometry, shared with the screen. 27 read-only drawer slots fill the
	// top; the player's inventory sits below.
	public static final int WIDTH = 230;
	public static final int BIN_X = 35;
	public static final int BIN_Y = 160;
	public static final int INVENTORY_Y = 228;
	public static final int HEIGHT = 311;

	private final BlockPos pos;
	private final Container bin;
	private final ContainerData data;
	@Nullable
	private final RegisterBlockEntity register;

	/** Client-side (MenuType open): position plus empty state, corrected by sync. */
	public RegisterMenu(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
		// Only the position comes over the wire. The bin and data start empty and are filled by
		// the normal menu sync.
		this(id, inventory, buf.readBlockPos(), new SimpleContainer(RegisterBlockEntity.BIN_SIZE),
			new SimpleContainerData(DATA), null);
	}

	/** Server-side (from the BE): authoritative bin reference, live data mirror. */
	RegisterMenu(int id, Inventory inventory, RegisterBlockEntity register) {
		this(id, inventory, register.getBlockPos(), register.bin, new ServerData(register), register);
	}

	private RegisterMenu(int id, Inventory inventory, BlockPos pos, Container bin, ContainerData data,
							 @Nullable RegisterBlockEntity register) {
		super(ModMenus.REGISTER.get(), id);
		this.pos = pos;
		this.bin = bin;
		this.data = data;
		this.register = register;
		// Paired with stopOpen in removed().
		bin.startOpen(inventory.player);

		// The drawer, top center. mayPlace false: the bin can be emptied but
		// never filled by hand.
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Slot indices run 0 to 26, matching menu slots 0 to 26, which quickMoveStack
				// treats as the bin.
				addSlot(new Slot(bin, col + row * 9, BIN_X + col * 18, BIN_Y + row * 18) {
					@Override
					public boolean mayPlace(ItemStack stack) {
						return false;
					}
				});
			}
		}
		// The player's inventory below the bin. Index 27 starts the main
		// inventory, 54 the hotbar.
		int invX = BIN_X;
		for (int row = 0; row < 3; row++) {
			for (int col = 0; col < 9; col++) {
				// Inventory indices 9 to 35 are the main rows. The hotbar (0 to 8) follows 58
				// below: three rows of 18 plus a 4-pixel gap.
				addSlot(new Slot(inventory, col + row * 9 + 9, invX + col * 18, INVENTORY_Y + row * 18));
			}
		}
		for (int col = 0; col < 9; col++) {
			addSlot(new Slot(inventory, col, invX + col * 18, INVENTORY_Y + 58));
		}

		// Registers all DATA slots. The accessors below and ServerData.get must agree on this
		// layout.
		addDataSlots(data);
	}

	/** A dummy menu with no block entity, filled with the given values. */
	public static RegisterMenu preview(Inventory inventory, int percent, long maxLot, long maxDay,
									   long spent, int lots, long balance, boolean hired, int served) {
		// Same slot layout as ServerData.get, so the screen reads a preview exactly like a live
		// menu.
		SimpleContainerData d = new SimpleContainerData(DATA);
		d.set(0, percent);
		for (int i = 0; i < 4; i++) {
			d.set(1 + i, part(maxLot, i));
			d.set(5 + i, part(maxDay, i));
			d.set(9 + i, part(spent, i));
			d.set(14 + i, part(balance, i));
		}
		d.set(13, lots);
		d.set(18, hired ? 1 : 0);
		d.set(19, served);
		return new RegisterMenu(0, inventory, BlockPos.ZERO, new SimpleContainer(RegisterBlockEntity.BIN_SIZE), d, null);
	}

	public BlockPos pos() {
		return pos;
	}

	public int percent() {
		return data.get(0);
	}

	public long maxLot() {
		return join(1);
	}

	public long maxDay() {
		return join(5);
	}

	public long spentToday() {
		return join(9);
	}

	public int lotsToday() {
		return data.get(13);
	}

	public long balance() {
		return join(14);
	}

	public boolean hired() {
		return data.get(18) != 0;
	}

	public int served() {
		return data.get(19);
	}

	/**
	 * Reassembles four 16-bit parts, low part first. The mask stops a part that arrives negative
	 * from sign-extending into the higher bits.
	 */
	private long join(int i) {
		return (data.get(i) & 0xFFFFL)
			| (data.get(i + 1) & 0xFFFFL) << 16
			| (data.get(i + 2) & 0xFFFFL) << 32
			| (data.get(i + 3) & 0xFFFFL) << 48;
	}

	/**
	 * Unsigned shift, so negative values split too. For example, part(0x0001_0002_0003_0004L, 0)
	 * is 4 and part(..., 3) is 1.
	 */
	static int part(long value, int i) {
		return (int) ((value >>> (16 * i)) & 0xFFFF);
	}

	@Override
	public boolean clickMenuButton(Player player, int id) {
		boolean known = id == PERCENT_DOWN || id == PERCENT_UP
			|| (id >= LOT && id < LOT + MONEY_STEPS.length)
			|| (id >= DAY && id < DAY + MONEY_STEPS.length);
		// Client side (no block entity) reports known ids as handled without changing anything.
		// The server answers false for unknown ids.
		if (register == null || !known) return known; // client prediction, or an unknown id
		if (!(player instanceof ServerPlayer sp) || !(register.getLevel() instanceof ServerLevel level)) {
			return false;
		}
		// Re-resolve against the counter on every click: the store can change
		// hands (or empty) under an open menu.
		ShopSignBlockEntity sign = Cashier.store(level, register);
		// The store is looked up on every click, so a player who lost management rights can't
		// change settings through a menu already open.
		if (sign == null || !sign.mayManage(sp)) return false;

		int percent = register.buyPercent();
		long lot = register.buyMaxLot();
		long day = register.buyMaxDay();
		// All three settings are read, one is changed, and all three are written back together.
		if (id == PERCENT_DOWN) percent -= CashierBuying.PERCENT_STEP;
		else if (id == PERCENT_UP) percent += CashierBuying.PERCENT_STEP;
		else if (id < DAY) lot = step(lot, MONEY_STEPS[id - LOT]);
		else day = step(day, MONEY_STEPS[id - DAY]);
		register.setBuying(percent, lot, day);
		return true;
	}

	/**
	 * Buttons step in dollars while amounts are stored in cents: step(500, 10) is
	 * clampMoney(1500).
	 */
	static long step(long cents, long dollars) {
		return CashierBuying.clampMoney(cents + dollars * 100L);
	}

	@Override
	public ItemStack quickMoveStack(Player player, int index) {
		// Shift-move out of the bin into the player's inventory. The bin is
		// read-only, so only slots 0-26 are a source.
		Slot slot = slots.get(index);
		// Indices 27 and up are the player's own slots. Shift-clicking them does nothing because
		// the bin can't be filled.
		if (index >= 27 || !slot.hasItem()) return ItemStack.EMPTY;
		ItemStack stack = slot.getItem();
		ItemStack before = stack.copy();
		// Reverse order fills from the last slot first, so the hotbar is tried before the main
		// rows.
		if (!moveItemStackTo(stack, 27, slots.size(), true)) return ItemStack.EMPTY;
		if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
		else slot.setChanged();
		// Returns the stack as it was before the move, not what is left in the slot.
		return before;
	}

	@Override
	public boolean stillValid(Player player) {
		return bin.stillValid(player);
	}

	@Override
	public void removed(Player player) {
		super.removed(player);
		bin.stopOpen(player);
	}

	/**
	 * The menu's live data: server-side state pushed to the client as dirty slots
	 * change. Everything reads straight off the BE; only the till balance needs
	 * live work, cached per game tick.
	 */
	private static final class ServerData implements ContainerData {
		private final RegisterBlockEntity register;
		/**
		 * MIN_VALUE never equals a game time, so the first read always queries the account.
		 */
		private long balanceTick = Long.MIN_VALUE;
		private long balance;

		ServerData(RegisterBlockEntity register) {
			this.register = register;
		}

		@Override
		public int get(int index) {
			// Off a server level (or with no level at all) every slot reads 0.
			if (!(register.getLevel() instanceof ServerLevel level)) return 0;
			long day = Cashier.today(level);
			return switch (index) {
				case 0 -> register.buyPercent();
				case 1, 2, 3, 4 -> part(register.buyMaxLot(), index - 1);
				case 5, 6, 7, 8 -> part(register.buyMaxDay(), index - 5);
				case 9, 10, 11, 12 -> part(register.buySpentOn(day), index - 9);
				case 13 -> register.buyCountOn(day);
				case 14, 15, 16, 17 -> part(balance(level), index - 14);
				case 18 -> register.cashier() != null ? 1 : 0;
				case 19 -> register.servedOn(day);
				default -> 0;
			};
		}

		private long balance(ServerLevel level) {
			// The four balance slots are read in one tick, but the account is queried only once.
			if (balanceTick == level.getGameTime()) return balance;
			balanceTick = level.getGameTime();
			ShopSignBlockEntity sign = Cashier.store(level, register);
			AccountId account = sign == null ? null : sign.account();
			// A negative balance reads as 0.
			balance = account == null ? 0 : Math.max(0, MoneyAPI.balance(level.getServer(), account));
			return balance;
		}

		@Override
		public void set(int index, int value) {
			// Client data only: the server pushes, never receives.
		}

		@Override
		public int getCount() {
			return DATA;
		}
	}
}
