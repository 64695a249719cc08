// Stand-in for Jade's snownee.jade.api.IServerDataProvider: writes server-side data for the client's tooltip.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

/** Writes data on the server that the client tooltip reads. */
public interface IServerDataProvider<T extends Accessor<?>> extends IJadeProvider {

    /** Writes this provider's data. */
    void appendServerData(CompoundTag data, T accessor);
}
