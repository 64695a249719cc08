package com.obnerel.tcgpacks.automat;

import com.obnerel.tcgpacks.registry.ModMenus;

import javax.annotation.Nullable;

import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * The machine's 9 booster input slots, its 27 output slots and the player inventory.
 * Only boosters go into the input; output can only be taken out. Shift-clicking a
 * booster from the player inventory fills the input slots.
 */
public class PackOpenerMenu extends AbstractContainerMenu {
  /** {@link #clickMenuButton} id switching the machine on or off. */
  public static final int TOGGLE = 0;

  /** {@link #clickMenuButton} id stepping to the next pace. */
  public static final int PACE = 1;

  /** The input slot row. */
  public static final int INPUT_Y = 30;

  /** The first of the three output rows. */
  public static final int OUTPUT_Y = 66;

  /** The player inventory. */
  public static final int INVENTORY_Y = 134;

  /**
   * On the server this is the block entity itself; on the client it is a plain container of the
   * same size, filled by menu syncing.
   */
  private final Container machine;

  /**
   * Eight values: 0 on/off, 1 pace index, 2 status ordinal, 3 progress percent, 4 to 7 the opened
   * count in four parts.
   */
  private final ContainerData data;

  /** The machine the buttons act on; {@code null} on the client. */
  @Nullable
  private final PackOpenerBlockEntity opener;

  /** The client's constructor, over an empty container and data. */
  public PackOpenerMenu(int id, Inventory inventory) {
    // The container size and the eight data values must match the server's so that slot and data
    // indices line up on both sides.
    this(id, inventory, new SimpleContainer(PackOpenerBlockEntity.SIZE),
        new SimpleContainerData(8), null);
  }

  /** The server's constructor, around the machine's own objects. */
  PackOpenerMenu(int id, Inventory inventory, PackOpenerBlockEntity opener, ContainerData data) {
    // The block entity is passed twice: once as the slot container, once as the machine the
    // buttons act on.
    this(id, inventory, opener, data, opener);
  }

  private PackOpenerMenu(
        int id, Inventory inventory, Container machine, ContainerData data,
        @Nullable PackOpenerBlockEntity opener) {
    super(ModMenus.PACK_OPENER.get(), id);
    this.machine = machine;
    this.data = data;
    this.opener = opener;

    // Paired with stopOpen in removed.
    machine.startOpen(inventory.player);

    // Slot order matters: inputs take menu slots 0 to INPUTS-1 and outputs follow, so the machine
    // fills 0 to SIZE-1 before the player inventory, as quickMoveStack expects.
    for (int i = 0; i < PackOpenerBlockEntity.INPUTS; i++) {
      addSlot(new Slot(machine, i, 8 + i * 18, INPUT_Y) {
        @Override
        public boolean mayPlace(ItemStack stack) {
          return PackOpenerBlockEntity.isBooster(stack);
        }
      });
    }

    for (int row = 0; row < 3; row++) {
      for (int col = 0; col < 9; col++) {
        // Container index INPUTS + col + row * 9. For example, row 1, column 2 is INPUTS + 11.
        addSlot(new Slot(
            machine, PackOpenerBlockEntity.INPUTS + col + row * 9,
            8 + col * 18, OUTPUT_Y + row * 18) {
          @Override
          public boolean mayPlace(ItemStack stack) {
            // Nothing can be placed into an output slot, not even by shift-click.
            return false;
          }
        });
      }
    }

    MachineMenus.addInventory(this::addSlot, inventory, INVENTORY_Y);

    // Registers the data values so the server's values are synced to the client's
    // SimpleContainerData.
    addDataSlots(data);
  }

  public boolean enabled() {
    return data.get(0) != 0;
  }

  /** The interval actually in force, however stale the stored choice. */
  public int seconds() {
    // The stored index may lie outside SECONDS, so it is clamped. With four entries, 7 reads as
    // index 3 and -1 reads as index 0.
    int pace = data.get(1);
    return PackOpenerBlockEntity.SECONDS[
        Math.max(0, Math.min(PackOpenerBlockEntity.SECONDS.length - 1, pace))];
  }

  public PackOpenerBlockEntity.Status status() {
    PackOpenerBlockEntity.Status[] all = PackOpenerBlockEntity.Status.values();
    // An out-of-range ordinal is clamped to the first or last status instead of throwing.
    return all[Math.max(0, Math.min(all.length - 1, data.get(2)))];
  }

  /** Percent of the current booster opened. */
  public int progress() {
    return data.get(3);
  }

  public long opened() {
    // The count is carried in four data values and joined back into one long here.
    return MachineBlockEntity.join(
        data.get(4),
        data.get(5),
        data.get(6),
        data.get(7));
  }

  @Override
  public boolean clickMenuButton(Player player, int id) {
    // Without a machine nothing is acted on, but the two known ids are still reported as handled.
    if (opener == null) {
      return id == TOGGLE || id == PACE;
    }

    if (id == TOGGLE) {
      opener.toggle();
      return true;
    }

    if (id == PACE) {
      opener.nextPace();
      return true;
    }

    return false;
  }

  @Override
  public ItemStack quickMoveStack(Player player, int index) {
    // Only boosters get a target range, the input slots [0, INPUTS); anything else gets none.
    return MachineMenus.quickMove(this, index, PackOpenerBlockEntity.SIZE,
        stack -> PackOpenerBlockEntity.isBooster(stack)
            ? new int[] {0, PackOpenerBlockEntity.INPUTS} : null);
  }

  /** Exposes {@link #moveItemStackTo} to the shared menu helpers. */
  boolean move(ItemStack stack, int from, int to, boolean reverse) {
    // moveItemStackTo is protected, so the helpers outside the class call it through this method.
    return moveItemStackTo(stack, from, to, reverse);
  }

  @Override
  public boolean stillValid(Player player) {
    return machine.stillValid(player);
  }

  @Override
  public void removed(Player player) {
    super.removed(player);
    // Ends the startOpen made in the constructor, after the base class has closed the menu.
    machine.stopOpen(player);
  }
}
