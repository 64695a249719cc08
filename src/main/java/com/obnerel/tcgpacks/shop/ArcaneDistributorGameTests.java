/*
 * Game tests that check the arcane counter through ShopTrade, ShopMenu and Furnishing on a placed
 * block. onlyArcaneGoods walks every card set and sealed product and checks which counter sells
 * it. menuBelongsToItsCounter places the block and opens menus for a fake player next to it. It
 * then sends buy requests for non-arcane goods through ShopTrade.handle and finally swaps the
 * block for a duel distributor, checking menu validity at each step.
 */
package com.obnerel.tcgpacks.shop;

import com.mojang.authlib.GameProfile;
import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.registry.ModBlocks;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the arcane distributor.
 *
 * <pre>
 * ## onlyArcaneGoods
 * Only arcane sets that are in shops sell at the arcane distributor, every set in shops sells at exactly one counter,
 * and the arcane distributor is store furnishing with a price.
 *
 * ## menuBelongsToItsCounter
 * An arcane-distributor menu has only the arcane flag, is valid at the arcane distributor while critter and duel menus
 * are not, buys nothing but arcane goods, and stops being valid once the block is a duel distributor.
 * </pre>
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class ArcaneDistributorGameTests {
	private static final String TEMPLATE = "gametest_platform";
	/**
	 * A position relative to the test template; helper.absolutePos converts it before it is used
	 * with world-level APIs.
	 */
	private static final BlockPos SHOP = new BlockPos(6, 2, 6);
	/**
	 * The fake player is moved to the centre of this block, one step south of the counter, before
	 * any validity check.
	 */
	private static final BlockPos STAND = SHOP.south();
	private static final TcgShopBlock.Counter ARCANE = TcgShopBlock.Counter.ARCANE;

	private ArcaneDistributorGameTests() {
	}

	/**
	 * A thrown GameTestAssertException fails the running game test with the given message.
	 */
	private static void check(boolean condition, String message) {
		if (!condition) throw new GameTestAssertException(message);
	}

	@GameTest(template = TEMPLATE)
	public static void onlyArcaneGoods(GameTestHelper helper) {
		for (CardSet set : CardSets.all()) {
			check(ShopTrade.sells(ARCANE, set) == (set.arcane() && set.inShops()), set.id() + " at the arcane distributor");
			int at = 0;
			// Counts across all Counter values the counters that sell the set; for example, a set
			// in shops that both ARCANE and DUEL sell gives at == 2 and fails the next check.
			for (TcgShopBlock.Counter c : TcgShopBlock.Counter.values()) at += ShopTrade.sells(c, set) ? 1 : 0;
			check(at == (set.inShops() ? 1 : 0), set.id() + ": exactly one counter, got " + at);
		}
		// Sealed products are judged by their set, so each must follow the same
		// arcane-and-in-shops rule as the sets themselves.
		for (SealedProduct p : CardSets.products())
			check(ShopTrade.sells(ARCANE, p.set()) == (p.set().arcane() && p.set().inShops()),
					p.id() + " at the arcane distributor");
		Furnishing.Entry entry = Furnishing.byName("arcane_distributor");
		// The lookup must find an entry, and its price in cents must be above zero.
		check(entry != null && FurnishingPrices.priceCents(entry) > 0, "the arcane distributor is store furnishing with a price");
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void menuBelongsToItsCounter(GameTestHelper helper) {
		helper.setBlock(SHOP, ModBlocks.ARCANE_DISTRIBUTOR.get());
		ServerPlayer player = FakePlayerFactory.get(helper.getLevel(),
				new GameProfile(UUID.randomUUID(), "arcane_test"));
		BlockPos stand = helper.absolutePos(STAND);
		// Adding 0.5 to x and z puts the player in the middle of the STAND block rather than on
		// its corner.
		player.moveTo(stand.getX() + 0.5, stand.getY(), stand.getZ() + 0.5);
		ContainerLevelAccess access = ContainerLevelAccess.create(helper.getLevel(), helper.absolutePos(SHOP));
		ShopMenu menu = new ShopMenu(1, player.getInventory(), access, false, ARCANE);
		check(menu.arcane() && !menu.duel() && !menu.sport() && !menu.critters() && !menu.unlimited(), "arcane menu flags");
		check(menu.stillValid(player), "valid at the arcane distributor");
		// The constructor without a counter gives what the message calls a critter menu, which
		// must not count as valid at the arcane distributor.
		check(!new ShopMenu(2, player.getInventory(), access).stillValid(player), "a critter menu is not valid here");
		check(!new ShopMenu(3, player.getInventory(), access, false, TcgShopBlock.Counter.DUEL).stillValid(player),
				"a duel menu is not valid here");
		// The requests below carry only the player, so the open menu is set here first.
		player.containerMenu = menu;
		// The large balance makes sure that a refused purchase below cannot be put down to lack of
		// money.
		MoneyAPI.pay(player, MoneyAPI.dollars(1_000_000L));
		// The inventory's item counts are summed before and after the requests; equal sums mean
		// none of the five requests, none of which names arcane goods, added an item.
		int before = player.getInventory().items.stream().mapToInt(ItemStack::getCount).sum();
		ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BOOSTER, "base1", 0, 1, Variant.UNLIMITED));
		ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BOOSTER, "bb2000bc", 0, 1, Variant.UNLIMITED));
		ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BOOSTER, "duel_lob", 0, 1, Variant.UNLIMITED));
		ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_FURNISHING, "shelf", 0, 1, Variant.UNLIMITED));
		ShopTrade.handle(player, ShopRequestPayload.of(ShopRequestPayload.Action.BUY_BINDER, "", 0, 1, Variant.UNLIMITED));
		int after = player.getInventory().items.stream().mapToInt(ItemStack::getCount).sum();
		check(before == after, "nothing but arcane cards at the arcane counter");
		// Swapping the block while the same menu stays open shows that stillValid checks the block
		// now at the position, not only the menu's own counter.
		helper.setBlock(SHOP, ModBlocks.DUEL_DISTRIBUTOR.get());
		check(!menu.stillValid(player), "the arcane menu is not valid at the duel distributor");
		helper.succeed();
	}
}
