// Stand-in for Minecraft's net.minecraft.core.component.DataComponentType: the type of one item/block-entity data component.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;

/** A component type: how its values are saved (codec, null when transient) and sent (stream codec). */
public interface DataComponentType<T> {
    @Nullable
    Codec<T> codec();

    default Codec<T> codecOrThrow() {
        Codec<T> codec = codec();
        if (codec == null) {
            throw new IllegalStateException(this + " is not a persistent component");
        }
        return codec;
    }

    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default boolean isTransient() {
        return codec() == null;
    }

    static <T> Builder<T> builder() {
        return new Builder<>();
    }

    /** Collects the codecs of a new component type. */
    class Builder<T> {
        private Codec<T> codec;
        private StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        public DataComponentType<T> build() {
            Codec<T> c = codec;
            // If neither codec is set, the stream codec here is null, whereas Minecraft's builder
            // throws for the missing codec; the fallback also uses ByteBufCodecs.fromCodec rather
            // than Minecraft's registry-aware fromCodecWithRegistries.
            StreamCodec<? super RegistryFriendlyByteBuf, T> s = streamCodec != null ? streamCodec
                    : c != null ? ByteBufCodecs.fromCodec(c) : null;
            return new DataComponentType<>() {
                @Override
                public Codec<T> codec() {
                    return c;
                }

                @Override
                public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() {
                    return s;
                }

                @Override
                public String toString() {
                    ResourceLocation id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
                    return id != null ? id.toString() : "DataComponentType@" + Integer.toHexString(hashCode());
                }
            };
        }
    }
}
