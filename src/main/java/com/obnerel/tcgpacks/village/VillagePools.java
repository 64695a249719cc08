package com.obnerel.tcgpacks.village;

import com.mojang.datafixers.util.Pair;
import com.obnerel.tcgpacks.Config;
import com.obnerel.tcgpacks.TCGPacks;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.pools.StructurePoolElement;
import net.minecraft.world.level.levelgen.structure.pools.StructureTemplatePool;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;

/** Registers our card shops in the village house pools when a server is about to start. */
@EventBusSubscriber(modid = "tcgpacks")
public final class VillagePools {
    /** The five village styles, one house pool each. */
    public static final List<String> STYLES = List.of("plains", "desert", "savanna", "snowy", "taiga");

    /** The namespaces whose village house pools get a shop. */
    static final List<String> NAMESPACES = List.of("minecraft", "cloudvillages");

    /**
     * Keyed by pool id and kept in insertion order, so the log line and elements() list pools in
     * namespace-then-style order.
     */
    private static final Map<ResourceLocation, StructurePoolElement> ADDED = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Integer> WEIGHTS = new LinkedHashMap<>();

    private VillagePools() {
    }

    /** The saved jigsaw template for a style's shop. */
    public static ResourceLocation template(String style) {
        return ResourceLocation.fromNamespaceAndPath("tcgpacks", "village/card_shop_" + style);
    }

    /** The house pool of a style in a namespace: {@code <namespace>:village/<style>/houses}. */
    public static ResourceLocation pool(String namespace, String style) {
        return ResourceLocation.fromNamespaceAndPath(namespace, "village/" + style + "/houses");
    }

    /** The element we added to a pool, or null if we didn't touch it. */
    public static StructurePoolElement added(ResourceLocation pool) {
        return ADDED.get(pool);
    }

    /** The shop's weight in a pool, or 0. */
    public static int weight(ResourceLocation pool) {
        return WEIGHTS.getOrDefault(pool, 0);
    }

    /** Every element we registered. */
    public static List<StructurePoolElement> elements() {
        return List.copyOf(ADDED.values());
    }

    /**
     * The integer weight that makes a shop {@code share} of a pool holding {@code total}: rounded
     * so the configured odds are as close as whole numbers allow, and at least 1 so even a small
     * setting keeps a shop in the lottery.
     */
    public static int weightFor(int total, double share) {
        // A zero share or an empty pool yields 0 rather than the floor of 1.
        if (share <= 0 || total <= 0) return 0;
        // Solves w / (total + w) = share for share below 1, so the shop gets that share of the
        // pool after it is added: total 100 and share 0.2 give 25, and 25 of 125 is 0.2.
        return Math.max(1, (int) Math.round(total * share / (1 - share)));
    }

    @SubscribeEvent
    static void onServerAboutToStart(ServerAboutToStartEvent event) {
        add(event.getServer());
    }

    static void add(MinecraftServer server) {
        // Cleared on every start because the maps are static; a later server in the same process
        // must not see elements from an earlier server's registries.
        ADDED.clear();
        WEIGHTS.clear();
        double share = Config.VILLAGE_SHOP_SHARE.get();
        // With no share, pools stay untouched and both maps stay empty.
        if (share <= 0) return;

        Registry<StructureTemplatePool> pools = server.registryAccess().registryOrThrow(Registries.TEMPLATE_POOL);
        for (String namespace : NAMESPACES) for (String style : STYLES) {
            ResourceLocation id = pool(namespace, style);
            StructureTemplatePool pool = pools.get(id);
            // Skips namespaces that do not register this pool.
            if (pool == null) continue; // pool not registered
            try {
                // The total is read before inserting, so the weight is relative to the pool's own
                // elements only.
                int weight = weightFor(total(pool), share);
                StructurePoolElement element = StructurePoolElement
                        .single(template(style).toString())
                        .apply(StructureTemplatePool.Projection.RIGID);
                insert(pool, element, weight);
                // Recorded only after insert succeeded; a failed pool is logged and never appears
                // in the maps.
                ADDED.put(id, element);
                WEIGHTS.put(id, weight);
            } catch (ReflectiveOperationException | RuntimeException e) {
                TCGPacks.LOGGER.error("Could not add the card shop to the village pool {}", id, e);
            }
        }
        TCGPacks.LOGGER.info("Card shops in village pools: {}", WEIGHTS);
    }

    /** Place a style's shop template one block below the given position. */
    public static boolean placeShop(ServerLevel level, BlockPos pos, String style) {
        // Returns false if the template is missing; the position below is both placement origin
        // and pivot, and flag 2 sends the changes to clients.
        return level.getStructureManager().get(template(style))
                .map(t -> t.placeInWorld(level, pos.below(), pos.below(),
                        new StructurePlaceSettings(), level.getRandom(), 2))
                .orElse(false);
    }

    private static int total(StructureTemplatePool pool) throws ReflectiveOperationException {
        @SuppressWarnings("unchecked")
        List<Pair<StructurePoolElement, Integer>> raw =
                (List<Pair<StructurePoolElement, Integer>>) field("rawTemplates").get(pool);
        return raw.stream().mapToInt(Pair::getSecond).sum();
    }

    private static void insert(StructureTemplatePool pool, StructurePoolElement element, int weight)
            throws ReflectiveOperationException {
        Field rawField = field("rawTemplates");
        @SuppressWarnings("unchecked")
        List<Pair<StructurePoolElement, Integer>> raw =
                new ArrayList<>((List<Pair<StructurePoolElement, Integer>>) rawField.get(pool));
        raw.add(Pair.of(element, weight));
        rawField.set(pool, raw);

        @SuppressWarnings("unchecked")
        ObjectArrayList<StructurePoolElement> templates =
                (ObjectArrayList<StructurePoolElement>) field("templates").get(pool);
        // This list holds each element once per unit of weight, so a uniform pick from it is
        // weighted; weight copies keep it in step with rawTemplates.
        for (int i = 0; i < weight; i++) templates.add(element);

        // Invalidate the cached max size so it is recomputed.
        Field maxSize = field("maxSize");
        maxSize.setInt(pool, Integer.MIN_VALUE);
    }

    private static Field field(String name) throws NoSuchFieldException {
        // The name must match the declared field; a missing field throws, and add logs and skips
        // that pool.
        Field f = StructureTemplatePool.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
