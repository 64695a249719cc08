package com.obnerel.tcgpacks.pallet;

import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.item.BoosterBoxItem;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.registry.ModBlocks;
import com.obnerel.tcgpacks.store.Product;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestAssertException;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * GameTests für die Palette: die Stapelregeln von StackLayout und die Palette
 * in der Welt — Stapeln, Abnehmen, Verkaufen, Speichern und Abbauen.
 */
@GameTestHolder("tcgpacks")
@PrefixGameTestTemplate(false)
public final class PalletGameTests {
	/**
	 * Name of the structure template that every test here runs in.
	 */
	private static final String TEMPLATE = "gametest_platform";
	/**
	 * Position relative to the test template; put and takeAt turn it into world coordinates with
	 * absolutePos.
	 */
	private static final BlockPos PALLET = new BlockPos(8, 2, 6);

	/** Ein Achtel — die Höhe, auf der das erste Stück auf den Leisten liegt. */
	private static final float G = 0.125F;

	private PalletGameTests() {
	}

	/**
	 * Throwing is how a GameTest fails; the message becomes the failure report.
	 */
	private static void check(boolean condition, String message) {
		if (!condition)
			throw new GameTestAssertException(message);
	}

	/**
	 * Float sums such as 0.125F + 0.25F + 0.25F need not match the expected value bit for bit, so
	 * heights are compared with a small tolerance.
	 */
	private static boolean near(float a, float b) {
		return Math.abs(a - b) < 1.0e-4F;
	}

	/**
	 * Drops with a height limit of 3 blocks and at most 64 pieces. The y passed in is 0 because
	 * drop chooses the resting height itself. Only a piece that fits is added, so a failed drop
	 * leaves the list unchanged.
	 */
	private static StackLayout.Placed drop(List<StackLayout.Piece> pieces, float x, float z,
			float rot, float w, float d, float h) {
		StackLayout.Placed p = StackLayout.drop(pieces, new StackLayout.Piece(x, 0, z, rot, w, d, h),
				3.0F, 64);
		if (p.fit() == StackLayout.Fit.OK)
			pieces.add(p.piece());
		return p;
	}

	// ---- reine Regeln ---------------------------------------------------

	@GameTest(template = TEMPLATE)
	public static void piecesRestOnWhatIsBelow(GameTestHelper helper) {
		List<StackLayout.Piece> s = new ArrayList<>();

		// Leer: erste direkt auf den Leisten.
		check(near(drop(s, 0.5F, 0.5F, 0, 0.5F, 0.5F, 0.25F).piece().y(), G), "first on the boards");
		// Gleich nochmal: zweite direkt auf der ersten — Stapel ohne Lücke,
		// weil jede Schicht auf der vorigen liegt.
		check(near(drop(s, 0.5F, 0.5F, 0, 0.5F, 0.5F, 0.25F).piece().y(), G + 0.25F), "second on the first");
		// Quer darüber: das lange Stück liegt ganz oben auf dem Stapel.
		StackLayout.Placed crossed = drop(s, 0.5F, 0.5F, 90, 0.9F, 0.2F, 0.1F);
		// The crossed piece covers x 0.4 to 0.6 and z 0.05 to 0.95. It rests at 0.125 + 0.25 +
		// 0.25 = 0.625, on top of the second piece.
		check(crossed.fit() == StackLayout.Fit.OK && near(crossed.piece().y(), G + 0.25F + 0.25F),
				"a long one across on top: " + crossed);

		// Daneben: kein Stück unter der Stelle — der kleine Kasten landet auf
		// den Leisten.
		StackLayout.Placed beside = drop(s, 0.9F, 0.9F, 0, 0.15F, 0.15F, 0.2F);
		// Its footprint, 0.825 to 0.975 on both axes, misses every piece in s, including the
		// crossed one.
		check(beside.fit() == StackLayout.Fit.OK && near(beside.piece().y(), G),
				"beside the stack on the boards: " + beside);

		// Stützpunkte: das Zentrum über nichts → kippt; das Zentrum über
		// einem Stück → bleibt, auch wenn es übersteht.
		List<StackLayout.Piece> t = new ArrayList<>();
		// This base spans x 0.2 to 0.6.
		drop(t, 0.4F, 0.5F, 0, 0.4F, 0.4F, 0.3F);
		// The centre at x 0.7 lies past the base edge at 0.6, so the piece tips and is not added.
		StackLayout.Placed tips = drop(t, 0.7F, 0.5F, 0, 0.3F, 0.3F, 0.1F);
		check(tips.fit() == StackLayout.Fit.TIPS, "centre over nothing tips: " + tips);
		// The centre at 0.55 is inside 0.2 to 0.6. The piece reaches out to 0.7 but still rests at
		// 0.125 + 0.3.
		StackLayout.Placed overhang = drop(t, 0.55F, 0.5F, 0, 0.3F, 0.3F, 0.1F);
		check(overhang.fit() == StackLayout.Fit.OK && near(overhang.piece().y(), G + 0.3F),
				"overhang with the centre held is fine");
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void turnedFootprints(GameTestHelper helper) {
		var a = new StackLayout.Piece(0.5F, 0, 0.5F, 0, 0.8F, 0.1F, 0.1F);
		var b = new StackLayout.Piece(0.5F, 0, 0.5F, 90, 0.8F, 0.1F, 0.1F);
		// c spans z 0.57 to 0.67 and a spans 0.45 to 0.55, which leaves a 0.02 gap.
		var c = new StackLayout.Piece(0.5F, 0, 0.62F, 0, 0.8F, 0.1F, 0.1F);
		var d = new StackLayout.Piece(0.5F, 0, 0.5F, 45, 0.8F, 0.1F, 0.1F);
		check(StackLayout.overlap(a, b) && StackLayout.overlap(a, d) && StackLayout.overlap(b, d),
				"crossed pieces overlap");
		check(!StackLayout.overlap(a, c), "side by side they do not");

		// Gedreht am Rand: das Stück wird in die Palette gezogen statt
		// abgewiesen.
		StackLayout.Placed edge = StackLayout.drop(new ArrayList<>(),
				new StackLayout.Piece(0.99F, 0, 0.01F, 30, 0.4F, 0.2F, 0.1F), 3.0F, 64);
		// After the pull the turned box's half extents must stay within 0 to 1 on both axes.
		float[] half = edge.piece().halfBox();
		check(edge.fit() == StackLayout.Fit.OK
				&& edge.piece().x() + half[0] <= 1.0001F
				&& edge.piece().z() - half[1] >= -1.0e-4F, "pulled inside the pallet: " + edge.piece());

		// Zu groß bleibt zu groß, auch gedreht.
		check(StackLayout.drop(new ArrayList<>(),
						new StackLayout.Piece(0.5F, 0, 0.5F, 45, 1.2F, 0.9F, 0.1F),
						3.0F, 64).fit() == StackLayout.Fit.OUTSIDE,
				"bigger than the pallet");
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void freeAimAndLimits(GameTestHelper helper) {
		List<StackLayout.Piece> s = new ArrayList<>();
		drop(s, 0.5F, 0.5F, 0, 0.6F, 0.6F, 0.25F);  // Block
		drop(s, 0.5F, 0.5F, 20, 0.3F, 0.3F, 0.25F); // gedreht drauf
		drop(s, 0.9F, 0.1F, 0, 0.2F, 0.2F, 0.1F);   // ein kleines daneben

		// Piece 1 rests on piece 0, so piece 0 is not free. Piece 2 stands beside them with
		// nothing on it.
		check(!StackLayout.free(s, 0) && StackLayout.free(s, 1) && StackLayout.free(s, 2), "the bottom box is under the other");

		// Zielen trifft das oberste, was am Blick liegt: von oben das Gedrehte,
		// von der Seite den Block darunter, ins Leere gar nichts.
		check(StackLayout.at(s, 0.5F, G + 0.25F + 0.25F, 0.5F) == 1, "aiming at the top hits the upper box");
		// x 0.75 lies inside the block's span of 0.2 to 0.8 but outside the smaller turned piece
		// above it.
		check(StackLayout.at(s, 0.75F, G + 0.1F, 0.5F) == 0, "aiming at the side of the lower one hits it");
		// at returns -1 when no piece is at the point.
		check(StackLayout.at(s, 0.1F, G + 0.1F, 0.9F) == -1, "nothing there");

		// Hochbauen bis zur Grenze: 3 Blöcke, dann ist's aus.
		List<StackLayout.Piece> tower = new ArrayList<>();
		StackLayout.Placed last = null;
		// Twenty tries are more than the limit allows. The loop stops at the first drop that does
		// not fit.
		for (int i = 0; i < 20; i++) {
			last = StackLayout.drop(tower, new StackLayout.Piece(0.5F, 0, 0.5F, i * 15, 0.5F, 0.5F, 0.3F),
					3.0F, 64);
			if (last.fit() != StackLayout.Fit.OK)
				break;
			tower.add(last.piece());
		}
		// Each piece is 0.3 high. Nine reach 0.125 + 2.7 = 2.825, and a tenth would end at 3.125,
		// above the limit of 3. The next check passes tower.size() as the piece cap, so even a
		// tiny piece gets FULL.
		check(last.fit() == StackLayout.Fit.TOO_HIGH && StackLayout.top(tower) <= 3.0001F
				&& tower.size() == 9, "a tower up to 3 blocks: " + tower.size() + " " + last.fit());

		// Voll ist voll: auch ein kleines Stück passt dann nirgends mehr hin.
		check(StackLayout.drop(tower, new StackLayout.Piece(0.1F, 0, 0.1F, 0, 0.1F, 0.1F, 0.1F),
						3.0F, tower.size()).fit() == StackLayout.Fit.FULL,
				"a full pallet takes nothing");
		helper.succeed();
	}

	// ---- die Palette in der Welt ---------------------------------------

	private static PalletBlockEntity place(GameTestHelper helper) {
		// Facing north fixes the pallet's front for the rotation checks below.
		helper.setBlock(PALLET, ModBlocks.PALLET.get().defaultBlockState()
				.setValue(PalletBlock.FACING, Direction.NORTH));
		PalletBlockEntity pallet = (PalletBlockEntity) helper.getBlockEntity(PALLET);
		check(pallet != null, "no pallet block entity");
		return pallet;
	}

	private static ItemStack display() {
		return BoosterBoxItem.stack("base1", Variant.UNLIMITED, 7, null);
	}

	private static ItemStack product() {
		for (SealedProduct p : CardSets.products()) {
			// A fixed seed builds the same product stack on every run.
			ItemStack s = SealedProductItem.stack(p, RandomSource.create(1L));
			// Index 1 is the standing height and indices 0 and 2 are the footprint. Lying down,
			// the product's height becomes index 2, as the sneaking check shows.
			float[] size = PalletBlockEntity.size(s);
			// Schmal genug für die Palette und stehend mittelhoch.
			if (size != null && size[0] < 0.6F && size[2] < 0.6F
					&& size[1] > 0.3F && size[1] < 0.9F)
				return s;
		}
		throw new GameTestAssertException("no product small enough");
	}

	/** Legt den Stapel so auf die Palette, wie es ein Rechtsklick an der Stelle täte. */
	private static boolean put(GameTestHelper helper, PalletBlockEntity pallet, Player player, ItemStack stack,
			double x, double y, double z, Direction face) {
		// The pallet position is turned into world coordinates here. The hit vector is passed on
		// as given.
		return PalletBlock.put(helper.getLevel(), helper.absolutePos(PALLET), pallet, player, stack,
				new Vec3(x, y, z), face);
	}

	@GameTest(template = TEMPLATE)
	public static void piecesGoWhereAimed(GameTestHelper helper) {
		PalletBlockEntity pallet = place(helper);
		Player player = helper.makeMockPlayer(GameType.SURVIVAL);
		// 180 Grad: der Spieler blickt nach Norden.
		player.setYRot(180);

		// Ein Display aus der Hand auf die Leisten.
		ItemStack displays = display().copyWithCount(3);
		check(put(helper, pallet, player, displays, 0.5, G, 0.5, Direction.UP),
				"a display goes on");
		// In survival each successful put takes one item from the held stack.
		check(displays.getCount() == 2, "one display left the hand");
		StackLayout.Piece first = pallet.pieces().get(0);
		// The rotation is compared by absolute value with 3 degrees of slack, because 180 and -180
		// face the same way.
		check(near(first.y(), G) && Math.abs(Math.abs(first.rot()) - 180) <= 3.001F,
				"on the boards, front towards a player looking north: " + first);

		// Quer darauf: 90 Grad, bündig, nichts schwebt.
		player.setYRot(90);
		// Aiming at first.top() sets the second display directly on the first.
		check(put(helper, pallet, player, displays, 0.5, first.top(), 0.5, Direction.UP),
				"a second on top");
		StackLayout.Piece second = pallet.pieces().get(1);
		check(near(second.y(), first.top())
				&& Math.abs(Math.abs(second.rot()) - 90) <= 3.001F,
				"across the first: " + second);

		// Schleichend legt man ein Produkt auf den Rücken.
		player.setShiftKeyDown(true);
		ItemStack box = product();
		float[] size = PalletBlockEntity.size(box);
		check(put(helper, pallet, player, box, 0.5, second.top(), 0.5, Direction.UP),
				"a product lies down on top");
		// Entries follow placement order, so index 2 is the product.
		PalletBlockEntity.Entry lying = pallet.entries().get(2);
		check(lying.lying() && near(lying.piece().height(), size[2]),
				"sneaking lays it on its back: " + lying.piece());
		player.setShiftKeyDown(false);

		// Booster liegen immer, auch ohne Schleichen.
		ItemStack packs = BoosterPackItem.stack(
				CardSets.get("base1"), Variant.UNLIMITED, 3);
		check(put(helper, pallet, player, packs, 0.5, lying.piece().top(), 0.5, Direction.UP),
				"a booster on top");
		check(pallet.entries().get(3).lying(), "boosters always lie");

		// Erde ist keine Ware, und ein Fremder darf nicht stapeln.
		check(!put(helper, pallet, player, new ItemStack(Items.DIRT),
				0.5, 1, 0.5, Direction.UP) && pallet.count() == 4,
				"dirt is no goods");
		// The random UUID makes sure the stranger differs from the owner.
		Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
		stranger.setUUID(UUID.randomUUID());
		// Ownership is set only now, so the earlier puts had no owner to check against.
		pallet.setOwner(player.getUUID());
		check(!put(helper, pallet, stranger, display(), 0.5, 2, 0.5, Direction.UP),
				"only the owner stacks");
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void towersReachUp(GameTestHelper helper) {
		PalletBlockEntity pallet = place(helper);
		Player player = helper.makeMockPlayer(GameType.CREATIVE);
		ItemStack d = display().copyWithCount(16);
		float y = G;
		int n = 0;
		// Stapeln, solange es geht, jedes Mal um 90 Grad gedreht.
		while (put(helper, pallet, player, d, 0.5, y, 0.5, Direction.UP)) {
			// Each display is turned 90 degrees from the one below it.
			player.setYRot(player.getYRot() + 90);
			y = StackLayout.top(pallet.pieces());
			n++;
		}
		// Seven displays are accepted before put refuses. Their top then lies in the second block
		// above the pallet.
		check(n == 7 && pallet.partsAbove() == 2,
				"seven displays reach into the second block above: " + n + " " + pallet.partsAbove());

		// Die Aufsatzblöcke sind da — mit der Form des Stapels darin.
		BlockPos abs = helper.absolutePos(PALLET);
		check(helper.getLevel().getBlockState(abs.above()).is(ModBlocks.PALLET_TOP.get())
						&& helper.getLevel().getBlockState(abs.above(2)).is(ModBlocks.PALLET_TOP.get())
						&& helper.getLevel().getBlockState(abs.above(3)).isAir(),
				"two top blocks, then air");
		// The upper top block takes its shape from the pallet's stack, so the shape is not empty.
		check(!helper.getLevel().getBlockState(abs.above(2)).getShape(helper.getLevel(), abs.above(2)).isEmpty(),
				"the top block has the stack's outline");

		// Stein drei Blöcke darüber: kein Platz mehr.
		helper.setBlock(PALLET.above(3), Blocks.STONE);
		// With stone in the third block above, there is no room for three blocks.
		check(!PalletBlock.roomAbove(helper.getLevel(), abs, 3), "stone above = no room");

		// Drei Griffe nehmen den Stapel von oben ab.
		for (int i = 0; i < 3; i++)
			PalletBlock.takeAt(helper.getLevel(), abs, player, new BlockHitResult(
					Vec3.atLowerCornerWithOffset(abs, 0.5, StackLayout.top(pallet.pieces()) - 0.01, 0.5),
					Direction.UP, abs, false));
		// Each grab above aims 0.01 below the current top, so the hit lies inside the topmost
		// piece and takes it.
		check(pallet.count() == 4 && pallet.partsAbove() == 1 && helper.getLevel().getBlockState(abs.above(2)).isAir(),
				"taken down from the top, the upper top block goes: " + pallet.count() + " " + pallet.partsAbove());

		// Die Käufer tragen den Rest weg; danach bleibt kein Aufsatzblock.
		Product kind = Product.ofGoods(display());
		// takeOne returns an empty stack once no piece of the kind is left.
		while (!pallet.takeOne(kind).isEmpty())
			;
		check(pallet.count() == 0 && pallet.partsAbove() == 0
				&& helper.getLevel().getBlockState(abs.above()).isAir(),
				"sold out by customers, no top block left: " + pallet.count()
						+ " " + helper.getLevel().getBlockState(abs.above()));
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void soldFromTheTop(GameTestHelper helper) {
		PalletBlockEntity pallet = place(helper);
		Player player = helper.makeMockPlayer(GameType.CREATIVE);
		ItemStack d = display().copyWithCount(16);
		put(helper, pallet, player, d, 0.5, G, 0.5, Direction.UP);
		// Although it is aimed at y 1, the second display still rests on the first, because drop
		// chooses the height.
		put(helper, pallet, player, d, 0.5, 1, 0.5, Direction.UP);

		// Ein Griff an das untere Display holt es nicht unter dem oberen hervor.
		BlockPos abs = helper.absolutePos(PALLET);
		// The hit at y 0.175 touches the lower display. takeAt still returns a result, but the
		// count stays 2 because that piece is not free.
		check(PalletBlock.takeAt(helper.getLevel(), abs, player, new BlockHitResult(
						Vec3.atLowerCornerWithOffset(abs, 0.5, 0.175, 0.5),
						Direction.NORTH, abs, false)) != null && pallet.count() == 2,
				"the bottom display does not come out from under the other");

		Product kind = Product.ofGoods(d);
		check(pallet.products().equals(List.of(kind)) && pallet.count(kind) == 2, "one kind, two pieces");

		// takeOne nimmt von oben.
		ItemStack sold = pallet.takeOne(kind);
		// After the top one is sold, only the lower piece remains, still at G.
		check(!sold.isEmpty() && pallet.count() == 1
				&& near(pallet.pieces().get(0).y(), G),
				"the customer took the top one");

		// Und wer seines zurückbringt, findet den freien Platz wieder.
		check(pallet.accepts(sold) && pallet.insert(sold.copy()) == 1 && pallet.count() == 2,
				"a returned display finds room");
		helper.succeed();
	}

	@GameTest(template = TEMPLATE)
	public static void savedAndBroken(GameTestHelper helper) {
		PalletBlockEntity pallet = place(helper);
		Player player = helper.makeMockPlayer(GameType.CREATIVE);
		// Starting at 33 and adding 50 each time gives angles off any grid, so the save must keep
		// exact rotations.
		player.setYRot(33); // bewusst krumm

		// Sechs Displays, jedes anders gedreht — jedes kommt wieder, wo es saß.
		ItemStack d = display().copyWithCount(16);
		for (int i = 0; i < 6; i++) {
			put(helper, pallet, player, d, 0.5, StackLayout.top(pallet.pieces()), 0.5, Direction.UP);
			player.setYRot(player.getYRot() + 50);
		}
		// This is a round trip through NBT into a fresh block entity. The pieces must compare
		// equal after loading.
		CompoundTag tag = pallet.saveWithFullMetadata(helper.getLevel().registryAccess());
		PalletBlockEntity again = new PalletBlockEntity(helper.absolutePos(PALLET), pallet.getBlockState());
		again.loadWithComponents(tag, helper.getLevel().registryAccess());
		check(again.pieces().equals(pallet.pieces()) && again.count() == 6,
				"every piece where it was");

		// Bricht man den Aufsatz, geht die Palette mit und lässt alles fallen.
		BlockPos abs = helper.absolutePos(PALLET);
		check(helper.getLevel().getBlockState(abs.above()).is(ModBlocks.PALLET_TOP.get()),
				"the stack reaches up");
		// Breaking the top block with drops runs PalletTopBlock.onRemove, which destroys the
		// pallet below it.
		helper.getLevel().destroyBlock(abs.above(), true);
		List<ItemStack> drops = new ArrayList<>();
		// A 3-block box around the pallet catches the drops. Discarding them keeps them out of the
		// test area.
		for (var e : helper.getLevel().getEntitiesOfClass(ItemEntity.class,
				new AABB(abs).inflate(3))) {
			drops.add(e.getItem());
			e.discard();
		}
		// Displays are counted by stack size, since several may drop merged into one stack.
		long displays = drops.stream().filter(s -> s.getItem() instanceof BoosterBoxItem)
				.mapToInt(ItemStack::getCount).sum();
		long pallets = drops.stream().filter(s -> s.is(ModBlocks.PALLET_ITEM.get())).count();
		check(displays == 6 && pallets == 1,
				"six displays and the pallet drop: " + drops);

		// Palette und Aufsatz sind weg.
		check(helper.getLevel().getBlockState(abs).isAir()
						&& helper.getLevel().getBlockState(abs.above()).isAir(),
				"pallet and top are gone");
		helper.succeed();
	}
}
