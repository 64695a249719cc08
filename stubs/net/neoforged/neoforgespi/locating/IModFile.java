// Stand-in for NeoForge SPI's net.neoforged.neoforgespi.locating.IModFile: the file (jar or folder) a mod comes from.
package net.neoforged.neoforgespi.locating;

import java.nio.file.Path;

/** A mod's file: finds resources inside it. */
public interface IModFile {
    /** The path of a resource inside the file (it may not exist). */
    Path findResource(String... pathName);
}
