/*
 * Checks grail offers end to end on a booted game server that both tests share through the static
 * Start. The hooks undo what a test leaves behind. ready records the balance and the rumour
 * chance, then clears the inventory, the received messages and any running offer. cleanUp restores
 * those values and settles money by the difference. The first test follows an offer from a
 * customer's rumour to the seller's spawn and the purchase. The second runs the tcggrail command
 * through show, start, a refused second start, and clear.
 */
package com.obnerel.tcgpacks.antique;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnerel.money.api.MoneyAPI;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.store.Customer;
import com.obnerel.tycooncitizens.api.CitizenAPI;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import host.Start;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Job D7: grail offers. */
class GrailJobsTest {

    /**
     * Booted once per class and shared by both tests, so state such as money, position or a
     * running offer would carry into the next test without the hooks below.
     */
    private static final Start S = Start.boot();
    private static final ServerLevel LEVEL = S.server.overworld();

    private long balance;
    private double chance;

    @BeforeEach
    void ready() {
        // Recorded here and restored in cleanUp, since the tests empty the balance and change the
        // rumour chance.
        balance = MoneyAPI.balance(S.player);
        chance = Config.ANTIQUE_RUMOR_CHANCE.get();
        S.player.getInventory().clearContent();
        S.player.clearReceivedMessages();
        // A running offer must be cleared first, because a start while one runs is answered with
        // busy, as grailCommand checks.
        S.command("tcggrail clear");
    }

    @AfterEach
    void cleanUp() {
        Config.ANTIQUE_RUMOR_CHANCE.set(chance);
        S.command("tcggrail clear");
        S.player.getInventory().clearContent();
        S.player.setShiftKeyDown(false);
        long now = MoneyAPI.balance(S.player);
        // Only the difference moves: with 12_00 recorded and 17_00 now, 5_00 is charged; equal
        // balances move nothing.
        if (now > balance) MoneyAPI.charge(S.player, now - balance);
        else if (now < balance) MoneyAPI.pay(S.player, balance - now);
        S.player.moveTo(360.5, 64, 12.5);
        S.sync();
    }

    private static List<String> said() {
        // Compares messages by their plain strings, which here read as a key followed by bracketed
        // arguments, as the assertions below expect.
        return S.player.getReceivedMessages().stream().map(Component::getString).toList();
    }

    /** D7: a customer's rumour starts the offer, the seller comes when the player is near, and sells the slab. */
    @Test
    void d7GrailOfferRumourSellerBuy() {
        // A chance of 1.0 makes the single check below start an offer for certain.
        Config.ANTIQUE_RUMOR_CHANCE.set(1.0);
        S.player.moveTo(360.5, 64, 12.5);
        // Lands one tick before the next multiple of CHECK_TICKS: with CHECK_TICKS 100 and tick
        // count 250, 99 - 50 = 49 ticks reach 299. The check then falls on the one tick after the
        // customer spawns.
        S.tick(GrailOffers.CHECK_TICKS - 1 - S.server.getTickCount() % GrailOffers.CHECK_TICKS);
        CitizenEntity customer = CitizenAPI.spawn(LEVEL, new BlockPos(362, 64, 12), Customer.ROLE);
        S.tick(1);
        // Discarded after the check so the customer doesn't linger into later tests.
        customer.discard();
        GrailOffers.Offer offer = GrailOffers.get(S.server).offer();
        assertNotNull(offer, "a rumour started an offer");
        assertTrue(said().stream().anyMatch(m -> m.startsWith("tcgpacks.rumor.grail.")));
        // Distance is measured from the customer's spawn column (362, 12). One block of slack is
        // allowed either side of the configured range.
        double far = Math.hypot(offer.x() - 362, offer.z() - 12);
        assertTrue(far >= Config.ANTIQUE_RUMOR_MIN_DISTANCE.get() - 1 && far <= Config.ANTIQUE_RUMOR_MAX_DISTANCE.get() + 1);

        // Nobody near: no seller. The player goes there and he appears.
        S.tick(20);
        // The player still stands far away, so after 20 ticks no seller has spawned.
        assertNull(offer.seller());
        S.player.moveTo(offer.x() + 3.5, 64, offer.z() + 0.5);
        S.tick(20);
        CitizenEntity seller = CitizenAPI.get(LEVEL, offer.seller());
        assertNotNull(seller, "the seller appeared");

        // A word tells the price; shift buys, first without the money, then with it.
        S.interactOn(seller);
        // A plain use with shift up only tells the price; the newest message is the one checked.
        assertTrue(said().get(said().size() - 1).startsWith("tcgpacks.grail.offer["));
        long now = MoneyAPI.balance(S.player);
        // Empties the balance so the first shift-buy has to fail.
        if (now > 0) MoneyAPI.charge(S.player, now);
        S.player.setShiftKeyDown(true);
        S.interactOn(seller);
        assertTrue(said().get(said().size() - 1).startsWith("tcgpacks.grail.no_money"));
        // A purchase that fails for money leaves the offer running.
        assertNotNull(GrailOffers.get(S.server).offer());
        // Pays the price plus 5_00, so a balance of exactly 5_00 afterwards proves exactly the
        // price was charged.
        MoneyAPI.pay(S.player, offer.price() + 5_00);
        S.interactOn(seller);
        assertTrue(said().get(said().size() - 1).startsWith("tcgpacks.grail.bought"));
        assertEquals(5_00, MoneyAPI.balance(S.player));
        // The slab lands in slot 0 because ready emptied the inventory.
        assertTrue(ItemStack.isSameItemSameComponents(offer.slab(), S.player.getInventory().getItem(0)));
        assertTrue(seller.isRemoved());
        assertNull(GrailOffers.get(S.server).offer());
    }

    /** The command shows, starts and clears an offer; a second start while one runs is refused. */
    @Test
    void grailCommand() {
        assertEquals(List.of("tcgpacks.command.grail.none"), S.command("tcggrail show"));
        // The x and z given to the command become the offer's position, as the next two assertions
        // check.
        List<String> started = S.command("tcggrail start 1000 2000");
        GrailOffers.Offer offer = GrailOffers.get(S.server).offer();
        assertEquals(1000, offer.x());
        assertEquals(2000, offer.z());
        // The start reply is the same show line that tcggrail show prints: slab name, formatted
        // price, x, z, the until value and a closing dash.
        assertEquals(List.of("tcgpacks.command.grail.show[" + offer.slab().getHoverName().getString() + ", "
                + MoneyAPI.format(offer.price()) + ", 1000, 2000, " + offer.until() + ", -]"), started);
        assertEquals(started, S.command("tcggrail show"));
        assertEquals(List.of("tcgpacks.command.grail.busy"), S.command("tcggrail start 0 0"));
        assertEquals(List.of("tcgpacks.command.grail.cleared"), S.command("tcggrail clear"));
        assertNull(GrailOffers.get(S.server).offer());
    }
}
