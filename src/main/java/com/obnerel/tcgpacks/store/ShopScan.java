package com.obnerel.tcgpacks.store;

import com.obnerel.tcgpacks.cabinet.StorageCabinetBlock;
import com.obnerel.tcgpacks.cabinet.StorageCabinetBlockEntity;
import com.obnerel.tcgpacks.deko.DekoBlock;
import com.obnerel.tcgpacks.display.BoosterDisplayBlockEntity;
import com.obnerel.tcgpacks.grading.AnalyzerBlock;
import com.obnerel.tcgpacks.grading.GradingStationBlock;
import com.obnerel.tcgpacks.grading.SlabStandBlock;
import com.obnerel.tcgpacks.shop.CollectorShopBlock;
import com.obnerel.tcgpacks.village.VillageShop;

import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.ScaffoldingBlock;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.SlabType;

/**
 * The floodfill of the room around a shop sign. Open space is walked; walls are read for
 * fixtures; doors stop the walk and are recorded. Leaving the radius, reaching unloaded
 * chunks or exceeding the block limit gives NONE (an open room); no door gives NO_DOOR;
 * no register with a free queue spot gives NO_REGISTER.
 */
public record ShopScan(
        Status status, LongSet interior, List<BlockPos> shelves, List<BlockPos> registers,
        List<BlockPos> managers, List<BlockPos> doors, int floor, Fixtures fixtures) {

    public enum Status {
        OK("ok"),
        OPEN_ROOM("open_room"),
        NO_DOOR("no_door"),
        NO_REGISTER("no_register");

        private final String key;

        Status(String key) {
            this.key = key;
        }

        public String key() {
            return key;
        }
    }

    /** Fixtures found besides shelves and registers: rating terminals, deko pieces,
     *  analyzer and grading station, cabinets, slab stands, and the block light on open
     *  floor spots. {@code dark} counts spots below {@link StoreRating#minLight()};
     *  {@code darkSpot} and {@code darkLight} hold the dimmest spot. */
    public record Fixtures(
            List<BlockPos> terminals, int deko, boolean analyzer, boolean grading,
            int spots, int dark, @Nullable BlockPos darkSpot, int darkLight,
            List<BlockPos> cabinets, boolean unlimited, long lightSum,
            int dekoKinds, boolean game, boolean seats, List<BlockPos> slabStands) {

        /**
         * darkLight 15 matches the scanner's start value for "no dark spot found".
         */
        public static final Fixtures NONE =
                new Fixtures(List.of(), 0, false, false, 0, 0, null, 15,
                        List.of(), false, 0, 0, false, false, List.of());

        /** Average block light over the floor spots, 0 when there are none. */
        public double averageLight() {
            // With no floor spots this gives 0 rather than a division by zero.
            return spots <= 0 ? 0 : (double) lightSum / spots;
        }
    }

    // Deko pieces that mark a play area.
    static final Set<String> GAME_PIECES = Set.of("play_table", "play_mat", "dice_tray");
    // Deko pieces that count as seating.
    static final Set<String> SEAT_PIECES = Set.of("stool", "bean_bag");

    public static final int STEP_BLOCKS = 4096;

    public static final ShopScan NONE = new ShopScan(
            Status.OPEN_ROOM, LongSets.EMPTY_SET, List.of(), List.of(), List.of(), List.of(),
            0, Fixtures.NONE);

    public boolean ok() {
        return status == Status.OK;
    }

    public int size() {
        return interior.size();
    }

    /** Runs a whole scan at once. Exceeding maxBlocks, leaving the radius or reaching
     *  unloaded chunks gives NONE. */
    public static ShopScan scan(Level level, BlockPos sign, int maxBlocks, int radius) {
        Scanner scanner = new Scanner(level, sign, maxBlocks, radius);
        // With an unbounded budget a single step call normally finishes the walk.
        while (!scanner.step(Integer.MAX_VALUE)) {
            // drain to completion
        }
        return scanner.result();
    }

    /** True if the block entity is a shelf, showcase, booster display or storage cabinet
     *  owned by someone other than {@code store}. */
    public static boolean foreign(@Nullable UUID store, @Nullable BlockEntity be) {
        if (store == null || be == null) {
            return false;
        }
        // The first matching type decides. A piece with a null owner is never foreign.
        UUID piece = be instanceof ShelfBlockEntity shelf ? shelf.owner()
                : be instanceof SealedShelfBlockEntity sealed ? sealed.owner()
                : be instanceof ShowcaseBlockEntity showcase ? showcase.owner()
                : be instanceof BoosterDisplayBlockEntity display ? display.owner()
                : be instanceof StorageCabinetBlockEntity cabinet ? cabinet.owner() : null;
        return piece != null && !piece.equals(store);
    }

    /** OPEN cells are walked through and spread the walk; STEP cells (stairs, half
     *  slabs) join the interior but do not spread it; DOOR cells are recorded as doors
     *  and not crossed; WALL cells are read for fixtures. */
    enum Kind { OPEN, STEP, DOOR, WALL }

    static Kind kind(Level level, BlockPos p, BlockState state) {
        // Tested before the collision shape, so open gates and doors still stop the walk instead
        // of being walked through.
        if (state.getBlock() instanceof DoorBlock || state.getBlock() instanceof FenceGateBlock) {
            return Kind.DOOR;
        }
        // Ladders and scaffolding have a collision shape and would otherwise read as WALL.
        if (state.getBlock() instanceof LadderBlock || state.getBlock() instanceof ScaffoldingBlock) {
            return Kind.OPEN; // climbable, walked through
        }
        // Double slabs fall through to the collision test and read as WALL.
        if (state.getBlock() instanceof StairBlock
                || (state.getBlock() instanceof SlabBlock && state.getValue(SlabBlock.TYPE) != SlabType.DOUBLE)) {
            return Kind.STEP;
        }
        // Any block with an empty collision shape, such as air or a torch, is walked through.
        return state.getCollisionShape(level, p).isEmpty() ? Kind.OPEN : Kind.WALL;
    }

    /** Breadth-first walk from the sign that can be advanced a budget of blocks at a time. */
    public static final class Scanner {
        private final Level level;
        private final BlockPos sign;
        private final int maxBlocks;
        private final int radius;
        private final LongOpenHashSet interior = new LongOpenHashSet();
        private final LongOpenHashSet seen = new LongOpenHashSet();
        private final LongArrayFIFOQueue queue = new LongArrayFIFOQueue();
        private final List<BlockPos> shelves = new ArrayList<>();
        private final List<BlockPos> registers = new ArrayList<>();
        private final List<BlockPos> managers = new ArrayList<>();
        private final List<BlockPos> doors = new ArrayList<>();
        private int floor;
        private final List<BlockPos> terminals = new ArrayList<>();
        private int deko;
        private boolean analyzer;
        private boolean grading;
        private int spots;
        private int dark;
        @Nullable private BlockPos darkSpot;
        private int darkLight = 15;
        private final List<BlockPos> cabinets = new ArrayList<>();
        private boolean unlimited;
        private long lightSum;
        private final Set<String> dekoNames = new HashSet<>();
        private boolean game;
        private boolean seats;
        private final List<BlockPos> slabStands = new ArrayList<>();
        private final BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        /** Owner of the sign's store; pieces owned by someone else are not counted. */
        @Nullable private final UUID owner;
        @Nullable private ShopScan result;

        public Scanner(Level level, BlockPos sign, int maxBlocks, int radius) {
            this.level = level;
            this.sign = sign.immutable();
            this.maxBlocks = maxBlocks;
            this.radius = radius;
            // When the sign has no ShopSignBlockEntity, owner is null and foreign() is always
            // false, so every piece counts.
            this.owner = level.getBlockEntity(sign) instanceof ShopSignBlockEntity s ? s.owner() : null;
            // The sign is marked seen before its six neighbours are seeded, so the sign itself is
            // never walked or added to the interior.
            seen.add(sign.asLong());
            for (Direction d : Direction.values()) {
                offer(BlockPos.offset(sign.asLong(), d));
            }
        }

        public boolean done() {
            return result != null;
        }

        /** The finished scan; null while the walk is still running. */
        @Nullable
        public ShopScan result() {
            return result;
        }

        /**
         * The seen set lets each cell be queued and read at most once, walls and doors included.
         * That is why registers are added without a contains check.
         */
        private void offer(long pos) {
            if (seen.add(pos)) {
                queue.enqueue(pos);
            }
        }

        /**
         * Advances the walk by up to {@code budget} blocks.
         *
         * @return {@code true} once the walk finished or bailed out and {@link #result()}
         *         holds the scan; {@code false} while blocks are still queued.
         */
        public boolean step(int budget) {
            // Once a result exists, further calls do no work.
            if (result != null) {
                return true;
            }
            // The budget counts every dequeued cell, walls and doors too, not only interior cells.
            for (int n = 0; n < budget && !queue.isEmpty(); n++) {
                long packed = queue.dequeueLong();
                cursor.set(packed);
                // Every dequeued cell is tested, walls and doors included, so a wall one block
                // past the radius already ends the scan. The bound is a cube, not a sphere: with
                // radius 16 and the sign at x=100, a cell at x=117 gives NONE.
                if (Math.abs(cursor.getX() - sign.getX()) > radius
                        || Math.abs(cursor.getY() - sign.getY()) > radius
                        || Math.abs(cursor.getZ() - sign.getZ()) > radius
                        || !level.isLoaded(cursor)) {
                    // All collected lists are dropped; a bail-out always yields the shared NONE
                    // with status OPEN_ROOM.
                    result = NONE; // left the radius or reached an unloaded chunk
                    return true;
                }
                BlockState state = level.getBlockState(cursor);
                switch (kind(level, cursor, state)) {
                    case OPEN -> {
                        interior.add(packed);
                        countFloor(packed, true);
                        // Checked after the add, so the interior may hold exactly maxBlocks cells.
                        // One more gives NONE.
                        if (interior.size() > maxBlocks) {
                            result = NONE; // room too large
                            return true;
                        }
                        for (Direction d : Direction.values()) {
                            offer(BlockPos.offset(packed, d));
                        }
                    }
                    // Stairs and half slabs do not offer their neighbours, so space reached only
                    // across a step is not walked from that step.
                    case STEP -> {
                        interior.add(packed);
                        countFloor(packed, false);
                        if (interior.size() > maxBlocks) {
                            result = NONE;
                            return true;
                        }
                    }
                    case DOOR -> {
                        // The upper half of a door maps to its lower half, so a two-tall door is
                        // recorded once. Fence gates are recorded at their own cell.
                        BlockPos door = state.getBlock() instanceof DoorBlock
                                && state.getValue(DoorBlock.HALF) == DoubleBlockHalf.UPPER
                                ? cursor.below().immutable() : cursor.immutable();
                        if (!doors.contains(door)) {
                            doors.add(door);
                        }
                    }
                    case WALL -> {
                        if (state.hasBlockEntity()) {
                            BlockEntity be = level.getBlockEntity(cursor);
                            // Blocks owned by a village shop, registers bound to a village, and
                            // pieces of another owner are not counted as shelves or registers.
                            if (!VillageShop.ownsBlock(be)
                                    && !(be instanceof RegisterBlockEntity r && r.village() != null)
                                    && !foreign(owner, be)) {
                                if (be instanceof Stock) {
                                    // The sealed-shelf branch below may already have added this
                                    // position as a root.
                                    if (!shelves.contains(cursor)) {
                                        shelves.add(cursor.immutable());
                                    }
                                } else if (be instanceof RegisterBlockEntity) {
                                    registers.add(cursor.immutable());
                                }
                            }
                        }
                        if (state.getBlock() instanceof SealedShelfBlock) {
                            // The root is counted even if the walk never reaches the root cell
                            // itself, as long as it holds Stock.
                            BlockPos root = SealedShelfBlock.root(cursor, state);
                            if (!shelves.contains(root) && level.getBlockEntity(root) instanceof Stock
                                    && !VillageShop.ownsBlock(level.getBlockEntity(root))
                                    && !foreign(owner, level.getBlockEntity(root))) {
                                // Multi-block shelves are counted once, by their root.
                                shelves.add(root.immutable());
                            }
                        }
                        if (state.getBlock() instanceof StorageCabinetBlock) {
                            // A cabinet owned by another store is not counted.
                            if (!cabinets.contains(cursor)
                                    && !foreign(owner, level.getBlockEntity(cursor))) {
                                cabinets.add(cursor.immutable());
                            }
                        } else if (state.getBlock() instanceof CollectorShopBlock) {
                            unlimited = true;
                        }
                        if (state.getBlock() instanceof StoreManagerBlock) {
                            managers.add(cursor.immutable());
                        } else if (state.getBlock() instanceof StoreRatingBlock) {
                            terminals.add(cursor.immutable());
                        } else if (state.getBlock() instanceof DekoBlock d) {
                            deko++;
                            String name = d.piece().name();
                            dekoNames.add(name);
                            game |= GAME_PIECES.contains(name);
                            seats |= SEAT_PIECES.contains(name);
                        } else if (state.getBlock() instanceof SlabStandBlock) {
                            // Slab stands count toward deko and add one kind of their own.
                            deko++;
                            dekoNames.add("slab_stand");
                            slabStands.add(cursor.immutable());
                        } else if (state.getBlock() instanceof AnalyzerBlock) {
                            analyzer = true;
                        } else if (state.getBlock() instanceof GradingStationBlock) {
                            grading = true;
                        }
                    }
                }
            }
            // The budget ran out with cells still queued; finish() runs only once the queue is
            // empty.
            if (!queue.isEmpty()) {
                return false;
            }
            finish();
            return true;
        }

        /** Counts the cell as floor when the cell below is a WALL; open cells with free
         *  headroom also add a light reading. */
        private void countFloor(long packed, boolean lightable) {
            BlockPos below = BlockPos.of(BlockPos.offset(packed, Direction.DOWN));
            // A cell above an unloaded block, or above anything other than a WALL, is not floor.
            if (!level.isLoaded(below) || kind(level, below, level.getBlockState(below)) != Kind.WALL) {
                return;
            }
            floor++;
            BlockPos here = BlockPos.of(packed);
            BlockPos head = here.above();
            if (!lightable || !level.isLoaded(head)
                    || !level.getBlockState(head).getCollisionShape(level, head).isEmpty()) {
                return; // steps and cells without headroom get no light reading
            }
            spots++;
            // Only block light is read; sky light plays no part.
            int light = level.getBrightness(LightLayer.BLOCK, here);
            lightSum += light;
            if (light < StoreRating.minLight()) {
                dark++;
            }
            // Strict comparison keeps the first dimmest spot met. A spot at 15 never replaces the
            // start value, so darkSpot stays null when every spot is at full light.
            if (light < darkLight) {
                darkLight = light;
                darkSpot = here;
            }
        }

        private void finish() {
            // The set is kept in the result, so spare capacity is released first.
            interior.trim();
            Status status = doors.isEmpty() ? Status.NO_DOOR : Status.OK;
            Fixtures fixtures = new Fixtures(List.copyOf(terminals), deko, analyzer, grading,
                    spots, dark, darkSpot, darkLight, List.copyOf(cabinets), unlimited, lightSum,
                    dekoNames.size(), game, seats, List.copyOf(slabStands));
            ShopScan scan = new ShopScan(status, LongSets.unmodifiable(interior),
                    List.copyOf(shelves), List.copyOf(registers), List.copyOf(managers),
                    List.copyOf(doors), floor, fixtures);
            // Built first because queueSpots needs the finished interior. With no registers at
            // all, allMatch is true, so the status is NO_REGISTER. NO_DOOR takes precedence and is
            // never replaced here.
            if (status == Status.OK && registers.stream().allMatch(r -> scan.queueSpots(level, r).isEmpty())) {
                result = new ShopScan(Status.NO_REGISTER, scan.interior, scan.shelves,
                        scan.registers, scan.managers, scan.doors, scan.floor, fixtures);
            } else {
                result = scan;
            }
        }
    }

    /** A standing cell at pos or up to three blocks below it: inside the interior, with
     *  free headroom and solid ground below. Null if there is none. */
    @Nullable
    public BlockPos standSpot(Level level, BlockPos pos) {
        // The search walks down from pos and stops with null at the first cell outside the
        // interior. Example: pos in the interior, the cell below it in the interior with solid
        // ground under that one, gives pos.below(1).
        for (int dy = 0; dy <= 3; dy++) {
            BlockPos p = pos.below(dy);
            if (!contains(p)) {
                return null;
            }
            BlockPos head = p.above();
            // The head cell must lie in the interior too, not just be free of collision.
            if (contains(head)
                    && level.getBlockState(head).getCollisionShape(level, head).isEmpty()
                    && !level.getBlockState(p.below()).getCollisionShape(level, p.below()).isEmpty()) {
                return p;
            }
        }
        return null;
    }

    /** Where a person stands at a shelf: for a glass cabinet, the seller spot of the
     *  nearest register; otherwise the cell the shelf faces, or for a sealed shelf the
     *  front of another part (or its back on two-faced fixtures). Null if unreachable. */
    @Nullable
    public BlockPos shelfSpot(Level level, BlockPos shelf) {
        BlockState state = level.getBlockState(shelf);
        if (!state.hasProperty(HorizontalDirectionalBlock.FACING)
                || !(level.getBlockEntity(shelf) instanceof Stock)) {
            return null;
        }
        Direction facing = state.getValue(HorizontalDirectionalBlock.FACING);
        // A glass cabinet is served from the nearest register's seller spot. If there is none, the
        // cell in front of the cabinet is tried as usual.
        if (state.getBlock() instanceof GlassCabinetBlock) {
            BlockPos nearest = null;
            for (BlockPos r : registers) {
                // On equal distance the register listed first is kept.
                if (nearest == null || r.distSqr(shelf) < nearest.distSqr(shelf)) {
                    nearest = r;
                }
            }
            BlockPos atCounter = nearest == null ? null : sellerSpot(level, nearest);
            if (atCounter != null) {
                return atCounter;
            }
        }
        BlockPos spot = standSpot(level, shelf.relative(facing));
        if (spot == null && state.getBlock() instanceof SealedShelfBlock block) {
            // Try the other parts' fronts, then their backs on two-faced fixtures.
            Fixture f = block.fixture();
            for (int c = 1; c < f.width() && spot == null; c++) {
                spot = standSpot(level, SealedShelfBlock.partPos(shelf, facing, c, 0).relative(facing));
            }
            // Back sides are tried only on two-faced fixtures and only after every front failed.
            for (int c = 0; c < f.width() && spot == null && f.faces() == 2; c++) {
                spot = standSpot(level, SealedShelfBlock.partPos(shelf, facing, c, 0)
                        .relative(facing.getOpposite()));
            }
        }
        return spot;
    }

    /** Where the seller stands at a register: beside the first queue spot (or the cell in
     *  front), else the nearest standing spot that is not a queue spot. Null if none. */
    @Nullable
    public BlockPos sellerSpot(Level level, BlockPos register) {
        BlockState state = level.getBlockState(register);
        if (!(state.getBlock() instanceof RegisterBlock)) {
            return null;
        }
        List<BlockPos> queueSpots = queueSpots(level, register);
        Direction facing = state.getValue(RegisterBlock.FACING);
        // stand beside the head of the queue
        BlockPos base = queueSpots.isEmpty() ? register.relative(facing) : queueSpots.get(0);
        for (Direction side : new Direction[]{facing.getClockWise(), facing.getCounterClockWise()}) {
            BlockPos spot = standSpot(level, base.relative(side));
            // The spot may lie up to three blocks below the side cell, so it is checked against
            // the queue again.
            if (spot != null && !queueSpots.contains(spot)) {
                return spot; // never on a queue spot
            }
        }
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // The fallback runs standSpot for every interior cell, so its cost grows with the room
        // size.
        for (LongIterator it = interior.iterator(); it.hasNext(); ) {
            long packed = it.next();
            BlockPos spot = standSpot(level, BlockPos.of(packed));
            if (spot == null || queueSpots.contains(spot)) {
                continue; // skip queue spots
            }
            double dist = spot.distSqr(register);
            if (dist < bestDist) {
                bestDist = dist;
                best = spot;
            }
        }
        return best;
    }

    /** Standing spots in a straight line out from the register's front, up to
     *  {@link RegisterBlockEntity#maxQueue()}; the line ends at the first cell without one. */
    public List<BlockPos> queueSpots(Level level, BlockPos register) {
        BlockState state = level.getBlockState(register);
        if (!(state.getBlock() instanceof RegisterBlock)) {
            return List.of();
        }
        Direction facing = state.getValue(RegisterBlock.FACING);
        List<BlockPos> spots = new ArrayList<>();
        // The line runs from distance 1 up to maxQueue and ends at the first gap. A gap at
        // distance 2 leaves a single spot, even if cells farther out are free.
        for (int i = 1; i <= RegisterBlockEntity.maxQueue(); i++) {
            BlockPos spot = standSpot(level, register.relative(facing, i));
            if (spot == null) {
                break; // the line ends here
            }
            spots.add(spot);
        }
        return spots;
    }

    /** The standing spot next to the door nearest {@code from}. Null if no door has one. */
    @Nullable
    public BlockPos entrance(Level level, BlockPos from) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos door : doors) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos inside = standSpot(level, door.relative(d));
                if (inside == null) {
                    continue;
                }
                // Distance is measured from the door, not the spot, so all sides of one door tie.
                // The first horizontal direction with a spot wins.
                double dist = door.distSqr(from);
                if (dist < bestDist) {
                    bestDist = dist;
                    best = inside;
                }
            }
        }
        return best;
    }

    public boolean contains(BlockPos pos) {
        return interior.contains(pos.asLong());
    }
}
