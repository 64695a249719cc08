// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: the baked models by location.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    /** The model shown when a location has none: no quads. */
    private final BakedModel missingModel = new BakedModel() {
        @Override
        public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
            return List.of();
        }
    };
    private final Map<ModelResourceLocation, BakedModel> models = new HashMap<>();

    public ModelManager() {
    }

    /** The baked model at the location, or the missing model. */
    public BakedModel getModel(ModelResourceLocation location) {
        return models.getOrDefault(location, missingModel);
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }
}
