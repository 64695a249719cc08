// Stand-in for Jade's snownee.jade.api.config.IPluginConfig: the player's switches for plugin options.
package snownee.jade.api.config;

/** Plugin options as the player set them; the mod reads none, so it holds none. */
public interface IPluginConfig {
}
