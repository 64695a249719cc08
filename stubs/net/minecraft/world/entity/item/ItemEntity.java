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

    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private int lifespan = LIFETIME;
    @Nullable
    private UUID thrower;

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
        // Ticking here never merges this stack with nearby dropped stacks, unlike Minecraft.
        super.tick();
        if (pickupDelay > 0) pickupDelay--;
        age++;
        if (!level().isClientSide && age >= lifespan) discard();
    }

    /** A player touching the item takes what fits into its inventory. */
    public void playerTouch(Player player) {
        if (level().isClientSide || pickupDelay > 0) return;
        int before = item.getCount();
        // No pickup-target check, stat award or pickup event happens here, unlike Minecraft, where
        // an item with a target can be taken only by that player.
        if (player.getInventory().add(item)) {
            player.take(this, before);
            if (item.isEmpty()) discard();
        }
    }

    public void setDefaultPickUpDelay() {
        pickupDelay = 10;
    }

    public void setPickUpDelay(int delay) {
        pickupDelay = delay;
    }

    public void setThrower(Entity entity) {
        thrower = entity.getUUID();
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putShort("Age", (short) age);
        tag.putShort("PickupDelay", (short) pickupDelay);
        tag.putInt("Lifespan", lifespan);
        if (thrower != null) tag.putUUID("Thrower", thrower);
        if (!item.isEmpty() && level() != null) tag.put("Item", item.save(level().registryAccess()));
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        age = tag.getShort("Age");
        if (tag.contains("PickupDelay")) pickupDelay = tag.getShort("PickupDelay");
        if (tag.contains("Lifespan")) lifespan = tag.getInt("Lifespan");
        thrower = tag.hasUUID("Thrower") ? tag.getUUID("Thrower") : null;
        if (tag.contains("Item")) {
            setItem(ItemStack.parseOptional(level() == null ? null : level().registryAccess(), tag.getCompound("Item")));
        } else {
            setItem(ItemStack.EMPTY);
        }
        if (item.isEmpty()) discard();
    }
}
