// Stand-in for Minecraft's net.minecraft.world.entity.Entity: a thing in a level with position, id and UUID.
package net.minecraft.world.entity;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSource;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.Nameable;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Something in a level: type, id, UUID, position, rotation, motion and removal. */
public abstract class Entity implements Nameable, CommandSource {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();

    private final EntityType<?> type;
    private int id = ENTITY_COUNTER.incrementAndGet();
    private Level level;
    private Vec3 position = Vec3.ZERO;
    private BlockPos blockPosition = BlockPos.ZERO;
    private Vec3 deltaMovement = Vec3.ZERO;
    private AABB bb;
    private float yRot;
    private float xRot;
    public int tickCount;
    public boolean blocksBuilding;
    protected final RandomSource random = RandomSource.create();
    protected UUID uuid = UUID.randomUUID();
    @Nullable
    private RemovalReason removalReason;
    @Nullable
    private Component customName;
    private boolean invulnerable;
    private boolean silent;
    private boolean shiftKeyDown;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        setPos(0.0, 0.0, 0.0);
    }

    // ---- identity ----

    public EntityType<?> getType() {
        return type;
    }

    public UUID getUUID() {
        return uuid;
    }

    public void setUUID(UUID uuid) {
        this.uuid = uuid;
    }

    public Level level() {
        return level;
    }

    @Nullable
    public MinecraftServer getServer() {
        return level == null ? null : level.getServer();
    }

    public RandomSource getRandom() {
        return random;
    }

    // ---- position ----

    public double getX() {
        return position.x;
    }

    public double getY() {
        return position.y;
    }

    public double getZ() {
        return position.z;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return blockPosition;
    }

    public double getEyeY() {
        return position.y + getEyeHeight();
    }

    public float getEyeHeight() {
        return getBbHeight() * 0.85F;
    }

    public Vec3 getEyePosition() {
        return new Vec3(position.x, getEyeY(), position.z);
    }

    public final void setPosRaw(double x, double y, double z) {
        if (position.x != x || position.y != y || position.z != z) {
            position = new Vec3(x, y, z);
            blockPosition = BlockPos.containing(x, y, z);
        }
    }

    public void setPos(double x, double y, double z) {
        setPosRaw(x, y, z);
        setBoundingBox(makeBoundingBox());
    }

    public void setPos(Vec3 pos) {
        setPos(pos.x, pos.y, pos.z);
    }

    public void moveTo(double x, double y, double z) {
        moveTo(x, y, z, getYRot(), getXRot());
    }

    public void moveTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
    }

    public void moveTo(Vec3 pos) {
        moveTo(pos.x, pos.y, pos.z);
    }

    public void teleportTo(double x, double y, double z) {
        moveTo(x, y, z);
    }

    public float getYRot() {
        return yRot;
    }

    /**
     * Stores any value here, while Minecraft discards a rotation that is not finite and logs it.
     */
    public void setYRot(float yRot) {
        this.yRot = yRot;
    }

    public float getXRot() {
        return xRot;
    }

    public void setXRot(float xRot) {
        this.xRot = xRot;
    }

    public void setYHeadRot(float yHeadRot) {
    }

    public void setYBodyRot(float yBodyRot) {
    }

    /** The horizontal direction the entity faces. */
    public Direction getDirection() {
        return Direction.fromYRot(getYRot());
    }

    public Vec3 getLookAngle() {
        return Vec3.directionFromRotation(getXRot(), getYRot());
    }

    public void setDeltaMovement(Vec3 deltaMovement) {
        this.deltaMovement = deltaMovement;
    }

    public void setDeltaMovement(double x, double y, double z) {
        setDeltaMovement(new Vec3(x, y, z));
    }

    public float getBbWidth() {
        return type.getWidth();
    }

    public float getBbHeight() {
        return type.getHeight();
    }

    protected AABB makeBoundingBox() {
        double half = getBbWidth() / 2.0;
        return new AABB(position.x - half, position.y, position.z - half,
                position.x + half, position.y + getBbHeight(), position.z + half);
    }

    public AABB getBoundingBox() {
        return bb;
    }

    public void setBoundingBox(AABB bb) {
        this.bb = bb;
    }

    public double distanceToSqr(double x, double y, double z) {
        double dx = getX() - x;
        double dy = getY() - y;
        double dz = getZ() - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceToSqr(Entity other) {
        return distanceToSqr(other.position());
    }

    public double distanceToSqr(Vec3 pos) {
        return distanceToSqr(pos.x, pos.y, pos.z);
    }

    // ---- life ----

    /** One game tick. */
    public void tick() {
        baseTick();
    }

    /**
     * Only counts ticks in this stub; Minecraft's baseTick also updates fire, fluid and portal
     * state.
     */
    public void baseTick() {
        tickCount++;
    }

    public boolean isAlive() {
        return !isRemoved();
    }

    public final boolean isRemoved() {
        return removalReason != null;
    }

    public void remove(RemovalReason reason) {
        setRemoved(reason);
    }

    public final void discard() {
        remove(RemovalReason.DISCARDED);
    }

    public void kill() {
        remove(RemovalReason.KILLED);
    }

    /**
     * As in Minecraft the first reason is kept, but this stub tells neither the level nor riders
     * and passengers about the removal.
     */
    protected final void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
    }

    /** Damages the entity; true when it took the damage. */
    public boolean hurt(DamageSource source, float amount) {
        // Returns true for any damage the entity is not invulnerable to, unlike Minecraft's base
        // Entity.hurt, which returns false either way.
        return !isInvulnerableTo(source);
    }

    public boolean isInvulnerable() {
        return invulnerable;
    }

    public void setInvulnerable(boolean invulnerable) {
        this.invulnerable = invulnerable;
    }

    /**
     * Only removal and the invulnerable flag count here; Minecraft also lets creative players hurt
     * invulnerable entities and makes fire-immune entities ignore fire damage.
     */
    public boolean isInvulnerableTo(DamageSource source) {
        return isRemoved() || invulnerable && !source.bypassesInvulnerability();
    }

    /** A player's right click on the entity. */
    public InteractionResult interact(Player player, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public boolean isSilent() {
        return silent;
    }

    public boolean isShiftKeyDown() {
        return shiftKeyDown;
    }

    public void setShiftKeyDown(boolean shiftKeyDown) {
        this.shiftKeyDown = shiftKeyDown;
    }

    public boolean isSpectator() {
        return false;
    }

    /** The operator level of whoever controls the entity (0 for plain entities). */
    protected int getPermissionLevel() {
        return 0;
    }

    public boolean hasPermissions(int level) {
        return getPermissionLevel() >= level;
    }

    // ---- sounds ----

    public SoundSource getSoundSource() {
        return SoundSource.NEUTRAL;
    }

    /** Plays the sound at the entity for everyone near. */
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!silent && level != null) {
            level.playSound(null, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    // ---- drops ----

    // ---- names and messages ----

    @Override
    public Component getName() {
        Component custom = getCustomName();
        return custom != null ? custom : getTypeName();
    }

    protected Component getTypeName() {
        return type.getDescription();
    }

    @Override
    public Component getDisplayName() {
        return getName();
    }

    @Nullable
    public Component getCustomName() {
        return customName;
    }

    public void setCustomName(@Nullable Component name) {
        this.customName = name;
    }

    @Override
    public void sendSystemMessage(Component message) {
    }

    @Override
    public boolean acceptsSuccess() {
        return false;
    }

    @Override
    public boolean acceptsFailure() {
        return false;
    }

    @Override
    public boolean shouldInformAdmins() {
        return false;
    }

    // ---- saving ----

    /** Saves the entity with its type id; false when it is removed. */
    public boolean save(CompoundTag tag) {
        // Any removed entity is skipped here, whereas Minecraft still saves one whose removal
        // reason asks for saving, such as being unloaded to its chunk.
        if (isRemoved()) return false;
        tag.putString("id", EntityType.getKey(type).toString());
        saveWithoutId(tag);
        return true;
    }

    public CompoundTag saveWithoutId(CompoundTag tag) {
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(getX()));
        pos.add(DoubleTag.valueOf(getY()));
        pos.add(DoubleTag.valueOf(getZ()));
        tag.put("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.x));
        motion.add(DoubleTag.valueOf(deltaMovement.y));
        motion.add(DoubleTag.valueOf(deltaMovement.z));
        tag.put("Motion", motion);
        ListTag rotation = new ListTag();
        rotation.add(FloatTag.valueOf(getYRot()));
        rotation.add(FloatTag.valueOf(getXRot()));
        tag.put("Rotation", rotation);
        tag.putBoolean("Invulnerable", invulnerable);
        tag.putUUID("UUID", uuid);
        // Written as plain text, so styling is lost on reload, while Minecraft saves the custom
        // name as a JSON component; Minecraft also saves more fields, such as fire, air and fall
        // distance.
        if (customName != null) tag.putString("CustomName", customName.getString());
        if (silent) tag.putBoolean("Silent", true);
        addAdditionalSaveData(tag);
        return tag;
    }

    public void load(CompoundTag tag) {
        ListTag pos = tag.getList("Pos", Tag.TAG_DOUBLE);
        ListTag motion = tag.getList("Motion", Tag.TAG_DOUBLE);
        ListTag rotation = tag.getList("Rotation", Tag.TAG_FLOAT);
        if (motion.size() == 3) setDeltaMovement(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (pos.size() == 3) {
            float yaw = rotation.size() == 2 ? rotation.getFloat(0) : getYRot();
            float pitch = rotation.size() == 2 ? rotation.getFloat(1) : getXRot();
            moveTo(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), yaw, pitch);
        }
        invulnerable = tag.getBoolean("Invulnerable");
        if (tag.hasUUID("UUID")) setUUID(tag.getUUID("UUID"));
        customName = tag.contains("CustomName") ? Component.literal(tag.getString("CustomName")) : null;
        silent = tag.getBoolean("Silent");
        readAdditionalSaveData(tag);
    }

    protected void addAdditionalSaveData(CompoundTag tag) {
    }

    protected void readAdditionalSaveData(CompoundTag tag) {
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + getX() + ", y="
                + getY() + ", z=" + getZ() + "]";
    }

    /** Why an entity left its level. */
    public enum RemovalReason {
        /**
         * Bare constants here; in Minecraft each reason also says whether the entity is destroyed
         * and whether it is saved.
         */
        KILLED,
        DISCARDED,
        UNLOADED_TO_CHUNK,
        UNLOADED_WITH_PLAYER,
        CHANGED_DIMENSION
    }
}
