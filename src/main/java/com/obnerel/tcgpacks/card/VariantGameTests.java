package com.obnerel.tcgpacks.card;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.CardItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * A card is its print. The slot, the item, the card file and the shelf must all hold it, and old
 * files must keep reading as Unlimited.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class VariantGameTests {

    private static final String TEMPLATE = "gametest_platform";

    private VariantGameTests() {}

    private static void check(boolean ok, String message) {
        // Throwing fails the running game test with this message.
        if (!ok) throw new GameTestAssertException(message);
    }

    /** Card files written before prints existed must read as Unlimited. */
    @GameTest(template = TEMPLATE)
    public static void oldCardsAreUnlimited(GameTestHelper helper) {
        JsonObject old = new JsonObject();
        old.addProperty("set", "base1");
        old.addProperty("number", 4);
        // Only set and number, as files had before the variant field existed.
        CardRef ref = CardRef.CODEC.parse(JsonOps.INSTANCE, old).getOrThrow();
        check(ref.variantOrUnlimited() == Variant.UNLIMITED, "old card reads as Unlimited, was " + ref.variant());

        // Unlimited is unmarked and round-trips to the old representation.
        JsonElement saved = CardRef.CODEC.encodeStart(JsonOps.INSTANCE, ref).getOrThrow();
        // Leaving Unlimited unmarked keeps newly saved files identical to the old form.
        check(!saved.getAsJsonObject().has("variant"), "Unlimited is saved without a variant field: " + saved);

        // Any other print is saved, by id.
        CardRef first = new CardRef("base1", 4, Variant.FIRST_EDITION.id());
        JsonElement savedFirst = CardRef.CODEC.encodeStart(JsonOps.INSTANCE, first).getOrThrow();
        // The stored value is the print's id, not the enum constant name.
        check("1st".equals(savedFirst.getAsJsonObject().get("variant").getAsString()),
                "1st Edition is saved: " + savedFirst);
        // This only holds if CardRef equality includes the variant.
        check(first.equals(CardRef.CODEC.parse(JsonOps.INSTANCE, savedFirst).getOrThrow()), "round trip");

        // An unknown print reads as Unlimited rather than breaking.
        check(new CardRef("base1", 4, "4th_print").variantOrUnlimited() == Variant.UNLIMITED,
                "unknown print reads as Unlimited");
        helper.succeed();
    }

    /** The sets publish their prints. */
    @GameTest(template = TEMPLATE)
    public static void setsHaveTheirPrints(GameTestHelper helper) {
        CardSet base = CardSets.get("base1");
        CardSet jungle = CardSets.get("base2");
        check(base != null && jungle != null, "both sets loaded");

        // List equality is order-sensitive. Prints come in release order, not declaration order,
        // so Shadowless precedes Unlimited.
        check(base.variants().equals(List.of(Variant.FIRST_EDITION, Variant.SHADOWLESS, Variant.UNLIMITED)),
                "First Tide prints " + base.variants());
        check(jungle.variants().equals(List.of(Variant.FIRST_EDITION, Variant.UNLIMITED)),
                "Wildwood prints " + jungle.variants());

        // Every card has the prints its set has.
        for (CardData card : base.cards()) {
            // For these cards only the count of prints is checked, not their order.
            check(card.variants().size() == 3, "First Tide #" + card.number() + " has " + card.variants());
        }
        for (CardData card : jungle.cards()) {
            check(card.variants().equals(List.of(Variant.FIRST_EDITION, Variant.UNLIMITED)),
                    "Wildwood #" + card.number() + " has " + card.variants());
        }

        // Windows: First Edition came out with the set, and Shadowless boosters carry a price.
        check(base.print(Variant.FIRST_EDITION).from().equals(base.release()), "1st Edition came out with the set");
        // Without a Shadowless booster price, the trade-cap test would skip this print.
        check(base.print(Variant.SHADOWLESS).booster() != null, "Shadowless boosters have prices");
        helper.succeed();
    }

    /** Prices differ by print, and a print a set never had has no price. */
    @GameTest(template = TEMPLATE)
    public static void pricesPerPrint(GameTestHelper helper) {
        Level level = helper.getLevel();
        CardSet base = CardSets.get("base1");
        CardData charizard = base.card(4);

        // Prices are taken on the level's current date.
        long unlimited = Market.cardPrice(level, charizard, Variant.UNLIMITED);
        long first = Market.cardPrice(level, charizard, Variant.FIRST_EDITION);
        check(unlimited > 0 && first > unlimited, "1st Edition " + first + " above Unlimited " + unlimited);
        // The variant-less call prices Unlimited.
        check(Market.cardPrice(level, charizard) == unlimited, "the old call is Unlimited");

        // 1st Edition boosters cost more than Unlimited ones and are out of the shops by the test date.
        long pack = Market.boosterPrice(level, base, Variant.UNLIMITED);
        long firstPack = Market.boosterPrice(level, base, Variant.FIRST_EDITION);
        // A print out of the shops still has a booster price.
        check(pack > 0 && firstPack > pack, "1st Edition booster " + firstPack + " above Unlimited " + pack);
        check(!Market.inStores(level, base, Variant.FIRST_EDITION), "1st Edition is out of the shops by the test date");

        // Wildwood has no Shadowless print, so no price.
        check(Market.cardPrice(level, CardSets.get("base2").card(11), Variant.SHADOWLESS) < 0,
                "Wildwood has no Shadowless");
        helper.succeed();
    }

    /** Items, slots and shelves carry the print - and never mix prints. */
    @GameTest(template = TEMPLATE)
    public static void itemsAndShelvesKeepPrintsApart(GameTestHelper helper) {
        CardSet base = CardSets.get("base1");

        // The item carries its print.
        var card = CardItem.stack(base.card(4), Variant.SHADOWLESS);
        check(CardItem.variantOf(card) == Variant.SHADOWLESS, "card keeps its print");
        // A card stacked without a print reads as Unlimited.
        check(CardItem.variantOf(CardItem.stack(base.card(4))) == Variant.UNLIMITED, "plain card is Unlimited");

        // Packs likewise - and an Unlimited pack carries no variant component.
        var firstPack = BoosterPackItem.stack(base, Variant.FIRST_EDITION, RandomSource.create(5));
        var unlimitedPack = BoosterPackItem.stack(base, RandomSource.create(6));
        check(BoosterPackItem.variantOf(firstPack) == Variant.FIRST_EDITION, "pack keeps its print");
        // Like card files, Unlimited packs stay unmarked.
        check(!unlimitedPack.has(ModComponents.BOOSTER_VARIANT.get()),
                "an Unlimited pack carries no variant component");

        // A compartment serves one print: 1st Edition goes in, Unlimited does not, and each
        // compartment's price is its print's.
        BlockPos pos = new BlockPos(1, 2, 1);
        // Position is relative to the test template. getBlockEntity below uses the same relative
        // position.
        helper.setBlock(pos, ModBlocks.SHELF.get().defaultBlockState());
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(pos);
        // The first pack opens compartment 0, which then serves 1st Edition only.
        check(shelf.insert(firstPack) == 1, "1st Edition pack goes on");
        check(shelf.product(0) != null && shelf.product(0).variant() == Variant.FIRST_EDITION,
                "first compartment holds 1st Edition");
        // A compartment accepts only the print it already holds.
        check(!shelf.accepts(0, unlimitedPack), "no Unlimited pack in a 1st Edition compartment");
        // Refused by compartment 0, the Unlimited pack goes into compartment 1 rather than being
        // turned away.
        check(shelf.insert(unlimitedPack) == 1 && shelf.product(1) != null
                        && shelf.product(1).variant() == Variant.UNLIMITED,
                "the Unlimited pack goes into the next compartment");
        // A compartment is priced as a booster of its own print on the level's date.
        check(shelf.product(0).market(helper.getLevel())
                        == Market.boosterPrice(helper.getLevel(), base, Variant.FIRST_EDITION),
                "a compartment's market price is its print's");
        helper.succeed();
    }

}
