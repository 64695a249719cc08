// Stand-in for Minecraft's net.minecraft.world.entity.LivingEntity: an entity with health, hands and death.
package net.minecraft.world.entity;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;

/** A living entity: health, held and worn items, sleeping and death. */
public abstract class LivingEntity extends Entity {
    private final NonNullList<ItemStack> handItems = NonNullList.withSize(2, ItemStack.EMPTY);
    private final NonNullList<ItemStack> armorItems = NonNullList.withSize(4, ItemStack.EMPTY);
    private ItemStack bodyArmorItem = ItemStack.EMPTY;
    private float health;
    protected boolean dead;
    public int deathTime;
    @Nullable
    private BlockPos sleepingPos;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.health = getMaxHealth();
        this.blocksBuilding = true;
    }

    // ---- health ----

    public void setHealth(float health) {
        this.health = Math.max(0.0F, Math.min(health, getMaxHealth()));
    }

    public float getMaxHealth() {
        // Fixed at 20 in this stub, unlike Minecraft, which reads the entity's max-health
        // attribute.
        return 20.0F;
    }

    public boolean isDeadOrDying() {
        return health <= 0.0F;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0.0F;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isInvulnerableTo(source) || isDeadOrDying() || level() != null && level().isClientSide) return false;
        // Damage comes straight off health here, with no armour, resistance or hurt-cooldown
        // handling as in Minecraft.
        setHealth(health - amount);
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Dies unless a LivingDeathEvent listener cancels it; then the entity is removed. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (NeoForge.EVENT_BUS.post(new LivingDeathEvent(this, source)).isCanceled()) {
            if (health <= 0.0F) health = 1.0F;
            return;
        }
        dead = true;
        // Removal happens at once in this stub, while Minecraft keeps the dying entity for its
        // death animation, counting deathTime up, and removes it later.
        remove(RemovalReason.KILLED);
    }

    @Override
    public void kill() {
        DamageSource source = level() != null ? level().damageSources().genericKill() : new DamageSource("genericKill");
        hurt(source, Float.MAX_VALUE);
        if (!dead && !isRemoved() && health <= 0.0F) die(source);
    }

    // ---- items ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> handItems.get(slot.getIndex());
            case HUMANOID_ARMOR -> armorItems.get(slot.getIndex());
            case ANIMAL_ARMOR -> bodyArmorItem;
        };
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot.getType()) {
            case HAND -> handItems.set(slot.getIndex(), stack);
            case HUMANOID_ARMOR -> armorItems.set(slot.getIndex(), stack);
            case ANIMAL_ARMOR -> bodyArmorItem = stack;
        }
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    public ItemStack getOffhandItem() {
        return getItemBySlot(EquipmentSlot.OFFHAND);
    }

    /** Called when the entity picks up amount items of the item entity. */
    public void take(Entity entity, int amount) {
    }

    // ---- rotation ----

    @Override
    public void setYHeadRot(float yHeadRot) {
    }

    /**
     * This setter and the head-yaw setter above store nothing here, unlike Minecraft, where they
     * keep the body and head yaw.
     */
    @Override
    public void setYBodyRot(float yBodyRot) {
    }

    // ---- sleeping ----

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    public void startSleeping(BlockPos pos) {
        sleepingPos = pos;
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        setDeltaMovement(0.0, 0.0, 0.0);
    }

    public void stopSleeping() {
        sleepingPos = null;
    }

    // ---- ticking and saving ----

    @Override
    public void baseTick() {
        super.baseTick();
        if (isDeadOrDying()) deathTime++;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putFloat("Health", health);
        tag.putShort("DeathTime", (short) deathTime);
        if (sleepingPos != null) {
            tag.putInt("SleepingX", sleepingPos.getX());
            tag.putInt("SleepingY", sleepingPos.getY());
            tag.putInt("SleepingZ", sleepingPos.getZ());
        }
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        if (tag.contains("Health")) health = tag.getFloat("Health");
        deathTime = tag.getShort("DeathTime");
        if (tag.contains("SleepingX")) {
            sleepingPos = new BlockPos(tag.getInt("SleepingX"), tag.getInt("SleepingY"), tag.getInt("SleepingZ"));
        }
    }
}
