// Stand-in for Minecraft's net.minecraft.network.chat.FormattedText: text (maybe styled) that can be walked piece by piece.
package net.minecraft.network.chat;

import java.util.List;
import java.util.Optional;

/** Text made of string pieces, each with a style. */
public interface FormattedText {
    FormattedText EMPTY = new FormattedText() {
        @Override
        public <T> Optional<T> visit(ContentConsumer<T> consumer) {
            return Optional.empty();
        }

        @Override
        public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
            return Optional.empty();
        }
    };

    /** Feeds each piece to the consumer; a non-empty answer stops the walk and is returned. */
    <T> Optional<T> visit(ContentConsumer<T> consumer);

    <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style);

    /** All pieces joined, without styles. */
    default String getString() {
        StringBuilder out = new StringBuilder();
        visit(piece -> {
            out.append(piece);
            return Optional.empty();
        });
        return out.toString();
    }

    static FormattedText of(String text) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                return consumer.accept(text);
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                return consumer.accept(style, text);
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    static FormattedText of(String text, Style ownStyle) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                return consumer.accept(text);
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                return consumer.accept(ownStyle.applyTo(style), text);
            }

            @Override
            public String toString() {
                return text;
            }
        };
    }

    static FormattedText composite(FormattedText... parts) {
        return composite(List.of(parts));
    }

    static FormattedText composite(List<? extends FormattedText> parts) {
        return new FormattedText() {
            @Override
            public <T> Optional<T> visit(ContentConsumer<T> consumer) {
                for (FormattedText part : parts) {
                    Optional<T> r = part.visit(consumer);
                    if (r.isPresent()) {
                        return r;
                    }
                }
                return Optional.empty();
            }

            @Override
            public <T> Optional<T> visit(StyledContentConsumer<T> consumer, Style style) {
                for (FormattedText part : parts) {
                    Optional<T> r = part.visit(consumer, style);
                    if (r.isPresent()) {
                        return r;
                    }
                }
                return Optional.empty();
            }

            @Override
            public String toString() {
                return getString();
            }
        };
    }

    /** Gets plain pieces. */
    interface ContentConsumer<T> {
        Optional<T> accept(String content);
    }

    /** Gets styled pieces. */
    interface StyledContentConsumer<T> {
        Optional<T> accept(Style style, String content);
    }
}
