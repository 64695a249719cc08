// Stand-in for the maker's citizens mod com.obnerel.tycooncitizens.api.CitizenAPI: spawning and steering citizens.
package com.obnerel.tycooncitizens.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import com.obnerel.tycooncitizens.citizen.CitizenEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.phys.AABB;

/**
 * The citizens API. Roles come from datapacks in the real mod; this stand-in ships none, so it takes
 * every role id as defined, with a plain look. Spoken lines are the translation keys
 * {@code <role namespace>.line.<occasion>.<1..LINES>} with the listener's name, the citizen's name and
 * the extra arguments.
 */
public final class CitizenAPI {

    /** How many lines each occasion has to choose from. */
    public static final int LINES = 3;

    private CitizenAPI() {
    }

    // ---- roles ----

    /** Whether the role is known. */
    public static boolean knows(ResourceLocation role) {
        return role != null;
    }

    /** Gives the citizen another role, keeping its look. */
    public static void setRole(CitizenEntity citizen, ResourceLocation role) {
        citizen.setRoleId(role);
    }

    // ---- spawning and finding ----

    /** Spawns a citizen of the role standing on the block; null when the role is unknown. */
    @Nullable
    public static CitizenEntity spawn(ServerLevel level, BlockPos pos, ResourceLocation role) {
        return spawn(level, pos, role, level.getRandom().nextLong());
    }

    /** Spawns a citizen of the role with a seed for its name and lines; null when the role is unknown. */
    @Nullable
    public static CitizenEntity spawn(ServerLevel level, BlockPos pos, ResourceLocation role, long seed) {
        if (!knows(role)) {
            return null;
        }
        CitizenEntity c = CitizenEntity.TYPE.create(level);
        if (c == null) {
            return null;
        }
        c.setRoleId(role);
        c.setSeed(seed);
        c.moveTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, 0f, 0f);
        return level.addFreshEntity(c) ? c : null;
    }

    /** The loaded citizen with the id, or null. */
    @Nullable
    public static CitizenEntity get(Level level, UUID id) {
        if (id == null || !(level instanceof ServerLevel)) {
            return null;
        }
        for (Entity e : level.allEntities()) {
            if (e instanceof CitizenEntity c && id.equals(c.getUUID()) && !c.isRemoved()) {
                return c;
            }
        }
        return null;
    }

    /** The living citizens of the role inside the box. */
    public static List<CitizenEntity> find(Level level, AABB box, ResourceLocation role) {
        return new ArrayList<>(level.getEntitiesOfClass(CitizenEntity.class, box,
                c -> c.isAlive() && role.equals(c.roleId())));
    }

    /** The citizen's data for one mod, kept and saved with it. */
    public static CompoundTag data(CitizenEntity citizen, String namespace) {
        return citizen.data(namespace);
    }

    // ---- movement and places ----

    /** Walks the citizen towards the block, giving up after the ticks. */
    public static boolean goTo(CitizenEntity citizen, BlockPos target, double speed, int ticks) {
        citizen.walkTo(target, speed, ticks);
        return true;
    }

    /** Whether the citizen is walking somewhere. */
    public static boolean busy(CitizenEntity citizen) {
        return citizen.walking();
    }

    /** Stops the citizen and has it face the entity (itself: stand still) for the ticks. */
    public static void attend(CitizenEntity citizen, Entity entity, int ticks) {
        citizen.attend(entity, ticks);
    }

    /** Lets the citizen go back to its own day. */
    public static void release(CitizenEntity citizen) {
        citizen.release();
    }

    /** Keeps the citizen near the block when nothing else holds it. */
    public static void setAnchor(CitizenEntity citizen, BlockPos pos) {
        citizen.setAnchor(pos == null ? null : pos.immutable());
    }

    /** The citizen's work place. */
    public static void setWork(CitizenEntity citizen, BlockPos pos) {
        citizen.setWork(pos == null ? null : pos.immutable());
    }

    /** Gives the citizen the bed there as its home; false when no bed stands there. */
    public static boolean setHome(CitizenEntity citizen, BlockPos pos) {
        if (pos == null || !(citizen.level().getBlockState(pos).getBlock() instanceof BedBlock)) {
            return false;
        }
        citizen.setHome(pos.immutable());
        return true;
    }

    /** The citizen's bed, or null. */
    @Nullable
    public static BlockPos home(CitizenEntity citizen) {
        return citizen.home();
    }

    /** What the time of day has the citizen do. */
    public static CitizenActivity activity(CitizenEntity citizen) {
        if (CitizenEntity.night(citizen.level())) {
            return CitizenActivity.SLEEP;
        }
        return citizen.work() != null ? CitizenActivity.WORK : CitizenActivity.IDLE;
    }

    // ---- feelings ----

    /** Changes the citizen's mood (0 to 100); the new mood. */
    public static int changeMood(CitizenEntity citizen, int by) {
        return citizen.changeMood(by);
    }

    /** Adds to how well the citizen knows the player; the new amount. */
    public static int experience(CitizenEntity citizen, Player player, int amount) {
        return citizen.addExperience(player.getUUID(), amount);
    }

    // ---- speech ----

    /** The citizen's line for the occasion, said to the player (or nobody), with extra arguments. */
    @Nullable
    public static Component speech(CitizenEntity citizen, String occasion, @Nullable Player to, Object... extra) {
        if (occasion == null || occasion.isEmpty()) {
            return null;
        }
        long pick = citizen.seed() * 31 + occasion.hashCode() + citizen.level().getGameTime() / 20;
        int n = 1 + Math.floorMod(pick, LINES);
        Object[] args = new Object[2 + extra.length];
        args[0] = to == null ? "" : to.getName().getString();
        args[1] = citizen.getName().getString();
        System.arraycopy(extra, 0, args, 2, extra.length);
        return Component.translatable(citizen.roleId().getNamespace() + ".line." + occasion + "." + n, args);
    }

    /** Has the citizen say its line for the occasion in a bubble of the colour (0: white); the line said. */
    @Nullable
    public static Component speak(CitizenEntity citizen, String occasion, @Nullable Player to, int color,
            Object... extra) {
        Component line = speech(citizen, occasion, to, extra);
        if (line != null) {
            citizen.showBubble(line, color == 0 ? 0xFFFFFF : color, 0);
        }
        return line;
    }

    /** Shows the text in a bubble over the citizen for the ticks (0: the default time). */
    public static void bubble(CitizenEntity citizen, Component text, int ticks) {
        citizen.showBubble(text, 0xFFFFFF, ticks);
    }

    /** The last bubble the citizen showed, or null. */
    @Nullable
    public static Component lastBubble(CitizenEntity citizen) {
        return citizen.lastBubble();
    }
}
