// Stand-in for Minecraft's net.minecraft.network.chat.ComponentContents: the own content of a component (literal, translatable...).
package net.minecraft.network.chat;

import java.util.Optional;

/** What a component itself says, before its siblings. */
public interface ComponentContents {
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        return Optional.empty();
    }

    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style style) {
        return Optional.empty();
    }
}
