// Stand-in for Jade's snownee.jade.api.Accessor: what the player looks at, with the server's extra data.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

/** A looked-at target of type T in a level. */
public interface Accessor<T> {
    /** The data the server providers wrote. */
    CompoundTag getServerData();
}
