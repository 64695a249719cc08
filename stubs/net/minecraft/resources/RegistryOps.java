// Stand-in for Minecraft's net.minecraft.resources.RegistryOps: codec operations that also know the registries.
package net.minecraft.resources;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Map;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;

/** Another format's ops plus a registry provider, for registry-backed codecs. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;

    /**
     * This stub drops the registries argument, unlike Minecraft's RegistryOps, which keeps it so
     * that registry-backed codecs can look up entries; here only the delegate's plain ops are
     * offered.
     */
    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        return new RegistryOps<>(delegate instanceof RegistryOps<T> r ? r.delegate : delegate, registries);
    }

    @Override
    public T empty() {
        return delegate.empty();
    }

    @Override
    public T createNumeric(Number value) {
        return delegate.createNumeric(value);
    }

    @Override
    public T createBoolean(boolean value) {
        return delegate.createBoolean(value);
    }

    @Override
    public T createString(String value) {
        return delegate.createString(value);
    }

    @Override
    public T createList(Stream<T> values) {
        return delegate.createList(values);
    }

    @Override
    public T createMap(Map<String, T> fields) {
        return delegate.createMap(fields);
    }

    @Override
    public DataResult<Number> getNumberValue(T input) {
        return delegate.getNumberValue(input);
    }

    @Override
    public DataResult<Boolean> getBooleanValue(T input) {
        return delegate.getBooleanValue(input);
    }

    @Override
    public DataResult<String> getStringValue(T input) {
        return delegate.getStringValue(input);
    }

    @Override
    public DataResult<Stream<T>> getStream(T input) {
        return delegate.getStream(input);
    }

    @Override
    public DataResult<Map<String, T>> getMapValues(T input) {
        return delegate.getMapValues(input);
    }
}
