// Stand-in for DataFixerUpper's com.mojang.serialization.DataResult: a value or an error message (maybe with a partial value).
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/** The outcome of encoding or decoding: a success with a value, or an error with an optional partial value. */
public final class DataResult<R> {
    /**
     * No lifecycle is kept; the real DataResult carries one on both the success and the error
     * side.
     */
    private final R value;
    private final Supplier<String> message;

    private DataResult(R value, Supplier<String> message) {
        this.value = value;
        this.message = message;
    }

    /** The error side of a result. */
    public record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue) {
        public String message() {
            return messageSupplier.get();
        }
    }

    public static <R> DataResult<R> success(R value) {
        return new DataResult<>(value, null);
    }

    public static <R> DataResult<R> error(Supplier<String> message) {
        return new DataResult<>(null, message);
    }

    public static <R> DataResult<R> error(Supplier<String> message, R partial) {
        return new DataResult<>(partial, message);
    }

    public boolean isSuccess() {
        return message == null;
    }

    public boolean isError() {
        return message != null;
    }

    public Optional<R> result() {
        return isSuccess() ? Optional.ofNullable(value) : Optional.empty();
    }

    public Optional<Error<R>> error() {
        return isError() ? Optional.of(new Error<>(message, Optional.ofNullable(value))) : Optional.empty();
    }

    /** The value, or else the partial value after telling the message to onError. */
    public Optional<R> resultOrPartial(Consumer<String> onError) {
        if (isError()) {
            onError.accept(message.get());
        }
        return Optional.ofNullable(value);
    }

    public Optional<R> resultOrPartial() {
        return Optional.ofNullable(value);
    }

    public R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    public <E extends Throwable> R getOrThrow(Function<String, E> exception) throws E {
        if (isError()) {
            throw exception.apply(message.get());
        }
        return value;
    }

    public <T> DataResult<T> map(Function<? super R, ? extends T> function) {
        T mapped = value == null ? null : function.apply(value);
        return new DataResult<>(mapped, message);
    }

    public <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function) {
        if (value == null) {
            return new DataResult<>(null, message);
        }
        DataResult<T> next = function.apply(value);
        if (message == null) {
            return next;
        }
        Supplier<String> first = message;
        Supplier<String> joined = next.message == null ? first : () -> first.get() + "; " + next.message.get();
        return new DataResult<>(next.value, joined);
    }

    public DataResult<R> mapError(UnaryOperator<String> function) {
        if (message == null) {
            return this;
        }
        Supplier<String> old = message;
        return new DataResult<>(value, () -> function.apply(old.get()));
    }

    @Override
    public String toString() {
        return isSuccess() ? "DataResult.Success[" + value + "]" : "DataResult.Error[" + message.get() + "]";
    }
}
