package com.obnerel.tcgpacks.item;

import com.mojang.authlib.GameProfile;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.display.BoosterDisplayBlockEntity;
import com.obnerel.tcgpacks.pallet.PalletBlockEntity;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.registry.ModComponents;
import com.obnerel.tcgpacks.store.GlassCabinetBlockEntity;
import com.obnerel.tcgpacks.store.ShelfBlockEntity;

import io.netty.buffer.Unpooled;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Opening sealed products and displays on a player whose inventory and main
 * hand are full. Every case must end with all contents in the inventory or
 * on the floor nearby; in creative the package itself is kept as well.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class OpeningGameTests {
    private static final String TEMPLATE = "gametest_platform";

    private OpeningGameTests() {}

    private static void check(boolean condition, String message) {
        if (!condition) throw new GameTestAssertException(message);
    }

    /** A fake player with every inventory slot full of dirt, holding the
     *  given stack in the selected slot. */
    private static ServerPlayer fullPlayer(GameTestHelper helper, GameType mode, ItemStack held) {
        // A random UUID gives every case its own fake player instead of the one an earlier case
        // left with a full inventory.
        ServerPlayer p = FakePlayerFactory.get(helper.getLevel(), new GameProfile(UUID.randomUUID(), "opener"));
        p.setGameMode(mode);
        // Drops land around this point, and pieces() searches only within four blocks of the
        // player's block.
        p.moveTo(helper.absoluteVec(new Vec3(5.5, 2, 5.5)));
        // Only the main inventory list is filled, so opening cannot stack contents anywhere and
        // must spill them onto the floor.
        for (int i = 0; i < p.getInventory().items.size(); i++)
            p.getInventory().items.set(i, new ItemStack(Items.DIRT, 64));
        // Slot 0 is selected so the held stack replaces the dirt there, making it the only
        // non-dirt slot before opening.
        p.getInventory().selected = 0;
        p.setItemInHand(InteractionHand.MAIN_HAND, held);
        return p;
    }

    /** Counts every non-dirt item in the player's inventory plus the dropped
     *  items lying around them. */
    private static int pieces(GameTestHelper helper, ServerPlayer p) {
        int n = 0;
        for (ItemStack s : p.getInventory().items) {
            // Dirt is the filler, so only other items count as contents.
            if (!s.is(Items.DIRT))
                n += s.getCount();
        }
        // A box nine blocks across around the player's block; items thrown further are missed.
        for (ItemEntity e : helper.getLevel().getEntitiesOfClass(
                ItemEntity.class, new AABB(p.blockPosition()).inflate(4)))
            n += e.getItem().getCount();
        return n;
    }

    private static int count(List<ItemStack> stacks) {
        return stacks.stream().mapToInt(ItemStack::getCount).sum();
    }

    @GameTest(template = TEMPLATE)
    public static void fullInventoryLosesNothing(GameTestHelper helper) {
        SealedProduct gift = CardSets.product("base2_giftbox_starter");
        SealedProduct deck = CardSets.product("base1_theme_brushfire");
        check(gift != null && deck != null, "products loaded");
        for (SealedProduct product : List.of(gift, deck))
        for (GameType mode : List.of(GameType.SURVIVAL, GameType.CREATIVE)) {
            // A fixed seed makes the stack the same on every run.
            ItemStack stack = SealedProductItem.stack(product, RandomSource.create(5));
            // The contents are counted on a copy so the held stack stays unopened. use() draws
            // from its own random source, so this check holds only if the number of pieces does
            // not depend on the draws.
            int want = count(SealedProductItem.contents(stack.copy(), RandomSource.create(1)))
                    + (mode == GameType.CREATIVE ? 1 : 0); // creative keeps the package
            ServerPlayer p = fullPlayer(helper, mode, stack);
            // Item.use is called directly and its result ignored; only the inventory and the floor
            // are checked.
            p.getMainHandItem().getItem().use(helper.getLevel(), p, InteractionHand.MAIN_HAND);
            int got = pieces(helper, p);
            check(got == want, product.id() + " " + mode + ": " + got + " pieces instead of " + want);
            // In survival the package is used up, so slot 0 must now hold contents rather than
            // stay empty or be refilled with dirt.
            if (mode == GameType.SURVIVAL)
                check(!p.getMainHandItem().isEmpty() && !p.getMainHandItem().is(Items.DIRT),
                        product.id() + ": the freed slot holds some of the contents");
            // Dropped items are cleared so the next case counts only its own.
            for (ItemEntity e : helper.getLevel().getEntitiesOfClass(
                    ItemEntity.class, new AABB(p.blockPosition()).inflate(4)))
                e.discard();
        }
        // A booster display opened in creative yields all of its packs and
        // keeps the display itself.
        ItemStack box = BoosterBoxItem.stack("base1", Variant.UNLIMITED, 77L, null);
        ServerPlayer p = fullPlayer(helper, GameType.CREATIVE, box);
        p.getMainHandItem().getItem().use(helper.getLevel(), p, InteractionHand.MAIN_HAND);
        int packs = CardSets.get("base1").box().packs();
        // The extra piece is the display itself, which creative keeps.
        check(pieces(helper, p) == packs + 1, "a display in creative: " + (pieces(helper, p) - 1) + " of " + packs + " boosters");
        helper.succeed();
    }

    /**
     * A booster's seed must not leave the server: it is checked on the
     * encoded network bytes, in the seed cipher, and in the stripped tag.
     */
    @GameTest(template = TEMPLATE)
    public static void seedsStayOnTheServer(GameTestHelper helper) {
        // Every byte differs, so a match in the wire bytes is unlikely to be chance.
        long seed = 0x1234_5678_9abc_def0L;
        ItemStack pack = BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, seed);

        // 1. the bytes that reach a client
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(
                Unpooled.buffer(), helper.getLevel().registryAccess());
        ItemStack.STREAM_CODEC.encode(buf, pack);
        byte[] wire = new byte[buf.readableBytes()];
        // getBytes leaves the reader index alone, so the decode below still reads from the start.
        buf.getBytes(buf.readerIndex(), wire);
        // The seed may be written as eight fixed bytes or as a VarLong, so both forms are
        // searched.
        check(!contains(wire, longBytes(seed)) && !contains(wire, varLong(seed)),
                "the seed is not on the wire");

        // 2. ...but the server still knows it, after the round trip
        ItemStack back = ItemStack.STREAM_CODEC.decode(buf);
        // The decode runs with this server's key, so the component must come back as the original
        // seed.
        check(Long.valueOf(seed).equals(back.get(ModComponents.BOOSTER_SEED.get())),
                "the server reads its seed back");

        // 3. a client with a different key neither learns the seed nor
        //    changes what it sends back, and the cipher is a bijection
        long[] client = SeedSecrecy.key(99L);
        // Key 1 plays the server and key 99 the client.
        long onWire = SeedSecrecy.cipher(SeedSecrecy.key(1L), seed);
        long atClient = SeedSecrecy.decipher(client, onWire);
        check(atClient != seed, "a client with its own key does not learn the seed");
        // Deciphering and then ciphering with the client's key is the identity, so the client
        // returns the wire value unchanged.
        check(SeedSecrecy.cipher(client, atClient) == onWire, "and sends back exactly what it got");
        // Only two sample points are tried: zero round-trips, and 1 and 2 stay apart.
        check(SeedSecrecy.decipher(SeedSecrecy.key(1L), SeedSecrecy.cipher(SeedSecrecy.key(1L), 0L)) == 0L
                && SeedSecrecy.cipher(SeedSecrecy.key(1L), 1L) != SeedSecrecy.cipher(SeedSecrecy.key(1L), 2L),
                "a bijection: equal stays equal, different stays different");

        // 4. stripping a saved tag removes the seeds of packs and of an
        //    opened display's remaining packs
        CompoundTag tag = new CompoundTag();
        tag.put("Item", pack.save(helper.getLevel().registryAccess()));
        // An opened display whose remaining packs have seeds 11, 12 and 13.
        ItemStack opened = BoosterBoxItem.stack("base1", Variant.UNLIMITED, 5L, List.of(11L, 12L, 13L));
        tag.put("Box", opened.save(helper.getLevel().registryAccess()));
        // make sure the seeds were there before checking they are gone
        String before = tag.toString();
        // SNBT writes longs with an L suffix. Checking first keeps the next check from passing
        // only because the seeds were never saved.
        check(before.contains("booster_seed") && before.contains("11L"),
                "the saved tag has the seeds: " + before);
        String after = SeedSecrecy.strip(tag).toString();
        // The pack list must stay; only the seeds inside it are removed.
        check(!after.contains("booster_seed") && !after.contains("11L")
                && after.contains("box_packs"),
                "the update tag has none: " + after);
        helper.succeed();
    }

    /** A shelf's and a display's update tags carry no seed, while their
     *  saved data keeps it. */
    @GameTest(template = TEMPLATE)
    public static void shelfUpdateTagHidesSeeds(GameTestHelper helper) {
        BlockPos at = new BlockPos(5, 2, 5);
        helper.setBlock(at, ModBlocks.SHELF.get().defaultBlockState());
        ShelfBlockEntity shelf = (ShelfBlockEntity) helper.getBlockEntity(at);
        shelf.insert(BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 4242L));

        String update = shelf.getUpdateTag(helper.getLevel().registryAccess()).toString();
        check(!update.contains("booster_seed") && update.contains("booster_set"),
                "update tag: " + update);

        // ...and the saved data still has the seed, so the strip works on a copy
        CompoundTag saved = new CompoundTag();
        String full = shelf.saveWithoutMetadata(helper.getLevel().registryAccess()).toString();
        check(full.contains("4242"), "saved with its seed: " + full + saved);

        // a display sends no seed to the client but keeps its own
        helper.setBlock(at.east(), ModBlocks.BOOSTER_DISPLAY.get().defaultBlockState());
        BoosterDisplayBlockEntity display = (BoosterDisplayBlockEntity) helper.getBlockEntity(at.east());
        display.fill("base1", Variant.UNLIMITED, 31337L, null, null);
        // getLong gives 0 for a missing key, so this passes whether Seed is absent or zero.
        check(display.getUpdateTag(helper.getLevel().registryAccess()).getLong("Seed") == 0
                && display.seed() == 31337L,
                "a display tells the client no seed and keeps its own");
        helper.succeed();
    }

    /** The same check for the glass cabinet and the pallet. */
    @GameTest(template = TEMPLATE)
    public static void cabinetAndPalletUpdateTagsHideSeeds(GameTestHelper helper) {
        BlockPos at = new BlockPos(5, 2, 5);
        helper.setBlock(at, ModBlocks.GLASS_CABINET.get().defaultBlockState());
        GlassCabinetBlockEntity cabinet = (GlassCabinetBlockEntity) helper.getBlockEntity(at);
        // insert returns how many items were taken; 1 means the single item went in.
        check(cabinet.insert(BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 4242L)) == 1,
                "booster in");
        check(cabinet.insert(BoosterBoxItem.stack(CardSets.get("base1"), Variant.UNLIMITED,
                RandomSource.create(7L))) == 1, "display in");
        String update = cabinet.getUpdateTag(helper.getLevel().registryAccess()).toString();
        check(!update.contains("booster_seed") && update.contains("booster_set"),
                "cabinet update tag: " + update);
        check(cabinet.saveWithoutMetadata(helper.getLevel().registryAccess()).toString().contains("4242"),
                "saved with its seed");

        // Two blocks east, so the pallet does not touch the cabinet.
        BlockPos p = at.east(2);
        helper.setBlock(p, ModBlocks.PALLET.get().defaultBlockState());
        PalletBlockEntity pallet = (PalletBlockEntity) helper.getBlockEntity(p);
        check(pallet.insert(BoosterPackItem.stack(CardSets.get("base1"), Variant.UNLIMITED, 4242L)) == 1,
                "booster on the pallet");
        String pUpdate = pallet.getUpdateTag(helper.getLevel().registryAccess()).toString();
        check(!pUpdate.contains("booster_seed") && pUpdate.contains("booster_set"),
                "pallet update tag: " + pUpdate);
        check(pallet.saveWithoutMetadata(helper.getLevel().registryAccess()).toString().contains("4242"),
                "pallet saved with its seed");
        helper.succeed();
    }

    /** The eight big-endian bytes of v. */
    private static byte[] longBytes(long v) {
        byte[] b = new byte[8];
        // Big-endian: for 0x1234_5678_9abc_def0L the first byte is 0x12 and the last is 0xf0.
        for (int i = 0; i < 8; i++) b[i] = (byte) (v >>> (56 - 8 * i));
        return b;
    }

    /** v encoded as a VarLong. */
    private static byte[] varLong(long v) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Seven bits per byte, lowest group first, with the high bit marking more to come; 300
        // gives 0xAC 0x02. The unsigned shift ends a negative value after ten bytes.
        while ((v & ~0x7fL) != 0) { out.write((int) ((v & 0x7f) | 0x80)); v >>>= 7; }
        out.write((int) v);
        return out.toByteArray();
    }

    private static boolean contains(byte[] hay, byte[] needle) {
        next:
        for (int i = 0; i + needle.length <= hay.length; i++) {
            for (int j = 0; j < needle.length; j++)
                if (hay[i + j] != needle[j]) continue next;
            return true;
        }
        return false;
    }
}
