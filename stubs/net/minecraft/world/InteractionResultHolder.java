// Stand-in for Minecraft's net.minecraft.world.InteractionResultHolder: a use result with a value.
package net.minecraft.world;

/** An interaction result together with the object it produced. */
public class InteractionResultHolder<T> {
    private final InteractionResult result;
    private final T object;

    public InteractionResultHolder(InteractionResult result, T object) {
        this.result = result;
        this.object = object;
    }

    public InteractionResult getResult() {
        return result;
    }

    public T getObject() {
        return object;
    }

    public static <T> InteractionResultHolder<T> success(T object) {
        return new InteractionResultHolder<>(InteractionResult.SUCCESS, object);
    }

    public static <T> InteractionResultHolder<T> consume(T object) {
        return new InteractionResultHolder<>(InteractionResult.CONSUME, object);
    }

    public static <T> InteractionResultHolder<T> pass(T object) {
        return new InteractionResultHolder<>(InteractionResult.PASS, object);
    }

    /** success on the client, consume on the server. */
    public static <T> InteractionResultHolder<T> sidedSuccess(T object, boolean clientSide) {
        return clientSide ? success(object) : consume(object);
    }
}
