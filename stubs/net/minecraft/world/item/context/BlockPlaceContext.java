// Stand-in for Minecraft's net.minecraft.world.item.context.BlockPlaceContext: placing a block from an item.
package net.minecraft.world.item.context;

import java.util.Arrays;
import java.util.Comparator;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A use-on context for placing: the clicked block is replaced when replaceable, else the one in front. */
public class BlockPlaceContext extends UseOnContext {
    private final BlockPos relativePos;
    protected boolean replaceClicked = true;

    public BlockPlaceContext(Player player, InteractionHand hand, ItemStack stack, BlockHitResult hitResult) {
        this(player.level(), player, hand, stack, hitResult);
    }

    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getItemInHand(), context.getHitResult());
    }

    protected BlockPlaceContext(Level level, @Nullable Player player, InteractionHand hand, ItemStack stack,
            BlockHitResult hitResult) {
        super(level, player, hand, stack, hitResult);
        this.relativePos = hitResult.getBlockPos().relative(hitResult.getDirection());
        this.replaceClicked = level.getBlockState(hitResult.getBlockPos()).canBeReplaced(this);
    }

    @Override
    public BlockPos getClickedPos() {
        return replaceClicked ? super.getClickedPos() : relativePos;
    }

    /** True when the target block can be replaced by the placed one. */
    public boolean canPlace() {
        return replaceClicked || getLevel().getBlockState(getClickedPos()).canBeReplaced(this);
    }

    /** All six directions, nearest to where the player looks first. */
    public Direction[] getNearestLookingDirections() {
        Player player = getPlayer();
        Direction[] all = Direction.values().clone();
        // Without a player the directions stay in Direction.values() order, while Minecraft orders
        // them from the player's view angles.
        if (player == null) return all;
        Vec3 look = player.getLookAngle();
        Arrays.sort(all, Comparator.comparingDouble(
                (Direction d) -> -(d.getStepX() * look.x + d.getStepY() * look.y + d.getStepZ() * look.z)));
        if (!replaceClicked) {
            Direction face = getClickedFace();
            int at = 0;
            while (at < all.length && all[at] != face.getOpposite()) at++;
            if (at > 0 && at < all.length) {
                System.arraycopy(all, 0, all, 1, at);
                all[0] = face.getOpposite();
            }
        }
        return all;
    }
}
