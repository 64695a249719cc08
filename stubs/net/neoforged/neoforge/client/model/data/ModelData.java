// Stand-in for NeoForge's net.neoforged.neoforge.client.model.data.ModelData: extra data for a model, here always empty.
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }
}
