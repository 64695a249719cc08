// Stand-in for Jade's plugin registry (snownee.jade.impl): loads the plugins and records what they register, by block class.
package snownee.jade.impl;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.block.Block;
import net.neoforged.fml.ModList;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.IServerDataProvider;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaCommonRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.WailaPlugin;

/** Records the providers a plugin registers and answers which apply to a block. */
public final class Registrations implements IWailaCommonRegistration, IWailaClientRegistration {

    /** A provider registered for a block class. */
    public record Entry<P>(P provider, Class<? extends Block> blockClass) {

        /** Whether it applies to the block. */
        public boolean appliesTo(Block block) {
            return blockClass.isInstance(block);
        }
    }

    private final List<Entry<IServerDataProvider<BlockAccessor>>> data = new ArrayList<>();
    private final List<Entry<IBlockComponentProvider>> components = new ArrayList<>();
    private final List<Entry<IBlockComponentProvider>> icons = new ArrayList<>();

    /**
     * Jade's loading: constructs each {@code @WailaPlugin} class among the given ones whose named mod is loaded
     * (or that names none), then runs every plugin's common half, then every plugin's client half.
     */
    public static Registrations load(List<Class<?>> classes) {
        List<IWailaPlugin> plugins = new ArrayList<>();
        for (Class<?> c : classes) {
            WailaPlugin plugin = c.getAnnotation(WailaPlugin.class);
            if (plugin == null || !(plugin.value().isEmpty() || ModList.get().isLoaded(plugin.value()))) continue;
            try {
                Constructor<?> ctor = c.getDeclaredConstructor();
                ctor.setAccessible(true);
                plugins.add((IWailaPlugin) ctor.newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot construct Jade plugin " + c.getName(), e);
            }
        }
        Registrations r = new Registrations();
        for (IWailaPlugin p : plugins) p.register(r);
        for (IWailaPlugin p : plugins) p.registerClient(r);
        return r;
    }

    @Override
    public void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends Block> blockClass) {
        data.add(new Entry<>(provider, blockClass));
    }

    @Override
    public void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        components.add(new Entry<>(provider, blockClass));
    }

    @Override
    public void registerBlockIcon(IBlockComponentProvider provider, Class<? extends Block> blockClass) {
        icons.add(new Entry<>(provider, blockClass));
    }

    /** The data providers for the block. */
    public List<IServerDataProvider<BlockAccessor>> dataProviders(Block block) {
        return data.stream().filter(e -> e.appliesTo(block)).map(Entry::provider).toList();
    }

    /** The tooltip providers for the block. */
    public List<IBlockComponentProvider> componentProviders(Block block) {
        return components.stream().filter(e -> e.appliesTo(block)).map(Entry::provider).toList();
    }

    /** The icon providers for the block. */
    public List<IBlockComponentProvider> iconProviders(Block block) {
        return icons.stream().filter(e -> e.appliesTo(block)).map(Entry::provider).toList();
    }
}
