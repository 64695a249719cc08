// Stand-in for Jade's snownee.jade.api.IWailaPlugin: a plugin registering its providers.
package snownee.jade.api;

/** A Jade plugin. */
public interface IWailaPlugin {

    /** Registers the server-side data providers. */
    default void register(IWailaCommonRegistration registration) {
    }

    /** Registers the client-side tooltip providers. */
    default void registerClient(IWailaClientRegistration registration) {
    }
}
