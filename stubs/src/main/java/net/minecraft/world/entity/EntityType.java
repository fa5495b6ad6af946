// Stand-in for Minecraft's EntityType: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    /** Players are not created from their type. */
    public static final EntityType<Player> PLAYER =
        Builder.<Player>of((type, level) -> null, MobCategory.MISC).sized(0.6F, 1.8F).build("minecraft:player");

    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY =
        Builder.<Display.BlockDisplay>of(Display.BlockDisplay::new, MobCategory.MISC).sized(0.0F, 0.0F).build("minecraft:block_display");

    private final EntityFactory<T> factory;
    private final float width;
    private final float height;
    private final String key;

    private EntityType(EntityFactory<T> factory, float width, float height, String key) {
        this.factory = factory;
        this.width = width;
        this.height = height;
        this.key = key;
    }

    public T create(Level level) {
        return factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    @Override
    public String toString() {
        return key != null ? key : "unnamed entity type";
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }

    public static class Builder<T extends Entity> {
        private final EntityFactory<T> factory;
        private float width = 0.6F;
        private float height = 1.8F;

        private Builder(EntityFactory<T> factory) {
            this.factory = factory;
        }

        /**
         * The category is ignored in this stub, unlike the game's builder, which keeps it on the
         * built type.
         */
        public static <T extends Entity> Builder<T> of(EntityFactory<T> factory, MobCategory category) {
            return new Builder<>(factory);
        }

        public Builder<T> sized(float width, float height) {
            this.width = width;
            this.height = height;
            return this;
        }

        public EntityType<T> build(String key) {
            return new EntityType<>(factory, width, height, key);
        }
    }

    /** The tags this type is in (loaded from data packs in the game; none here unless added). */
    private final java.util.Set<net.minecraft.tags.TagKey<EntityType<?>>> tags = new java.util.HashSet<>();

    /**
     * In this stub the tag set is never filled, so this gives false for every tag, unlike the
     * game, where a type's tags come from data packs.
     */
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) {
        return tags.contains(tag);
    }
}
