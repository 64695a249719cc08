// Stand-in for the maker's citizens mod com.obnerel.tycooncitizens.citizen.CitizenEntity: a walking townsperson.
package com.obnerel.tycooncitizens.citizen;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import com.obnerel.tycooncitizens.api.CitizenEvent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;

/**
 * A citizen: a living entity with a role, per-mod data, a mood, places (anchor, work, home) and a
 * simple mover that walks it straight towards a target a step per tick. Its tick posts
 * {@link CitizenEvent.Tick}; a player's click posts {@link CitizenEvent.Interact}.
 */
public class CitizenEntity extends LivingEntity {

    /** The citizen entity type. */
    public static final EntityType<CitizenEntity> TYPE = Registry.register(BuiltInRegistries.ENTITY_TYPE,
            ResourceLocation.fromNamespaceAndPath("tycooncitizens", "citizen"),
            EntityType.Builder.<CitizenEntity>of(CitizenEntity::new, MobCategory.MISC).sized(0.6f, 1.8f)
                    .build("citizen"));

    /** Blocks walked per tick at speed 1. */
    public static final double STEP = 0.25;

    /** Ticks a bubble shows when no duration is given. */
    public static final int BUBBLE_TICKS = 100;

    private static final List<String> NAMES = List.of("Alex", "Sam", "Robin", "Kim", "Jo", "Charlie", "Toni",
            "Mika", "Lou", "Nico", "Jules", "Maxi", "Kai", "Luca", "Eli", "Noa");

    private ResourceLocation role = ResourceLocation.fromNamespaceAndPath("tycooncitizens", "citizen");
    private CompoundTag data = new CompoundTag();
    private CompoundTag experience = new CompoundTag();
    private int mood = 50;
    private long seed;
    @Nullable
    private BlockPos anchor;
    @Nullable
    private BlockPos work;
    @Nullable
    private BlockPos home;

    @Nullable
    private BlockPos target;
    private double speed;
    private int walkTicks;
    @Nullable
    private Entity attended;
    private int attendTicks;
    @Nullable
    private Component bubble;
    private int bubbleTicks;

    public CitizenEntity(EntityType<? extends CitizenEntity> type, Level level) {
        super(type, level);
    }

    /** Its role. */
    public ResourceLocation roleId() {
        return role;
    }

    /** Gives it a role. */
    public void setRoleId(ResourceLocation role) {
        this.role = role;
    }

    /** What it wears: roles carry no looks here, so always the plain one. */
    public Look look() {
        return Look.PLAIN;
    }

    /** The seed its name and lines are drawn from; also names it. */
    public void setSeed(long seed) {
        this.seed = seed;
        setCustomName(Component.literal(NAMES.get(Math.floorMod(seed, NAMES.size()))));
    }

    /** The seed its name and lines are drawn from. */
    public long seed() {
        return seed;
    }

    /** The data of one mod, kept and saved with the citizen. */
    public CompoundTag data(String namespace) {
        if (!data.contains(namespace, Tag.TAG_COMPOUND)) {
            data.put(namespace, new CompoundTag());
        }
        return data.getCompound(namespace);
    }

    /** Changes its mood within 0 to 100. */
    public int changeMood(int by) {
        mood = Math.max(0, Math.min(100, mood + by));
        return mood;
    }

    /** Adds to how well it knows the player. */
    public int addExperience(UUID player, int amount) {
        String key = player.toString();
        int now = experience.getInt(key) + amount;
        experience.putInt(key, now);
        return now;
    }

    public void setAnchor(@Nullable BlockPos anchor) {
        this.anchor = anchor;
    }

    @Nullable
    public BlockPos work() {
        return work;
    }

    public void setWork(@Nullable BlockPos work) {
        this.work = work;
    }

    @Nullable
    public BlockPos home() {
        return home;
    }

    public void setHome(@Nullable BlockPos home) {
        this.home = home;
    }

    /** Starts walking to the block at the speed, giving up after the ticks. */
    public void walkTo(BlockPos target, double speed, int ticks) {
        this.target = target.immutable();
        this.speed = speed;
        this.walkTicks = Math.max(1, ticks);
        this.attended = null;
        this.attendTicks = 0;
    }

    /** Whether it is walking somewhere. */
    public boolean walking() {
        return target != null;
    }

    /** Stops walking and faces the entity (itself: just stands) for the ticks. */
    public void attend(Entity entity, int ticks) {
        target = null;
        attended = entity;
        attendTicks = Math.max(0, ticks);
        setDeltaMovement(0, 0, 0);
        if (entity != this) {
            face(entity.getX(), entity.getZ());
        }
    }

    /** Lets go of walking and attending, back to its own day. */
    public void release() {
        target = null;
        attended = null;
        attendTicks = 0;
    }

    /** Shows a speech bubble for the ticks (0: the default time). */
    public void showBubble(Component text, int color, int ticks) {
        bubble = text;
        bubbleTicks = ticks > 0 ? ticks : BUBBLE_TICKS;
    }

    /** The last bubble it showed, or null. */
    @Nullable
    public Component lastBubble() {
        return bubble;
    }

    @Override
    public void tick() {
        super.tick();
        if (level().isClientSide() || isRemoved()) {
            return;
        }
        if (bubbleTicks > 0) {
            bubbleTicks--;
        }
        if (attendTicks > 0) {
            attendTicks--;
            if (attended != null && attended != this && attended.isAlive()) {
                face(attended.getX(), attended.getZ());
            }
        } else if (target != null) {
            step();
        } else {
            ownDay();
        }
        NeoForge.EVENT_BUS.post(new CitizenEvent.Tick(this));
    }

    /** Walks one step towards the target; arrives or gives up. */
    private void step() {
        double tx = target.getX() + 0.5;
        double ty = target.getY();
        double tz = target.getZ() + 0.5;
        double dx = tx - getX();
        double dy = ty - getY();
        double dz = tz - getZ();
        double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
        double step = Math.max(0.05, speed * STEP);
        if (dist <= step) {
            setPos(tx, ty, tz);
            target = null;
            return;
        }
        face(tx, tz);
        setPos(getX() + dx / dist * step, getY() + dy / dist * step, getZ() + dz / dist * step);
        if (--walkTicks <= 0) {
            target = null;
        }
    }

    /** Unheld: walks to its bed at night and sleeps there, to work by day, else back to its anchor. */
    private void ownDay() {
        boolean night = night(level());
        if (!night && isSleeping()) {
            stopSleeping();
        }
        BlockPos goal = night && home != null ? home : !night && work != null ? work : anchor;
        if (goal == null || isSleeping()) {
            return;
        }
        double dx = goal.getX() + 0.5 - getX();
        double dz = goal.getZ() + 0.5 - getZ();
        if (dx * dx + dz * dz > 2.25 || Math.abs(goal.getY() - getY()) > 1.5) {
            walkTo(goal, 0.5, 200);
        } else if (goal.equals(home) && night) {
            startSleeping(home);
        }
    }

    /** Whether it is night in the level (time of day 12500 to 23500). */
    public static boolean night(Level level) {
        long time = Math.floorMod(level.getDayTime(), 24000L);
        return time >= 12500L && time < 23500L;
    }

    private void face(double x, double z) {
        double dx = x - getX();
        double dz = z - getZ();
        if (dx * dx + dz * dz < 1.0E-6) {
            return;
        }
        float yaw = (float) (Math.toDegrees(Math.atan2(dz, dx)) - 90.0);
        setYRot(yaw);
        setYHeadRot(yaw);
    }

    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        if (level().isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        CitizenEvent.Interact event = new CitizenEvent.Interact(this, player);
        NeoForge.EVENT_BUS.post(event);
        return event.isCanceled() ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putString("Role", role.toString());
        tag.put("CitizenData", data.copy());
        tag.put("Experience", experience.copy());
        tag.putInt("Mood", mood);
        tag.putLong("Seed", seed);
        if (anchor != null) {
            tag.putLong("Anchor", anchor.asLong());
        }
        if (work != null) {
            tag.putLong("Work", work.asLong());
        }
        if (home != null) {
            tag.putLong("Home", home.asLong());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        if (tag.contains("Role")) {
            role = ResourceLocation.parse(tag.getString("Role"));
        }
        data = tag.getCompound("CitizenData").copy();
        experience = tag.getCompound("Experience").copy();
        mood = tag.contains("Mood") ? tag.getInt("Mood") : 50;
        seed = tag.getLong("Seed");
        anchor = tag.contains("Anchor") ? BlockPos.of(tag.getLong("Anchor")) : null;
        work = tag.contains("Work") ? BlockPos.of(tag.getLong("Work")) : null;
        home = tag.contains("Home") ? BlockPos.of(tag.getLong("Home")) : null;
    }
}
