// Stand-in for Minecraft's ServerLevel: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.server.level;

import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

public class ServerLevel extends Level {
    private final MinecraftServer server;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    /** One game tick: the time advances and every entity in the level ticks once. */
    public void tick(BooleanSupplier hasTimeLeft) {
        // Only entities tick here; the game also ticks weather, block ticks, chunks and block
        // entities.
        gameTime++;
        for (Entity entity : entityList()) {
            tickNonPassenger(entity);
        }
    }

    public Iterable<Entity> getAllEntities() {
        return entityList();
    }

    public Entity getEntity(UUID uuid) {
        for (Entity entity : entityList()) {
            if (entity.getUUID().equals(uuid)) {
                return entity;
            }
        }
        return null;
    }

    public List<ServerPlayer> players() {
        return entityList().stream().filter(e -> e instanceof ServerPlayer).map(e -> (ServerPlayer) e).toList();
    }

    /**
     * Sends particles to the players within 32 blocks; returns how many players they went to. Nothing is drawn here.
     */
    public <T extends net.minecraft.core.particles.ParticleOptions> int sendParticles(
        T type, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer player : players()) {
            if (player.position().distanceToSqr(new net.minecraft.world.phys.Vec3(x, y, z)) < 32 * 32) {
                sent++;
            }
        }
        return sent;
    }

    /** Adds an entity that arrives from another level. */
    public void addDuringTeleport(Entity entity) {
        addFreshEntity(entity);
    }

    /** Takes a player out of this level without destroying it (it is about to go elsewhere). */
    public void removePlayerImmediately(ServerPlayer player, Entity.RemovalReason reason) {
        player.setRemoved(reason);
    }

    private ServerChunkCache chunkSource;

    public ServerChunkCache getChunkSource() {
        if (chunkSource == null) {
            chunkSource = new ServerChunkCache(this, server.getPlayerList().getViewDistance());
        }
        return chunkSource;
    }

    /** Plays a sound to the players near it but {@code except}: nothing is heard here. */
    public void playSound(net.minecraft.world.entity.player.Player except, double x, double y, double z,
                          net.minecraft.sounds.SoundEvent sound, net.minecraft.sounds.SoundSource source, float volume, float pitch) {
    }
}
