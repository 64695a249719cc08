// Stand-in for Jade's snownee.jade.api.IComponentProvider: adds tooltip lines and an icon for a target.
package snownee.jade.api;

import javax.annotation.Nullable;

import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.ui.IElement;

/** Adds lines to the tooltip of accessor type T. */
public interface IComponentProvider<T extends Accessor<?>> extends IJadeProvider {

    /** Adds this provider's lines. */
    void appendTooltip(ITooltip tooltip, T accessor, IPluginConfig config);

    /** The icon to show; by default the current one. */
    @Nullable
    default IElement getIcon(T accessor, IPluginConfig config, @Nullable IElement currentIcon) {
        return currentIcon;
    }
}
