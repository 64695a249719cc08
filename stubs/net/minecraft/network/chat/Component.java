// Stand-in for Minecraft's net.minecraft.network.chat.Component: a text component (contents, style, siblings).
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;
import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Text made of its own contents followed by sibling components, with a style inherited by the siblings. */
public interface Component extends Message, FormattedText {
    Style getStyle();

    ComponentContents getContents();

    List<Component> getSiblings();

    /** The plain rendered text. */
    @Override
    default String getString() {
        return FormattedText.super.getString();
    }

    /** A component with the same contents and style but no siblings. */
    default MutableComponent plainCopy() {
        return MutableComponent.create(getContents()).setStyle(getStyle());
    }

    /** A mutable copy (siblings are shared, the list is new). */
    default MutableComponent copy() {
        MutableComponent copy = plainCopy();
        copy.getSiblings().addAll(getSiblings());
        return copy;
    }

    default FormattedCharSequence getVisualOrderText() {
        return net.minecraft.locale.Language.getInstance().getVisualOrder(this);
    }

    @Override
    default <T> Optional<T> visit(FormattedText.ContentConsumer<T> consumer) {
        Optional<T> r = getContents().visit(consumer);
        if (r.isPresent()) {
            return r;
        }
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    @Override
    default <T> Optional<T> visit(FormattedText.StyledContentConsumer<T> consumer, Style parentStyle) {
        Style style = getStyle().applyTo(parentStyle);
        Optional<T> r = getContents().visit(consumer, style);
        if (r.isPresent()) {
            return r;
        }
        for (Component sibling : getSiblings()) {
            r = sibling.visit(consumer, style);
            if (r.isPresent()) {
                return r;
            }
        }
        return Optional.empty();
    }

    static MutableComponent empty() {
        return MutableComponent.create(PlainTextContents.EMPTY);
    }

    static MutableComponent literal(String text) {
        return MutableComponent.create(PlainTextContents.create(text));
    }

    static MutableComponent translatable(String key) {
        return MutableComponent.create(new TranslatableContents(key, null, TranslatableContents.NO_ARGS));
    }

    static MutableComponent translatable(String key, Object... args) {
        return MutableComponent.create(new TranslatableContents(key, null, args));
    }

    static MutableComponent translatableWithFallback(String key, @Nullable String fallback) {
        return MutableComponent.create(new TranslatableContents(key, fallback, TranslatableContents.NO_ARGS));
    }
}
