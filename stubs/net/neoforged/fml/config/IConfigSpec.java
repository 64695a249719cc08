// Stand-in for FML's net.neoforged.fml.config.IConfigSpec: a config's shape that a container can register.
package net.neoforged.fml.config;

/** A config spec the loader can load. */
public interface IConfigSpec {
    /** Host side: marks the config loaded; its values stay at their defaults until set. */
    void load();
}
