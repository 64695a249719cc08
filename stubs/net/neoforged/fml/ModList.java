// Stand-in for FML's net.neoforged.fml.ModList: which mods are loaded, their containers and files.
package net.neoforged.fml;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.neoforged.neoforgespi.language.IModFileInfo;
import net.neoforged.neoforgespi.locating.IModFile;

/** The list of loaded mods. Only ids in the loaded set count as present. */
public final class ModList {
    private static final ModList INSTANCE = new ModList();

    /** Present by default: the mod itself and the maker's money, calendar and citizens mods. */
    private final Set<String> loaded = new LinkedHashSet<>(List.of(
            "tcgpacks", "money", "tycooncalendar", "tycooncitizens"));
    private final Map<String, ModContainer> containers = new HashMap<>();
    private final Map<String, Path> roots = new HashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    /** True when the mod with this id is present. */
    public boolean isLoaded(String modId) {
        return loaded.contains(modId);
    }

    /** The file of a loaded mod, or null when the mod is absent. */
    public IModFileInfo getModFileById(String modId) {
        if (!isLoaded(modId)) {
            return null;
        }
        Path root = roots.computeIfAbsent(modId, ModList::findRoot);
        IModFile file = new IModFile() {
            @Override
            public Path findResource(String... pathName) {
                Path out = root;
                for (String part : pathName) {
                    out = out.resolve(part);
                }
                return out;
            }
        };
        return () -> file;
    }

    /** Host side: marks a mod present or absent. */
    public void setLoaded(String modId, boolean present) {
        if (present) {
            loaded.add(modId);
        } else {
            loaded.remove(modId);
        }
    }

    /** Host side: adds a constructed mod's container (and marks it present). */
    public void addContainer(ModContainer container) {
        containers.put(container.getModId(), container);
        loaded.add(container.getModId());
    }

    /** Host side: every constructed container. */
    public Collection<ModContainer> containers() {
        return containers.values();
    }

    /** The resource root holding {@code assets/<modid>} on the class path, else an empty folder. */
    private static Path findRoot(String modId) {
        URL url = ModList.class.getClassLoader().getResource("assets/" + modId);
        if (url == null) {
            url = ModList.class.getClassLoader().getResource("data/" + modId);
        }
        try {
            if (url != null && "file".equals(url.getProtocol())) {
                return Path.of(url.toURI()).getParent().getParent();
            }
            if (url != null && "jar".equals(url.getProtocol())) {
                URI uri = url.toURI();
                FileSystem fs;
                try {
                    fs = FileSystems.newFileSystem(uri, Map.of());
                } catch (FileSystemAlreadyExistsException e) {
                    fs = FileSystems.getFileSystem(uri);
                }
                return fs.getPath("/");
            }
        } catch (URISyntaxException | IOException e) {
            // fall through to the empty folder
        }
        Path resources = Path.of("src", "main", "resources");
        if ("tcgpacks".equals(modId) && resources.toFile().isDirectory()) {
            return resources.toAbsolutePath();
        }
        return Path.of(System.getProperty("java.io.tmpdir"), "standin-modfiles", modId);
    }
}
