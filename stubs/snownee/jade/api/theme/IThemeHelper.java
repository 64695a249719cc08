// Stand-in for Jade's snownee.jade.api.theme.IThemeHelper: styles tooltip text after the current theme.
package snownee.jade.api.theme;

import net.minecraft.network.chat.Component;

/** Styles text for the tooltip. */
public interface IThemeHelper {

    /** The helper; the plain theme leaves text as it is. */
    static IThemeHelper get() {
        return Plain.INSTANCE;
    }

    /** The text styled as a title. */
    Component title(Object title);

    /** The plain theme. */
    final class Plain implements IThemeHelper {

        static final Plain INSTANCE = new Plain();

        private Plain() {
        }

        @Override
        public Component title(Object title) {
            return title instanceof Component c ? c : Component.literal(String.valueOf(title));
        }
    }
}
