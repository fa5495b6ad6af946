// Stand-in for Create Simulated's ServerRopeStrand (a rope between two attachments): the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.rope.strand.server;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import com.mojang.serialization.Codec;
import dev.ryanhcode.sable.api.physics.object.ArbitraryPhysicsObject;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import org.joml.Vector3d;

public class ServerRopeStrand implements ArbitraryPhysicsObject {
    /** As NBT: uuid, the points (x, y, z each) and the attachments. */
    public static final Codec<ServerRopeStrand> CODEC = Codec.of(ServerRopeStrand::save, tag -> load((CompoundTag) tag));

    private final UUID uuid;
    private final List<Vector3d> points = new ArrayList<>();
    private final Map<RopeAttachmentPoint, RopeAttachment> attachments = new EnumMap<>(RopeAttachmentPoint.class);
    private final Set<UUID> trackingPlayers = new HashSet<>();
    private boolean active;

    public ServerRopeStrand(UUID uuid) {
        this.uuid = uuid;
    }

    public UUID getUUID() {
        return uuid;
    }

    /** The rope's points in world space. */
    public List<Vector3d> getPoints() {
        return points;
    }

    public Iterable<RopeAttachment> getAttachments() {
        return List.copyOf(attachments.values());
    }

    public RopeAttachment getAttachment(RopeAttachmentPoint point) {
        return attachments.get(point);
    }

    public void addAttachment(ServerLevel level, RopeAttachmentPoint point, RopeAttachment attachment) {
        attachments.put(point, attachment);
    }

    /** Whether the rope is simulated in the physics world now. */
    public boolean isActive() {
        return active;
    }

    public Set<UUID> getTrackingPlayers() {
        return trackingPlayers;
    }

    /** Lets go of the physics joints that hold the rope's ends; the stand-in has none. */
    public void removeConstraints() {
    }

    @Override
    public void wakeUp() {
        active = true;
    }

    private static CompoundTag save(ServerRopeStrand strand) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("uuid", strand.uuid);
        ListTag points = new ListTag();
        for (Vector3d p : strand.points) {
            CompoundTag point = new CompoundTag();
            point.putDouble("x", p.x);
            point.putDouble("y", p.y);
            point.putDouble("z", p.z);
            points.add(point);
        }
        tag.put("points", points);
        ListTag attachments = new ListTag();
        for (RopeAttachment a : strand.attachments.values()) {
            CompoundTag at = new CompoundTag();
            at.putString("point", a.point().name());
            if (a.subLevelID() != null) {
                at.putUUID("sub_level", a.subLevelID());
            }
            at.putLong("pos", a.blockAttachment().asLong());
            attachments.add(at);
        }
        tag.put("attachments", attachments);
        return tag;
    }

    private static ServerRopeStrand load(CompoundTag tag) {
        ServerRopeStrand strand = new ServerRopeStrand(tag.getUUID("uuid"));
        ListTag points = tag.getList("points", 10);
        for (int i = 0; i < points.size(); i++) {
            CompoundTag p = points.getCompound(i);
            strand.points.add(new Vector3d(p.getDouble("x"), p.getDouble("y"), p.getDouble("z")));
        }
        ListTag attachments = tag.getList("attachments", 10);
        for (int i = 0; i < attachments.size(); i++) {
            CompoundTag at = attachments.getCompound(i);
            RopeAttachmentPoint point = RopeAttachmentPoint.valueOf(at.getString("point"));
            strand.attachments.put(point, new RopeAttachment(point, at.hasUUID("sub_level") ? at.getUUID("sub_level") : null,
                BlockPos.of(at.getLong("pos"))));
        }
        return strand;
    }
}
