/*
 * Writes one gzip NBT entry per cross-dimension ship move under pendingDir, named after the ship's
 * UUID, so a later write for the same ship replaces the earlier entry. delete removes that entry.
 * replayPending, run on a server, reads every entry and compares where the ship currently exists
 * with the recorded source and destination dimensions. An entry is removed once the ship is found
 * in either dimension, is restored from the snapshot, or turns out to be unreadable.
 */
package velretix.imm_ptl.core.compat.sable_integration;

import com.mojang.logging.LogUtils;

import dev.ryanhcode.sable.api.sublevel.ServerSubLevelContainer;
import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelData;
import dev.ryanhcode.sable.sublevel.storage.serialization.SubLevelSerializer;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.UUID;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.LevelResource;

import org.slf4j.Logger;

// Journal of cross-dimension ship moves. An entry holds a full SubLevelData snapshot of the ship
// together with its source and destination dimensions. On replay, a ship found in neither the
// source nor the destination dimension is reloaded into the destination from the snapshot.
//
// Entries are written with NbtIo.writeCompressed (gzip).
public final class IPShipTeleportJournal {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String FILE_SUFFIX = ".nbt";
    
    private IPShipTeleportJournal() {}
    
    public static Path pendingDir(MinecraftServer server) {
        // Resolves to <world root>/data/immersive_portals/pending_ship_moves.
        return server.getWorldPath(LevelResource.ROOT)
            .resolve("data").resolve("immersive_portals")
            .resolve("pending_ship_moves");
    }
    
    public static void write(
        MinecraftServer server,
        UUID subUuid,
        ResourceLocation srcDim,
        ResourceLocation dstDim,
        int srcMinY,
        SubLevelData fullData
    ) {
        try {
            Path dir = pendingDir(server);
            // Creating an existing directory is not an error, so each write can call this safely.
            Files.createDirectories(dir);
            CompoundTag tag = new CompoundTag();
            tag.putUUID("sub_uuid", subUuid);
            tag.putString("src_dim", srcDim.toString());
            tag.putString("dst_dim", dstDim.toString());
            tag.putInt("src_min_y", srcMinY);
            // created_at is stored but replayOne never reads it.
            tag.putLong("created_at", System.currentTimeMillis());
            // The copy keeps the journal tag separate from the snapshot's live tag.
            tag.put("sub_level_data", fullData.fullTag().copy());
            Path file = dir.resolve(subUuid + FILE_SUFFIX);
            NbtIo.writeCompressed(tag, file);
        }
        catch (IOException e) {
            // Only I/O failures are caught. They are logged and not rethrown, so the caller gets
            // no signal that no entry exists.
            LOGGER.warn("[IPShipPortal] journal: failed to write entry for {}: {}", subUuid, e.toString());
        }
    }
    
    public static void delete(MinecraftServer server, UUID subUuid) {
        try {
            Path file = pendingDir(server).resolve(subUuid + FILE_SUFFIX);
            // An entry that was never written or was already removed is not an error.
            Files.deleteIfExists(file);
        }
        catch (IOException e) {
            LOGGER.warn("[IPShipPortal] journal: failed to delete entry for {}: {}", subUuid, e.toString());
        }
    }
    
    // Replays every pending entry. An entry whose reload fails is left for the next start.
    public static void replayPending(MinecraftServer server) {
        Path dir = pendingDir(server);
        if (!Files.isDirectory(dir)) {
            return;
        }
        ArrayList<Path> entries = new ArrayList<>();
        // The names are collected first so the directory stream is closed before replayOne deletes
        // files from the directory.
        try (Stream<Path> stream = Files.list(dir)) {
            stream.filter(p -> p.getFileName().toString().endsWith(FILE_SUFFIX))
                .forEach(entries::add);
        }
        catch (IOException e) {
            LOGGER.warn("[IPShipPortal] journal: failed to list {}: {}", dir, e.toString());
            return;
        }
        if (entries.isEmpty()) {
            return;
        }
        LOGGER.debug("[IPShipPortal] journal: scanning {} pending ship move(s)", entries.size());
        for (Path file : entries) {
            // Each entry is isolated: a failure is logged, the file stays for the next start, and
            // the remaining entries are still replayed.
            try {
                replayOne(server, file);
            }
            catch (Throwable e) {
                LOGGER.warn("[IPShipPortal] journal: replay failed for {}: {}", file, e.toString());
            }
        }
    }
    
    private static void replayOne(MinecraftServer server, Path file) {
        CompoundTag tag;
        try {
            // No size limit is applied, since an entry holds a full ship snapshot.
            tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        }
        catch (IOException e) {
            LOGGER.warn("[IPShipPortal] journal: unreadable {}; removing", file);
            tryDelete(file);
            return;
        }
        UUID subUuid;
        ResourceLocation srcDim;
        ResourceLocation dstDim;
        int srcMinY;
        CompoundTag subLevelTag;
        // A missing UUID or an unparsable dimension id throws a RuntimeException, which is treated
        // as a malformed entry.
        try {
            subUuid = tag.getUUID("sub_uuid");
            srcDim = ResourceLocation.parse(tag.getString("src_dim"));
            dstDim = ResourceLocation.parse(tag.getString("dst_dim"));
            srcMinY = tag.getInt("src_min_y");
            subLevelTag = tag.getCompound("sub_level_data");
        }
        catch (RuntimeException e) {
            LOGGER.warn("[IPShipPortal] journal: malformed entry {}; removing", file);
            tryDelete(file);
            return;
        }
        
        // If the destination already has the ship, or the source still has it, the entry is
        // dropped; otherwise the ship is reloaded into the destination from the snapshot.
        ServerLevel dstLevel = server.getLevel(ResourceKey.create(Registries.DIMENSION, dstDim));
        // A missing destination dimension or container keeps the entry, so it is retried at the
        // next start.
        if (dstLevel == null) {
            return;
        }
        ServerSubLevelContainer dstContainer = SubLevelContainer.getContainer(dstLevel);
        if (dstContainer == null) {
            return;
        }
        // A ship that is loaded or held by the holding chunk map in the destination shows the move
        // completed, so the entry is dropped.
        if (dstContainer.getSubLevel(subUuid) != null
            || dstContainer.getHoldingChunkMap().getHoldingSubLevel(subUuid) != null) {
            tryDelete(file);
            return;
        }
        ServerLevel srcLevel = server.getLevel(ResourceKey.create(Registries.DIMENSION, srcDim));
        if (srcLevel != null) {
            ServerSubLevelContainer srcContainer = SubLevelContainer.getContainer(srcLevel);
            // A ship still present in the source shows the move never happened; the entry is
            // dropped and the ship stays where it is.
            if (srcContainer != null && (
                srcContainer.getSubLevel(subUuid) != null
                    || srcContainer.getHoldingChunkMap().getHoldingSubLevel(subUuid) != null)
            ) {
                tryDelete(file);
                return;
            }
        }
        // A snapshot that cannot be rebuilt will never load, so the entry is removed instead of
        // being retried forever.
        SubLevelData data = SubLevelSerializer.fromData(subLevelTag);
        if (data == null) {
            LOGGER.warn("[IPShipPortal] journal: fromData null for {}; removing", subUuid);
            tryDelete(file);
            return;
        }
        LOGGER.info("[IPShipPortal] journal: recovering lost ship {} into {}", subUuid, dstDim);
        // A null result keeps the entry, so the same snapshot is tried again at the next start.
        IPSableBridge.Loaded loaded = IPSableBridge.reloadInDestination(
            srcMinY, dstLevel, dstContainer, data
        );
        if (loaded == null) {
            LOGGER.warn("[IPShipPortal] journal: recovery load failed for {}; leaving entry for next start", subUuid);
        }
        else {
            LOGGER.info("[IPShipPortal] journal: recovered ship {}", subUuid);
            tryDelete(file);
        }
    }
    
    private static void tryDelete(Path file) {
        try {
            // Deletion failures are ignored. A file left behind is replayed at the next start,
            // where the existence checks drop it once the ship is present.
            Files.deleteIfExists(file);
        }
        catch (IOException ignored) {
        }
    }
}
