package com.obnerel.tcgpacks.store;

import com.obnerel.money.api.AccountId;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.cabinet.StorageCabinetBlockEntity;
import com.obnerel.tcgpacks.cabinet.StorageCabinetContents;
import com.obnerel.tcgpacks.card.CardData;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.shop.DistributorStock;
import com.obnerel.tcgpacks.shop.ShopTrade;
import com.obnerel.tcgpacks.shop.TcgShopBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * Restocking: compartments are refilled from two sources in order — the
 * store's own {@link StorageCabinetBlockEntity cabinets} (free), then the
 * wholesale distributor (for cash at wholesale price, within the price
 * clerk's budget).
 */
public final class Restock {
	private Restock() {
	}

	/** One run's accounting.

		@param fromStock pieces moved out of the store's own cabinets
		@param ordered pieces bought from the distributor
		@param spent wholesale cents spent this run
		@param unavailable compartments that could not be refilled: no price,
		       no distributor stock, or nothing to take with ordering off */
		public record Round(int fromStock, int ordered, long spent, int unavailable) {
		public static final Round NONE = new Round(0, 0, 0, 0);
	}

	/** A freshly made wholesale piece of a packaged product; empty for cards
		 *  and graded products. */
	public static ItemStack make(Product p, RandomSource random) {
		// Cards and graded products are never made, only moved.
		if (p.isCard() || p.isGraded()) return ItemStack.EMPTY;
		CardSet set = CardSets.get(p.setId());
		if (p.isSealed()) {
			SealedProduct sp = p.sealedProduct();
			return sp == null ? ItemStack.EMPTY : SealedProductItem.stack(sp, random);
		}
		// Sealed products were handled above and don't need the set.
		if (set == null) return ItemStack.EMPTY;
		return p.isDisplay() ? BoosterBoxItem.stack(set, p.variant(), random)
			: BoosterPackItem.stack(set, p.variant(), random);
	}

	/** The display icon for a product: card items show their own art,
		 *  packaged goods a unit made with a fixed seed. */
	public static ItemStack icon(Product p) {
		if (p.isCard()) {
			CardData card = p.cardData();
			return card == null ? ItemStack.EMPTY : CardItem.stack(card, p.variant());
		}
		// Seed 0 gives the same icon on every call.
		return make(p, RandomSource.create(0));
	}

	/** Whether the product's set is sold at the CRITTERS counter. */
	static boolean atCollector(Product p) {
		CardSet set = CardSets.get(p.setId());
		return set != null && ShopTrade.sells(TcgShopBlock.Counter.CRITTERS, set);
	}

	/** The wholesale price of one piece, or -1 if the product has none. */
	public static long wholesale(Level level, Product p, boolean unlimited) {
		if (p.isCard() || p.isGraded()) return -1;
		if (p.isSealed()) {
			SealedProduct sp = p.sealedProduct();
			return sp == null ? -1 : ShopTrade.productPrice(level, sp, unlimited);
		}
		CardSet set = CardSets.get(p.setId());
		if (set == null) return -1;
		return p.isDisplay() ? ShopTrade.boxPrice(level, set, p.variant(), unlimited)
			: ShopTrade.boosterPrice(level, set, p.variant(), unlimited);
	}

	/**
	 * Restock the store's loaded shelves under the given clerk settings.
	 */
	public static Round run(ServerLevel level, ShopSignBlockEntity sign, PriceClerk.Settings settings, long spentToday) {
		// With both sources off there is nothing to do.
		if (!settings.useStock() && !settings.order()) return Round.NONE;
		ShopScan scan = sign.scan();

		// The stockroom: this store's own cabinets, loaded right now only.
		List<StorageCabinetBlockEntity> cabinets = new ArrayList<>();
		if (settings.useStock()) {
			for (BlockPos pos : scan.fixtures().cabinets()) {
				// Cabinets in unloaded chunks are skipped and give nothing this run.
				if (level.isLoaded(pos) && level.getBlockEntity(pos) instanceof StorageCabinetBlockEntity c) {
					cabinets.add(c);
				}
			}
		}

		// The whole store's flag for free wholesale on collector lines.
		boolean unlimited = scan.fixtures().unlimited();

		int fromStock = 0, ordered = 0, unavailable = 0;
		long spent = 0;
		for (BlockPos pos : scan.shelves()) {
			if (!level.isLoaded(pos) || !(level.getBlockEntity(pos) instanceof Labeled shelf)) continue;
			for (int i = 0; i < shelf.compartments(); i++) {
				Product label = shelf.label(i);
				int capacity = shelf.capacity(i);
				int count = shelf.count(i);
				// Skip unlabeled compartments and those still at or above the threshold.
				if (label == null || capacity <= 0) continue;
				// Threshold is a percent of capacity. With capacity 20 and threshold 25, a count
				// of 5 is left alone, while a count of 4 restocks 16. Longs keep the products from
				// overflowing.
				if ((long) count * 100 >= (long) capacity * settings.threshold()) continue;
				int need = capacity - count;

				// Source 1: the store's own cabinets, exact label match. Free.
				if (settings.useStock()) {
					int got = fromCabinets(cabinets, shelf, i, label, need);
					fromStock += got;
					need -= got;
				}
				// Free only when the store flag is set and the set is sold at the CRITTERS
				// counter.
				boolean free = unlimited && atCollector(label);
				// Source 2: the distributor, limited by the budget, the till less
				// the reserve, and the distributor's stock.
				if (need > 0 && settings.order()) {
					long price = wholesale(level, label, free);
					// A price of 0 or -1 counts as unavailable, so nothing is ever ordered for
					// free this way.
					if (price <= 0) unavailable++;
					else {
					// A budget of 0 or less means no budget cap. Earlier days' spending and this
					// run's spending both count against it.
					long budgetLeft = settings.budget() <= 0 ? Long.MAX_VALUE
						: settings.budget() - spentToday - spent;
					AccountId origin = sign.account();
					// The till is read again for each compartment because earlier withdrawals in
					// this run lower it.
					long till = origin == null ? 0 : MoneyAPI.balance(level.getServer(), origin);
					// Can be negative when the till is below the reserve. The max(0) below then
					// orders nothing.
					long cash = Math.min(budgetLeft, till - settings.reserve());
					// As many as the money allows.
					int n = (int) Math.min(need, Math.max(0, cash / price));
					// Free collector lines pass no per-piece requirements; everything
					// else draws on the distributor's stock.
					Map<String, Long> per = free ? java.util.Map.of() : DistributorStock.perPiece(label);
					int left = DistributorStock.pieces(level, per);
					if (left <= 0) {
						unavailable++; // the distributor has none
					} else {
						n = Math.min(n, left);
						// n * price is computed in long because price is a long. If the withdrawal
						// fails, no stock is taken and nothing is inserted.
						if (n > 0 && MoneyAPI.withdraw(level.getServer(), origin, n * price).success()) {
							DistributorStock.take(level, per, n);
							int in = 0;
							// One fresh piece per insert, each made with the level's random.
							for (int k = 0; k < n; k++) {
								in += shelf.insert(i, make(label, level.getRandom()), 1);
							}
							// Pieces that didn't fit are paid back.
							int lost = n - in;
							// The refund equals the cost of the pieces that did not fit, so spent
							// counts only fitted pieces.
							if (lost > 0) MoneyAPI.refund(level.getServer(), origin, lost * price);
							ordered += in;
							spent += in * price;
						}
					}
					}
				} else if (need > 0 && count == 0 && !settings.order()) {
					// Stock only: an empty compartment the cabinets couldn't fill.
					unavailable++;
				}
			}
		}
		return new Round(fromStock, ordered, spent, unavailable);
	}

	/** Move up to {@code need} pieces matching {@code label} from the
	 *  cabinets into the compartment — entry by entry, with the kind's peeked
	 *  label deciding the match. */
	private static int fromCabinets(List<StorageCabinetBlockEntity> cabinets, Labeled shelf, int compartment, Product label, int need) {
		int moved = 0;
		for (StorageCabinetBlockEntity cabinet : cabinets) {
			for (StorageCabinetContents.Entry entry : cabinet.entries()) {
				// Checked before each entry, so the cabinets stop being scanned once the need is
				// met.
				if (moved >= need) return moved;
				// Matching goes by the product label of the peeked item, not by the entry itself.
				if (!label.equals(Product.ofGoods(cabinet.peek(entry.kind())))) continue;
				while (moved < need) {
					ItemStack piece = cabinet.take(entry.kind(), 1);
					if (piece.isEmpty()) break; // entry drained
					// A zero insert means the compartment is full. The piece goes back to the
					// cabinet and the search stops.
					if (shelf.insert(compartment, piece, 1) == 0) {
						cabinet.insert(piece); // the compartment is full
						return moved;
					}
					moved++;
				}
			}
		}
		return moved;
	}

}
