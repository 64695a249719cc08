/*
 * Client-side renderer for booster display block entities that draws a separately registered box
 * model instead of the block's own model. During model registration it looks at every card set
 * variant that has a box and a sealed.json in the client resources, and registers a sealed model
 * plus open models for fill levels 0 to MODEL_PACKS. LOADED keeps those keys in registration
 * order, and LOCATIONS caches their resource locations. At render time the display's set and
 * variant map to a loaded key, and the chosen model is turned to the block's yaw and then drawn.
 */
package com.obnerel.tcgpacks.display.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;
import com.obnerel.tcgpacks.card.CardSet;
import com.obnerel.tcgpacks.card.CardSets;
import com.obnerel.tcgpacks.card.Variant;
import com.obnerel.tcgpacks.display.BoosterDisplayBlock;
import com.obnerel.tcgpacks.display.BoosterDisplayBlockEntity;
import com.obnerel.tcgpacks.registry.ModBlockEntities;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Draws a booster display's box: a standalone BakedModel picked by set, variant and state (sealed, or the
 * open model for the current fill level).
 */
@EventBusSubscriber(modid = "tcgpacks", value = Dist.CLIENT)
public class BoosterDisplayRenderer implements BlockEntityRenderer<BoosterDisplayBlockEntity> {
    /** Stack-count models are baked 0..MODEL_PACKS; the display's capacity maps onto this ladder. */
    public static final int MODEL_PACKS = 36;

    /**
     * Holds the keys that passed the sealed-file check. Insertion order makes the last-resort
     * fallback in loadedKey pick the first registered key.
     */
    private static final Set<String> LOADED = new LinkedHashSet<>();
    /**
     * Cache so that registration and lookup use the same ModelResourceLocation for each key/model
     * pair.
     */
    private static final Map<String, ModelResourceLocation> LOCATIONS = new HashMap<>();

    public BoosterDisplayRenderer(BlockEntityRendererProvider.Context context) {}

    /** The set + variant asset key the model files are stored under (set id plus the variant suffix). */
    public static String key(String setId, Variant variant) {
        return setId + variant.suffix();
    }

    private static ModelResourceLocation location(String key, String model) {
        // A cache key such as key + "/open_12" becomes the standalone location
        // tcgpacks:block/booster_box/<key>/open_12.
        return LOCATIONS.computeIfAbsent(key + "/" + model, k -> ModelResourceLocation.standalone(
                ResourceLocation.fromNamespaceAndPath("tcgpacks", "block/booster_box/" + k)));
    }

    @SubscribeEvent
    static void registerModels(ModelEvent.RegisterAdditional event) {
        // Cleared first so a resource reload that drops a set's files leaves no stale key behind.
        LOADED.clear();
        for (CardSet set : CardSets.all()) {
            for (Variant v : set.variants()) {
                String key = key(set.id(), v);
                // register only keys that ship a sealed model file
                ResourceLocation file = ResourceLocation.fromNamespaceAndPath("tcgpacks",
                        "models/block/booster_box/" + key + "/sealed.json");
                // getResource returns an empty Optional when the file is absent, so a variant
                // without box files is skipped here and later falls back in loadedKey.
                if (set.box() != null && !Minecraft.getInstance().getResourceManager().getResource(file).isEmpty()) {
                    event.register(location(key, "sealed"));
                    // Registers MODEL_PACKS + 1 open models, open_0 through open_36 inclusive.
                    for (int n = 0; n <= MODEL_PACKS; n++) {
                        event.register(location(key, "open_" + n));
                    }
                    LOADED.add(key);
                }
            }
        }
    }

    @SubscribeEvent
    static void registerRenderer(EntityRenderersEvent.RegisterRenderers event) {
        event.registerBlockEntityRenderer(ModBlockEntities.BOOSTER_DISPLAY.get(), BoosterDisplayRenderer::new);
    }

    @Nullable
    private static String loadedKey(String setId, Variant variant) {
        String key = key(setId, variant);
        // Fallback order is the exact variant, then the set's unlimited variant, then the first
        // loaded key of any set; the result is null only when nothing loaded.
        if (!LOADED.contains(key)) key = key(setId, Variant.UNLIMITED);
        if (!LOADED.contains(key)) key = LOADED.isEmpty() ? null : LOADED.iterator().next();
        return key;
    }

    /** The sealed box model for a set and variant, with the same fallback as {@link #model}; null if none. */
    @Nullable
    public static BakedModel sealedModel(String setId, Variant variant) {
        String key = loadedKey(setId, variant);
        if (key == null) return null;
        ModelManager models = Minecraft.getInstance().getModelManager();
        BakedModel model = models.getModel(location(key, "sealed"));
        // The model manager answers unknown locations with its shared missing model; turning that
        // into null lets callers skip drawing.
        return model == models.getMissingModel() ? null : model;
    }

    /** Sealed -> the sealed model, else the open model for the fill level; null when not loaded. */
    static BakedModel model(BoosterDisplayBlockEntity display) {
        String key = loadedKey(display.setId(), display.variant());
        if (key == null) return null;
        String name;
        if (display.isSealed()) {
            name = "sealed";
        } else {
            // Capacity is clamped to at least 1 so the division below can never be by zero.
            int packs = display.count(), cap = Math.max(1, display.capacity());
            // scale the fill onto the 0..MODEL_PACKS ladder, rounding up
            int n = cap == MODEL_PACKS ? packs : (packs * MODEL_PACKS + cap - 1) / cap;
            // The clamp keeps counts above capacity, or negative counts, inside the baked 0..36
            // range.
            name = "open_" + Math.max(0, Math.min(MODEL_PACKS, n));
        }
        ModelManager models = Minecraft.getInstance().getModelManager();
        BakedModel model = models.getModel(location(key, name));
        return model == models.getMissingModel() ? null : model;
    }

    @Override
    public void render(BoosterDisplayBlockEntity display, float partialTick, PoseStack pose,
            MultiBufferSource buffers, int light, int overlay) {
        // A display with no set assigned draws nothing.
        if (display.setId().isEmpty()) return;
        BakedModel model = model(display);
        if (model == null) return;
        BlockState state = display.getBlockState();
        float yaw = BoosterDisplayBlock.yaw(state);
        pose.pushPose();
        pose.translate(0.5, 0.0, 0.5);
        // Rotation happens about the block centre: translate to it, turn by 180 - yaw degrees,
        // then translate back.
        pose.mulPose(Axis.YP.rotationDegrees(180 - yaw));
        pose.translate(-0.5, 0.0, -0.5);
        var renderer = Minecraft.getInstance().getBlockRenderer().getModelRenderer();
        // A fixed seed keeps the render-type choice the same every frame; each type is drawn
        // through its entity render type.
        for (var type : model.getRenderTypes(state, RandomSource.create(42), ModelData.EMPTY)) {
            renderer.renderModel(pose.last(), buffers.getBuffer(
                    RenderTypeHelper.getEntityRenderType(type, false)),
                state, model, 1f, 1f, 1f, light, overlay, ModelData.EMPTY, type);
        }
        pose.popPose();
    }
}
