// Stand-in for Minecraft's net.minecraft.util.datafix.DataFixTypes: which data fixer applies to saved data.
package net.minecraft.util.datafix;

/** Kinds of saved data for data fixing; the stand-in host runs no data fixers. */
public enum DataFixTypes {
    LEVEL,
    PLAYER,
    CHUNK,
    SAVED_DATA_COMMAND_STORAGE,
    SAVED_DATA_FORCED_CHUNKS,
    SAVED_DATA_MAP_DATA,
    SAVED_DATA_MAP_INDEX,
    SAVED_DATA_RAIDS,
    SAVED_DATA_RANDOM_SEQUENCES,
    SAVED_DATA_SCOREBOARD,
    SAVED_DATA_STRUCTURE_FEATURE_INDICES
}
