package com.obnerel.tcgpacks.shop;

import com.obnerel.tcgpacks.registry.ModMenus;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.ItemStack;

/**
 * The menu behind a shop counter. It holds no slots: it only says which
 * counter the player stands at and whether it is unlimited, and stays valid
 * while that very counter is still there and within reach.
 */
public class ShopMenu extends AbstractContainerMenu {

    private final ContainerLevelAccess access;
    private final boolean unlimited;
    private final TcgShopBlock.Counter counter;

    /** Client factory: the counter's flags as the block wrote them. */
    public ShopMenu(int id, Inventory inventory, RegistryFriendlyByteBuf data) {
        this(id, inventory, ContainerLevelAccess.NULL, data.readBoolean(),
                TcgShopBlock.Counter.byOrdinal(data.readByte()));
    }

    /** The critters counter, limited. */
    public ShopMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        this(id, inventory, access, false);
    }

    /** The critters counter. */
    public ShopMenu(int id, Inventory inventory, ContainerLevelAccess access, boolean unlimited) {
        this(id, inventory, access, unlimited, TcgShopBlock.Counter.CRITTERS);
    }

    /** The sports counter if {@code sport}, else the critters counter. */
    public ShopMenu(int id, Inventory inventory, ContainerLevelAccess access, boolean unlimited, boolean sport) {
        this(id, inventory, access, unlimited, sport ? TcgShopBlock.Counter.SPORT : TcgShopBlock.Counter.CRITTERS);
    }

    public ShopMenu(int id, Inventory inventory, ContainerLevelAccess access, boolean unlimited,
                    TcgShopBlock.Counter counter) {
        super(ModMenus.SHOP.get(), id);
        this.access = access;
        this.unlimited = unlimited;
        this.counter = counter;
    }

    /** Whether the counter sells without limits. */
    public boolean unlimited() {
        return unlimited;
    }

    public TcgShopBlock.Counter counter() {
        return counter;
    }

    public boolean critters() {
        return counter == TcgShopBlock.Counter.CRITTERS;
    }

    public boolean sport() {
        return counter == TcgShopBlock.Counter.SPORT;
    }

    public boolean duel() {
        return counter == TcgShopBlock.Counter.DUEL;
    }

    public boolean arcane() {
        return counter == TcgShopBlock.Counter.ARCANE;
    }

    /** No slots, so nothing moves. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /** Valid while the block is a counter of the same kind and the player is within reach of it. */
    @Override
    public boolean stillValid(Player player) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).getBlock() instanceof TcgShopBlock shop
                && shop.counter() == counter
                && shop.unlimited() == unlimited
                && player.canInteractWithBlock(pos, 4.0), true);
    }
}
