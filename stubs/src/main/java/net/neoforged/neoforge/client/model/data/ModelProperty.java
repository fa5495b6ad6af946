// Stand-in for NeoForge's ModelProperty: the loader is the host and is not rebuilt here; a key into ModelData, equal by
// identity.
package net.neoforged.neoforge.client.model.data;

public class ModelProperty<T> {
    public ModelProperty() {
    }
}
