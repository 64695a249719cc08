// Stand-in for Minecraft's net.minecraft.world.entity.item.ItemEntity: a dropped stack lying in the world.
package net.minecraft.world.entity.item;

import java.util.UUID;
import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** A dropped item stack; it can be picked up by players and despawns after five minutes. */
public class ItemEntity extends Entity {
    public static final int LIFETIME = 6000;
    private static final int INFINITE_PICKUP_DELAY = 32767;
    private static final int INFINITE_LIFETIME = -32768;

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int lifespan = LIFETIME;
    @Nullable
    private UUID thrower;
    @Nullable
    private UUID target;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(level, x, y, z, stack, level.random.nextDouble() * 0.2 - 0.1, 0.2, level.random.nextDouble() * 0.2 - 0.1);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack, double dx, double dy, double dz) {
        this(EntityType.ITEM, level);
        setPos(x, y, z);
        setDeltaMovement(dx, dy, dz);
        setItem(stack);
    }

    public ItemStack getItem() {
        return item;
    }

    public void setItem(ItemStack stack) {
        this.item = stack;
    }

    @Override
    protected Component getTypeName() {
        return item.isEmpty() ? super.getTypeName() : item.getHoverName();
    }

    @Override
    public void tick() {
        if (item.isEmpty()) {
            discard();
            return;
        }
        super.tick();
        if (pickupDelay > 0 && pickupDelay != INFINITE_PICKUP_DELAY) pickupDelay--;
        if (age != INFINITE_LIFETIME) age++;
        if (!level().isClientSide && age >= lifespan) discard();
    }

    /** A player touching the item takes what fits into its inventory. */
    public void playerTouch(Player player) {
        if (level().isClientSide || pickupDelay > 0) return;
        if (target != null && !target.equals(player.getUUID())) return;
        int before = item.getCount();
        if (player.getInventory().add(item)) {
            player.take(this, before);
            if (item.isEmpty()) discard();
        }
    }

    public int getAge() {
        return age;
    }

    public int getLifespan() {
        return lifespan;
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setNoPickUpDelay() {
        pickupDelay = 0;
    }

    public void setNeverPickUp() {
        pickupDelay = INFINITE_PICKUP_DELAY;
    }

    public void setPickUpDelay(int delay) {
        pickupDelay = delay;
    }

    public boolean hasPickUpDelay() {
        return pickupDelay > 0;
    }

    public void setUnlimitedLifetime() {
        age = INFINITE_LIFETIME;
    }

    public void setExtendedLifetime() {
        age = -6000;
    }

    public void makeFakeItem() {
        setNeverPickUp();
        age = lifespan - 1;
    }

    public void setThrower(Entity entity) {
        thrower = entity.getUUID();
    }

    @Nullable
    public Entity getOwner() {
        if (thrower == null || level() == null) return null;
        return level().getPlayerByUUID(thrower);
    }

    public void setTarget(@Nullable UUID target) {
        this.target = target;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putInt("Lifespan", lifespan);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (target != null) tag.putUUID("Owner", target);
        if (!item.isEmpty() && level() != null) tag.put("Item", item.save(level().registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.contains("Lifespan")) lifespan = tag.getInt("Lifespan");
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        target = tag.hasUUID("Owner") ? tag.getUUID("Owner") : null;
        if (tag.contains("Item")) {
            setItem(ItemStack.parseOptional(level() == null ? null : level().registryAccess(), tag.getCompound("Item")));
        } else {
            setItem(ItemStack.EMPTY);
        }
        if (item.isEmpty()) discard();
    }
}
