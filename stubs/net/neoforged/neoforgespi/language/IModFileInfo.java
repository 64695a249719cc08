// Stand-in for NeoForge SPI's net.neoforged.neoforgespi.language.IModFileInfo: what is known about a mod file.
package net.neoforged.neoforgespi.language;

import net.neoforged.neoforgespi.locating.IModFile;

/** Information about a mod file. */
public interface IModFileInfo {
    /** The file itself. */
    IModFile getFile();
}
