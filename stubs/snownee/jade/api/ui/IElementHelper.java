// Stand-in for Jade's snownee.jade.api.ui.IElementHelper: makes tooltip elements.
package snownee.jade.api.ui;

import net.minecraft.world.item.ItemStack;

/** Makes elements. */
public interface IElementHelper {

    /** The helper. */
    static IElementHelper get() {
        // Stub elements draw nothing.
        return ItemElement::new;
    }

    /** An element showing the stack. */
    IElement item(ItemStack stack);

    /** An element that shows an item stack. */
    record ItemElement(ItemStack stack) implements IElement {
    }
}
