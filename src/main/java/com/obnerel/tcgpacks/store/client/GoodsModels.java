package com.obnerel.tcgpacks.store.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.obnerel.tcgpacks.TCGPacks;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.SealedProduct;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.display.client.BoosterDisplayRenderer;
import com.obnerel.tcgpacks.item.BoosterPackItem;
import com.obnerel.tcgpacks.item.SealedProductItem;
import com.obnerel.tcgpacks.store.ShelfFit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Standalone 3D models for sealed products and booster packs, registered when
 * their model files exist, with each model's size measured from its geometry
 * so shelves can lay out only what fits.
 */
@EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
public final class GoodsModels {

    /** A model's dimensions, read from its own geometry, in pixels. */
    public record Bounds(float width, float height, float depth) {
    }

    private static final Map<String, ModelResourceLocation> LOCATIONS = new HashMap<>();
    /** Each model's size, measured once from its geometry. */
    private static final Map<String, Bounds> BOUNDS = new HashMap<>();
    private static final float LIFT = 0.004F;
    /** Slack in front of the first row. */
    static final float FRONT_GAP = 0.03F;

    private GoodsModels() {
    }

    private static ModelResourceLocation location(String path) {
        return LOCATIONS.computeIfAbsent(path,
                p -> ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("tcgpacks", p)));
    }

    private static boolean exists(String path) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath("tcgpacks", "models/" + path + ".json");
        return Minecraft.getInstance().getResourceManager().getResource(file).isPresent();
    }

    /**
     * Registers every product and booster model whose file exists, going
     * through the known products and card sets.
     */
    @SubscribeEvent
    static void registerModels(ModelEvent.RegisterAdditional event) {
        // Both caches are rebuilt on each registration, so stale paths and sizes from earlier
        // resources do not carry over.
        LOCATIONS.clear();
        BOUNDS.clear();
        int products = 0;
        int boosters = 0;
        for (SealedProduct product : CardSets.products()) {
            String path = "block/product/" + product.id();
            // Only paths whose model file exists are registered, so pathOf's fallbacks look only
            // at packs that have a model.
            if (exists(path)) {
                event.register(location(path));
                products++;
            }
        }
        for (CardSet set : CardSets.all()) {
            for (Variant v : set.variants()) {
                String key = BoosterDisplayRenderer.key(set.id(), v);
                // Each motif's pack has its own model file.
                for (int m = 1; m <= Math.max(1, set.motifs()); m++) {
                    String path = "block/booster/" + key + "_m" + m;
                    if (exists(path)) {
                        event.register(location(path));
                        boosters++;
                    }
                }
            }
        }
        TCGPacks.LOGGER.info("Goods models: {} products, {} boosters", products, boosters);
    }

    @Nullable
    private static BakedModel model(String path) {
        ModelResourceLocation location = LOCATIONS.get(path);
        if (location == null)
            return null;
        ModelManager models = Minecraft.getInstance().getModelManager();
        BakedModel model = models.getModel(location);
        // A missing model comes back as null, so callers can skip drawing rather than show the
        // missing-model cube.
        return model == models.getMissingModel() ? null : model;
    }

    /** The model path a stack shows, or null when it is no sealed product or booster. */
    @Nullable
    static String pathOf(ItemStack stack) {
        if (stack.getItem() instanceof SealedProductItem) {
            SealedProduct product = SealedProductItem.productOf(stack);
            return product == null ? null : "block/product/" + product.id();
        }
        if (stack.getItem() instanceof BoosterPackItem) {
            CardSet set = BoosterPackItem.setOf(stack);
            if (set == null)
                return null;
            // The pack of the stack's motif.
            String key = BoosterDisplayRenderer.key(set.id(), BoosterPackItem.variantOf(stack));
            int motif = Math.max(1, BoosterPackItem.motif(stack));
            String path = "block/booster/" + key + "_m" + motif;
            // Fall back to motif one when that motif has no registered model,
            // then to the unlimited print's first motif.
            if (!LOCATIONS.containsKey(path))
                path = "block/booster/" + key + "_m1";
            if (!LOCATIONS.containsKey(path))
                path = "block/booster/" + BoosterDisplayRenderer.key(set.id(), Variant.UNLIMITED) + "_m1";
            return path;
        }
        return null;
    }

    /** The model a stack shows, or null when it has none. */
    @Nullable
    public static BakedModel of(ItemStack stack) {
        String path = pathOf(stack);
        return path == null ? null : model(path);
    }

    /** Whether the stack is a booster pack. */
    public static boolean isBooster(ItemStack stack) {
        return stack.getItem() instanceof BoosterPackItem;
    }

    /**
     * The size of a stack's model, measured once from the extent of its quads'
     * vertices; 8 pixels each way when the model has no quads.
     */
    @Nullable
    public static Bounds bounds(ItemStack stack) {
        String path = pathOf(stack);
        if (path == null)
            return null;
        Bounds cached = BOUNDS.get(path);
        if (cached != null)
            return cached;
        BakedModel model = model(path);
        if (model == null)
            return null;
        // Minima start high and maxima start at 0, so the first vertex sets each minimum, while a
        // maximum never falls below 0.
        float minX = 16F, minY = 16F, minZ = 16F;
        float maxX = 0F, maxY = 0F, maxZ = 0F;
        boolean any = false;
        RandomSource random = RandomSource.create(42L);
        List<Direction> sides = new ArrayList<>(Arrays.asList(Direction.values()));
        sides.add(null);
        for (Direction side : sides) {
            // Quads with a null side are the unculled ones, so the list gets null appended to
            // collect them with the six faces. The fixed seed picks the same quads on every
            // measurement.
            for (BakedQuad quad : model.getQuads(null, side, random, ModelData.EMPTY, null)) {
                int[] v = quad.getVertices();
                // Each quad has four vertices, and every vertex begins with its x, y and z
                // position stored as float bits.
                int stride = v.length / 4;
                for (int i = 0; i < 4; i++) {
                    float x = Float.intBitsToFloat(v[i * stride]);
                    float y = Float.intBitsToFloat(v[i * stride + 1]);
                    float z = Float.intBitsToFloat(v[i * stride + 2]);
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                    maxZ = Math.max(maxZ, z);
                    any = true;
                }
            }
        }
        // Positions are in block units, so a quad from 0.25 to 0.75 across measures (0.75 - 0.25)
        // * 16 = 8 pixels wide.
        Bounds bounds = any
                ? new Bounds((maxX - minX) * 16F, (maxY - minY) * 16F, (maxZ - minZ) * 16F)
                : new Bounds(8F, 8F, 8F);
        // The result is kept until the next model registration clears the cache.
        BOUNDS.put(path, bounds);
        return bounds;
    }

    public static void render(BakedModel model, BlockState state, PoseStack pose, MultiBufferSource buffers, int light,
            int overlay) {
        ModelBlockRenderer renderer = Minecraft.getInstance().getBlockRenderer().getModelRenderer();
        // Each of the model's render types is drawn through its entity counterpart, because the
        // buffers come from an entity-style buffer source.
        for (RenderType type : model.getRenderTypes(state, RandomSource.create(42L), ModelData.EMPTY)) {
            renderer.renderModel(pose.last(), buffers.getBuffer(RenderTypeHelper.getEntityRenderType(type, false)),
                    state, model, 1f, 1f, 1f, light, overlay, ModelData.EMPTY, type);
        }
    }

    /**
     * The placements of a shelf's goods, each as the [x, y, z] centre of one
     * copy: columns across the inner width, rows from the back to the front,
     * and layers stacked up as far as the clearance allows. With staggering,
     * every other row is shifted sideways.
     */
    static List<float[]> layout(Bounds size, float scale, float centreX, float innerWidth, float backZ, float frontZ,
            int maxAcross, int maxDeep, int maxLayers, float clearance, boolean stagger, int count, int cap) {
        float w = size.width() * scale / 16F;
        float h = size.height() * scale / 16F;
        float d = size.depth() * scale / 16F;
        float gapX = 0.02F;
        float gapZ = 0.02F;
        float inner = innerWidth / 16F;
        // As many as fit across and deep, at least one, at most the given maxima.
        int across = Math.max(1, Math.min(maxAcross, (int) Math.floor((inner + gapX) / (w + gapX))));
        int deep = Math.max(1, Math.min(maxDeep, (int) Math.floor(((backZ - frontZ) + gapZ) / (d + gapZ))));
        // As many layers as the clearance holds, within the maximum.
        int layers = Math.max(1, Math.min(maxLayers, (int) Math.floor(clearance / 16F / (h + 0.01F))));
        int perLayer = across * deep;
        int places = perLayer * layers;
        // How many copies to show, given the stock, the cap and the places.
        int shown = ShelfFit.shown(count, cap, places);

        float stepX = w + gapX;
        // Alternate rows shift into the spare width, by at most 35% of a step.
        float shift = stagger && across > 1
                ? Math.min(stepX * 0.35F, Math.max(0F, (inner - across * stepX + gapX) / 2F))
                : 0F;
        // Starting half a shift to the left keeps the plain and shifted rows centred together on
        // centreX.
        float x0 = centreX - stepX * (across - 1) / 2F - shift / 2F;
        float stepZ = d + gapZ;
        // The front row's centre sits half a depth plus FRONT_GAP behind frontZ.
        float zFront = frontZ + d / 2F + FRONT_GAP;

        ArrayList<float[]> out = new ArrayList<>(shown);
        for (int i = 0; i < shown; i++) {
            int[] slot = ShelfFit.slot(i, across, deep);
            int col = slot[0];
            int row = slot[1];
            int layer = slot[2];

            float x = x0 + col * stepX + (row % 2 == 1 ? shift : 0F);
            // Row deep - 1 sits at zFront and lower rows step back toward backZ. Each layer rises
            // a full height plus LIFT above the one below.
            out.add(new float[] { x, LIFT + layer * (h + LIFT), zFront + (deep - 1 - row) * stepZ });
        }
        return out;
    }
}
