// Stand-in for Minecraft's SynchedEntityData (an entity's values synced to clients): the game is the host and is not
// rebuilt here; only the members this mod calls. The values by key; nothing is sent.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;

public class SynchedEntityData {
    private static final Map<Class<?>, Integer> NEXT_ID = new HashMap<>();
    private final Map<EntityDataAccessor<?>, Object> values = new HashMap<>();

    /** A new key for values of an entity class, numbered per class. */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<?> clazz, EntityDataSerializer<T> serializer) {
        // Each class counts from 0 here, unlike Minecraft, which continues from the superclass's
        // ids.
        int id = NEXT_ID.merge(clazz, 1, Integer::sum) - 1;
        return new EntityDataAccessor<>(id, serializer);
    }

    @SuppressWarnings("unchecked")
    public <T> T get(EntityDataAccessor<T> key) {
        return (T) values.get(key);
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        values.put(key, value);
    }

    /** Collects an entity's keys and their first values. */
    public static class Builder {
        private final SynchedEntityData data;

        public Builder(SynchedEntityData data) {
            this.data = data;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            data.values.put(key, value);
            return this;
        }
    }
}
