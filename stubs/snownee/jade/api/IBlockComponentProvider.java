// Stand-in for Jade's snownee.jade.api.IBlockComponentProvider: a tooltip provider for blocks.
package snownee.jade.api;

/** A tooltip provider for looked-at blocks. */
public interface IBlockComponentProvider extends IComponentProvider<BlockAccessor> {
}
