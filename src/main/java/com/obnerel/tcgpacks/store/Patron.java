package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.Config;
import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/**
 * The patron: a rich customer who comes for one product the store stocks, priced
 * above a rich customer's budget ({@code RICH_BUDGET_MAX}) but no more than the fair
 * markup over market ({@code OK_MARKUP}), and paid for out of the store's patron credit.
 * Only stores rated at least {@code PATRON_STARS} get one.
 */
public final class Patron {
    /** A while between patrons: this one is the store's event, not its traffic. */
    static final long BUSY_TICKS = 2400;

    private Patron() {}

    /** A shelf holding a wanted product, and the price she pays for it. */
    record Target(BlockPos shelf, long price) {}

    /**
     * What the patron will buy, read live from the store's non-bulk shelves: priced
     * above the rich budget, within the patron credit, and no costlier than the fair
     * markup over the market price.
     */
    static List<Target> targets(ServerLevel level, ShopSignBlockEntity sign) {
        // The configured budget is in whole units, while prices are in hundredths. For example,
        // 12.5 becomes 1250.
        long floor = Math.round(Config.RICH_BUDGET_MAX.get() * 100.0);
        long credit = sign.patronCredit(level);
        double fair = Config.OK_MARKUP.get();
        List<Target> out = new ArrayList<>();
        // Every shelf-product pair that qualifies is one entry, so a product on two shelves is
        // twice as likely to be drawn.
        for (BlockPos pos : sign.scan().shelves()) {
            if (level.getBlockEntity(pos) instanceof Stock stock && !stock.bulk()) {
                for (Product p : stock.products()) {
                    long market = p.market(level);
                    long price = stock.priceIn(sign, p);
                    // The price must be strictly above the floor, at most the credit, and at most
                    // the rounded markup. With market 1000 and fair 1.5, the cap is 1500. A market
                    // of 0 or less gives no bound, so it is skipped.
                    if (market <= 0 || price <= floor || price > credit
                            || price > Math.round(market * fair)) continue;
                    out.add(new Target(pos, price));
                }
            }
        }
        return out;
    }

    /**
     * Bring the patron to the door, wanting one of the store's targets: {@code null}
     * when the rating is not yet earned, a patron is already coming, nothing here is
     * wantable, or no customer could be spawned.
     */
    @Nullable
    public static CitizenEntity spawn(ServerLevel level, BlockPos spot, BlockPos shop,
                                      ShopSignBlockEntity sign) {
        // The cheap checks come before reading any shelves.
        if (sign.rating() < Config.PATRON_STARS.get() || sign.patronBusy(level)) return null;
        // What she wants is what the shelves have in them.
        List<Target> targets = targets(level, sign);
        if (targets.isEmpty()) return null;
        Target target = targets.get(level.getRandom().nextInt(targets.size()));
        CitizenEntity c = Customer.spawn(level, spot, shop, Shopper.Kind.RICH, false);
        if (c == null) return null;
        Customer.makePatron(c, target.price(), target.shelf());
        // The store is marked busy only once a patron actually spawned, so a failed spawn never
        // blocks the next try.
        sign.patronComes(level);
        return c;
    }

    /** A settled patron sale comes out of the store's patron credit. */
    static void paid(ServerLevel level, CitizenEntity customer, ShopSignBlockEntity sign, long total) {
        // A zero total or a customer who is not a patron leaves the credit untouched.
        if (total > 0 && Customer.isPatron(customer)) sign.spendPatronCredit(level, total);
    }
}
