// Stand-in for FML's net.neoforged.fml.config.ModConfig: one registered config of a mod.
package net.neoforged.fml.config;

import net.neoforged.fml.ModContainer;

/** A config a mod registered: its type, spec, owner and file name. */
public final class ModConfig {
    private final Type type;
    private final IConfigSpec spec;

    public ModConfig(Type type, IConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
    }

    public Type getType() {
        return type;
    }

    public IConfigSpec getSpec() {
        return spec;
    }

    /** Where a config lives and when it is loaded. */
    public enum Type {
        COMMON,
        CLIENT,
        SERVER,
        STARTUP;

        /** The file name part, e.g. {@code common}. */
        public String extension() {
            return name().toLowerCase(java.util.Locale.ROOT);
        }
    }
}
