// Stand-in for NeoForge's ModelData: the loader is the host and is not rebuilt here; the extra data a block's model is
// drawn with (none here).
package net.neoforged.neoforge.client.model.data;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData();

    private ModelData() {
    }

    /** The values by property; a map of its own per data. */
    private java.util.Map<ModelProperty<?>, Object> values = java.util.Map.of();

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) values.get(property);
    }

    public static Builder builder() {
        return new Builder(java.util.Map.of());
    }

    /** A builder starting from this data's values. */
    public Builder derive() {
        return new Builder(values);
    }

    public static final class Builder {
        private final java.util.Map<ModelProperty<?>, Object> values;

        private Builder(java.util.Map<ModelProperty<?>, Object> values) {
            this.values = new java.util.IdentityHashMap<>(values);
        }

        public <T> Builder with(ModelProperty<T> property, T value) {
            values.put(property, value);
            return this;
        }

        public ModelData build() {
            ModelData data = new ModelData();
            data.values = new java.util.IdentityHashMap<>(values);
            return data;
        }
    }
}
