// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: one file of a resource pack.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;

/** One file of a pack, opened on demand. */
public class Resource {
    private final String sourcePackId;
    private final IoSupplier<InputStream> streamSupplier;

    public Resource(String sourcePackId, IoSupplier<InputStream> streamSupplier) {
        this.sourcePackId = sourcePackId;
        this.streamSupplier = streamSupplier;
    }

    public String sourcePackId() {
        return sourcePackId;
    }

    public InputStream open() throws IOException {
        return streamSupplier.get();
    }

    /** Opens a stream, or fails. */
    @FunctionalInterface
    public interface IoSupplier<T> {
        T get() throws IOException;
    }
}
