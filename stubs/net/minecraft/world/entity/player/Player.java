// Stand-in for Minecraft's net.minecraft.world.entity.player.Player: a player with inventory, menus and messages.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemCooldowns;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

/** A player: profile, inventory, open menu, abilities, cooldowns and the messages it was sent. */
public abstract class Player extends LivingEntity {
    public static final float DEFAULT_BLOCK_INTERACTION_RANGE = 4.5F;

    private final Inventory inventory = new Inventory(this);
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    private final Abilities abilities = new Abilities();
    private final GameProfile gameProfile;
    private final ItemCooldowns cooldowns = new ItemCooldowns();
    private final List<Component> receivedMessages = new ArrayList<>();

    public Player(Level level, BlockPos pos, float yRot, GameProfile gameProfile) {
        super(EntityType.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.getId());
        this.inventoryMenu = new InventoryMenu(inventory, level == null || !level.isClientSide, this);
        this.containerMenu = inventoryMenu;
        moveTo(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5, yRot, 0.0F);
    }

    // ---- identity ----

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.getName());
    }

    @Override
    public Component getDisplayName() {
        Component custom = getCustomName();
        return custom != null ? custom : getName();
    }

    // ---- game mode ----

    public Abilities getAbilities() {
        return abilities;
    }

    public void onUpdateAbilities() {
    }

    public boolean isCreative() {
        // Taken from instabuild here, while Minecraft's players take it from their game mode.
        return abilities.instabuild;
    }

    @Override
    public boolean isSpectator() {
        // Always false in this stub, while Minecraft's players take it from their game mode.
        return false;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public boolean isSecondaryUseActive() {
        return isShiftKeyDown();
    }

    /** True when the player may use the stack on that block face. */
    public boolean mayUseItemAt(BlockPos pos, Direction face, ItemStack stack) {
        // Position, face and stack are ignored here, while Minecraft, when mayBuild is off, still
        // allows a stack whose can-place-on rule matches the block.
        return abilities.mayBuild;
    }

    public ItemCooldowns getCooldowns() {
        return cooldowns;
    }

    // ---- inventory ----

    public Inventory getInventory() {
        return inventory;
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case MAINHAND -> inventory.getSelected();
            case OFFHAND -> inventory.offhand.get(0);
            case BODY -> ItemStack.EMPTY;
            default -> inventory.armor.get(slot.getIndex());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case MAINHAND -> inventory.items.set(inventory.selected, stack);
            case OFFHAND -> inventory.offhand.set(0, stack);
            case BODY -> {
            }
            default -> inventory.armor.set(slot.getIndex(), stack);
        }
    }

    /** Throws the stack from the player's eyes; null when empty. */
    @Nullable
    public ItemEntity drop(ItemStack stack, boolean includeThrowerName) {
        return drop(stack, false, includeThrowerName);
    }

    @Nullable
    public ItemEntity drop(ItemStack stack, boolean dropAround, boolean includeThrowerName) {
        if (stack.isEmpty() || level() == null) return null;
        // The drop gets only the small random motion from the ItemEntity constructor, not the
        // throw along the player's look direction that Minecraft gives it.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrowerName) item.setThrower(this);
        if (!level().isClientSide) level().addFreshEntity(item);
        return item;
    }

    // ---- menus ----

    /** Opens a menu; the server player does the work, a plain player opens nothing. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return OptionalInt.empty();
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraData) {
        return openMenu(provider);
    }

    public OptionalInt openMenu(@Nullable MenuProvider provider, BlockPos pos) {
        return openMenu(provider, buf -> buf.writeBlockPos(pos));
    }

    /** Closes the open menu and goes back to the inventory menu. */
    public void closeContainer() {
        if (containerMenu != inventoryMenu) containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public double blockInteractionRange() {
        // Fixed values here, while Minecraft reads the player's block-interaction-range attribute.
        return isCreative() ? 5.0 : DEFAULT_BLOCK_INTERACTION_RANGE;
    }

    /** True when the block is within reach (plus the extra distance) of the eyes. */
    public boolean canInteractWithBlock(BlockPos pos, double extra) {
        double reach = blockInteractionRange() + extra;
        return new AABB(pos).distanceToSqr(getEyePosition()) < reach * reach;
    }

    // ---- messages ----

    /** Keeps the message (the stand-in has no chat). */
    @Override
    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
    }

    /** Keeps the message (chat or action bar). */
    public void displayClientMessage(Component message, boolean actionBar) {
        receivedMessages.add(message);
    }

    /** Every message sent to this player so far, oldest first. */
    public List<Component> getReceivedMessages() {
        return Collections.unmodifiableList(receivedMessages);
    }

    public void clearReceivedMessages() {
        receivedMessages.clear();
    }

    // ---- sounds ----

    @Override
    public SoundSource getSoundSource() {
        return SoundSource.PLAYERS;
    }

    /** Plays the sound for others near; the player hears it on its client. */
    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        if (!isSilent() && level() != null) {
            level().playSound(this, getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch);
        }
    }

    /** A sound only this player hears (the server player sends it). */
    public void playNotifySound(SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    // ---- ticking ----

    @Override
    public void tick() {
        super.tick();
        if (level() == null) return;
        inventory.tick();
        cooldowns.tick();
        if (!level().isClientSide && containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        if (!level().isClientSide && isAlive() && !isSpectator()) touchItems();
    }

    /** Picks up item entities the player stands in. */
    private void touchItems() {
        // Only item entities are touched here, while Minecraft touches every entity in this box,
        // such as experience orbs.
        AABB reach = getBoundingBox().inflate(1.0, 0.5, 1.0);
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, reach)) {
            item.playerTouch(this);
        }
    }

    // ---- saving ----

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.put("Inventory", inventory.save(new ListTag()));
        tag.putInt("SelectedItemSlot", inventory.selected);
        abilities.addSaveData(tag);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        inventory.load(tag.getList("Inventory", Tag.TAG_COMPOUND));
        inventory.selected = tag.getInt("SelectedItemSlot");
        abilities.loadSaveData(tag);
    }
}
