// Stand-in for FML's net.neoforged.fml.ModLoader: constructs mods, wires their subscribers and fires the loading events.
package net.neoforged.fml;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * The host's mod loading. A start calls {@link #loadMod}, then {@link #fireRegistration()}, then
 * {@link #postEvent} for RegisterCapabilitiesEvent and the like, then {@link #setup()}.
 */
public final class ModLoader {
    private ModLoader() {
    }

    /**
     * Loads one mod from the class path: makes its container and mod bus, constructs its {@code @Mod} classes
     * meant for {@link FMLEnvironment#dist} and registers the {@code @SubscribeEvent} methods of its
     * {@code @EventBusSubscriber} classes, mod-bus events on the mod bus, the rest on {@link NeoForge#EVENT_BUS}.
     */
    public static ModContainer loadMod(String modId, String basePackage) {
        IEventBus modBus = BusBuilder.builder().markerType(IModBusEvent.class).build();
        ModContainer container = new ModContainer(modId, modBus);
        ModList.get().addContainer(container);
        List<Class<?>> classes = scan(basePackage);
        List<Class<?>> mods = new ArrayList<>();
        for (Class<?> c : classes) {
            Mod mod = c.getAnnotation(Mod.class);
            if (mod != null && mod.value().equals(modId) && Arrays.asList(mod.dist()).contains(FMLEnvironment.dist)) {
                mods.add(c);
            }
        }
        // the common entry class first, then the side-only ones
        mods.sort((a, b) -> b.getAnnotation(Mod.class).dist().length - a.getAnnotation(Mod.class).dist().length);
        for (Class<?> c : mods) {
            construct(c, container);
        }
        for (Class<?> c : classes) {
            EventBusSubscriber sub = c.getAnnotation(EventBusSubscriber.class);
            if (sub != null && (sub.modid().isEmpty() || sub.modid().equals(modId))
                    && Arrays.asList(sub.value()).contains(FMLEnvironment.dist)) {
                subscribe(c, modBus);
            }
        }
        return container;
    }

    /** Posts an event on every loaded mod's bus, in load order. */
    public static <T extends Event> T postEvent(T event) {
        for (ModContainer container : ModList.get().containers()) {
            container.getEventBus().post(event);
        }
        return event;
    }

    /** Posts an event made per mod (e.g. a setup event) on each loaded mod's bus. */
    public static void postEventPerMod(Function<ModContainer, ? extends Event> factory) {
        for (ModContainer container : ModList.get().containers()) {
            container.getEventBus().post(factory.apply(container));
        }
    }

    /** Fires one RegisterEvent per builtin registry: data components, blocks and items first, then the rest. */
    public static void fireRegistration() {
        Set<Registry<?>> order = new LinkedHashSet<>();
        for (ResourceKey<? extends Registry<?>> key
                : List.of(Registries.DATA_COMPONENT_TYPE, Registries.BLOCK, Registries.ITEM)) {
            Registry<?> registry = BuiltInRegistries.REGISTRY.get(key.location());
            if (registry != null) {
                order.add(registry);
            }
        }
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            order.add(registry);
        }
        for (Registry<?> registry : order) {
            postEvent(new RegisterEvent(registry.key(), registry));
        }
    }

    /** Fires the common setup and then the setup of the side, each per mod. */
    public static void setup() {
        postEventPerMod(FMLCommonSetupEvent::new);
        if (FMLEnvironment.dist.isClient()) {
            postEventPerMod(FMLClientSetupEvent::new);
        } else {
            postEventPerMod(FMLDedicatedServerSetupEvent::new);
        }
    }

    /** Constructs an entry class, handing it the mod bus, the container and the side as its parameters ask. */
    private static void construct(Class<?> c, ModContainer container) {
        Constructor<?>[] constructors = c.getDeclaredConstructors();
        if (constructors.length != 1) {
            throw new IllegalStateException("@Mod class " + c.getName() + " must have exactly one constructor");
        }
        Constructor<?> ctor = constructors[0];
        Class<?>[] types = ctor.getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) {
                args[i] = container.getEventBus();
            } else if (types[i] == ModContainer.class) {
                args[i] = container;
            } else if (types[i] == Dist.class) {
                args[i] = FMLEnvironment.dist;
            } else {
                throw new IllegalStateException("@Mod class " + c.getName() + ": unknown parameter " + types[i]);
            }
        }
        try {
            ctor.setAccessible(true);
            ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot construct " + c.getName(), e);
        }
    }

    /** Registers each static {@code @SubscribeEvent} method of a class on the bus its event type belongs to. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void subscribe(Class<?> c, IEventBus modBus) {
        for (Method m : c.getDeclaredMethods()) {
            SubscribeEvent annotation = m.getAnnotation(SubscribeEvent.class);
            if (annotation == null) {
                continue;
            }
            if (!Modifier.isStatic(m.getModifiers()) || m.getParameterCount() != 1
                    || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalStateException("@SubscribeEvent method " + m + " must be static with one event parameter");
            }
            Class<? extends Event> type = (Class<? extends Event>) m.getParameterTypes()[0];
            IEventBus bus = IModBusEvent.class.isAssignableFrom(type) ? modBus : NeoForge.EVENT_BUS;
            m.setAccessible(true);
            Consumer listener = event -> {
                try {
                    m.invoke(null, event);
                } catch (InvocationTargetException e) {
                    throw rethrow(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            };
            bus.addListener(annotation.priority(), annotation.receiveCanceled(), (Class) type, listener);
        }
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException r) {
            throw r;
        }
        if (cause instanceof Error e) {
            throw e;
        }
        throw new IllegalStateException(cause);
    }

    /**
     * Every class under a package on the class path, loaded without running static initialisers, by name. Host
     * side: other loaders that look for their annotations (Jade's plugins) scan with it too.
     */
    public static List<Class<?>> scan(String basePackage) {
        String path = basePackage.replace('.', '/');
        ClassLoader loader = ModLoader.class.getClassLoader();
        Set<String> names = new LinkedHashSet<>();
        try {
            Enumeration<URL> roots = loader.getResources(path);
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path root = new File(url.toURI()).toPath();
                    try (Stream<Path> files = Files.walk(root)) {
                        files.map(p -> root.relativize(p).toString().replace(File.separatorChar, '/'))
                                .filter(n -> n.endsWith(".class"))
                                .forEach(n -> names.add(path + "/" + n));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    try (JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            if (entry.getName().startsWith(path + "/") && entry.getName().endsWith(".class")) {
                                names.add(entry.getName());
                            }
                        }
                    }
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new IllegalStateException("cannot scan " + basePackage, e);
        }
        List<Class<?>> out = new ArrayList<>();
        for (String name : names.stream().sorted().toList()) {
            String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
            if (className.endsWith("package-info") || className.endsWith("module-info")) {
                continue;
            }
            try {
                out.add(Class.forName(className, false, loader));
            } catch (ClassNotFoundException | LinkageError e) {
                // a class that cannot load (e.g. one left out of the build) carries no annotations we need
            }
        }
        return out;
    }
}
