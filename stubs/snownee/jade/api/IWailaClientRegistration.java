// Stand-in for Jade's snownee.jade.api.IWailaClientRegistration: where a plugin registers tooltip providers.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

/** Client-side registration of a plugin. */
public interface IWailaClientRegistration {

    /** Registers a tooltip provider for the blocks of the class. */
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);

    /** Registers an icon provider for the blocks of the class. */
    void registerBlockIcon(IBlockComponentProvider provider, Class<? extends Block> blockClass);
}
