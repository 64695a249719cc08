// Stand-in for Jade's snownee.jade.api.IWailaCommonRegistration: where a plugin registers server data providers.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

/** Server-side registration of a plugin. */
public interface IWailaCommonRegistration {

    /** Registers a data provider for the blocks of the class. */
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends Block> blockClass);
}
