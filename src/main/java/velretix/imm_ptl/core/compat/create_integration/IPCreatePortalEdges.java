/*
 * Keeps the set of track node links made through portals on the server and mirrors it to remote
 * clients. add stores detached copies of both nodes as an order-independent Link. replace swaps in
 * new immutable link and end-node sets and bumps the version. The dirty flag makes the next server
 * tick push the whole set to connected players, and players also get it on login. Clients rebuild
 * the sets in RemoteCallables.setLinks, except when an integrated server already shares the same
 * static fields; server start and stop clear the sets.
 */
package velretix.imm_ptl.core.compat.create_integration;

import com.mojang.logging.LogUtils;
import com.simibubi.create.content.trains.graph.TrackNodeLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

import velretix.q_misc_util.api.McRemoteProcedureCall;

/**
 * Track node links made through portals, kept on the server and synced to clients.
 * <p>
 * Links hold copies of the node locations, tagged with their dimension.
 */
public final class IPCreatePortalEdges {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG = "[IPCreatePortalEdges] ";
    /**
     * Full class path of RemoteCallables, used as the remote call target for setLinks; it has to
     * match that nested class's name.
     */
    private static final String CLIENT = "velretix.imm_ptl.core.compat.create_integration.IPCreatePortalEdges.RemoteCallables.";
    public static final String SAVE_KEY = "IPPortalLink";

    public record Link(TrackNodeLocation a, TrackNodeLocation b) {
        /**
         * Orders the two nodes so that Link.of(x, y) equals Link.of(y, x). If p sorts before q,
         * both calls give Link(p, q), so set lookups don't depend on argument order.
         */
        public static Link of(TrackNodeLocation first, TrackNodeLocation second) {
            return order(first, second) <= 0 ? new Link(first, second) : new Link(second, first);
        }

        /**
         * compareTo decides first; yOffsetPixels only breaks ties between nodes that compare
         * equal.
         */
        private static int order(TrackNodeLocation first, TrackNodeLocation second) {
            int byPos = first.compareTo(second);
            return byPos != 0 ? byPos : Integer.compare(first.yOffsetPixels, second.yOffsetPixels);
        }
    }

    /**
     * Readers use these fields without locking; the sets are never mutated in place, only replaced
     * in replace by immutable copies.
     */
    private static volatile Set<Link> links = Set.of();
    //derived set of the end nodes of all links
    private static volatile Set<TrackNodeLocation> faces = Set.of();
    //incremented on every replace
    private static volatile int version;
    private static boolean dirty;
    private static boolean registered;

    private IPCreatePortalEdges() {
    }

    /**
     * Repeated calls return early, so the listeners are registered at most once.
     */
    public static void init() {
        if (registered) {
            return;
        }
        registered = true;

        // Clearing on start and stop keeps the links of one server session out of the next.
        NeoForge.EVENT_BUS.addListener(ServerAboutToStartEvent.class, event -> replace(Set.of()));
        NeoForge.EVENT_BUS.addListener(ServerStoppedEvent.class, event -> replace(Set.of()));

        NeoForge.EVENT_BUS.addListener(ServerTickEvent.Post.class, event -> onServerTick(event.getServer()));

        NeoForge.EVENT_BUS.addListener(PlayerEvent.PlayerLoggedInEvent.class, event -> {
            if (event.getEntity() instanceof ServerPlayer serverPlayer) {
                send(serverPlayer);
            }
        });
    }

    /**
     * Change counter, incremented whenever the link set is replaced.
     */
    public static int version() {
        return version;
    }

    public static boolean any() {
        return !links.isEmpty();
    }

    /**
     * Whether a link connects these exact nodes. Only true within one dimension.
     */
    public static boolean isLink(@Nullable TrackNodeLocation first, @Nullable TrackNodeLocation second) {
        if (first == null || second == null || links.isEmpty()) {
            return false;
        }
        if (first.dimension == null || !first.dimension.equals(second.dimension)) {
            return false;
        }
        return links.contains(Link.of(first, second));
    }

    /**
     * The end nodes of all links.
     */
    public static Set<TrackNodeLocation> faces() {
        return faces;
    }

    public static void add(TrackNodeLocation first, TrackNodeLocation second) {
        // The copies detach the stored nodes from the caller's objects. A link already present
        // returns early, with no version bump and no resync.
        Link link = Link.of(copy(first), copy(second));
        if (links.contains(link)) {
            return;
        }
        // Copy-on-write: a new set is built and swapped in whole.
        Set<Link> next = new HashSet<>(links);
        next.add(link);
        replace(next);
        dirty = true;
        LOGGER.info(
            TAG + "portal edge within {} between the nodes at {} and {}",
            first.dimension.location(),
            first.getLocation(),
            second.getLocation()
        );
    }

    //detached copy of the node location, keeping its dimension
    private static TrackNodeLocation copy(TrackNodeLocation location) {
        // Round-trips through write and read to build a separate object, then sets the dimension
        // from the original.
        TrackNodeLocation copy = TrackNodeLocation.read(location.write(null), null);
        copy.dimension = location.dimension;
        return copy;
    }

    /**
     * Synchronized so two replaces can't interleave; faces is derived from the same next set, with
     * each link adding its two ends.
     */
    private static synchronized void replace(Set<Link> next) {
        Set<TrackNodeLocation> nextFaces = new HashSet<>();
        for (Link link : next) {
            nextFaces.add(link.a());
            nextFaces.add(link.b());
        }
        links = Set.copyOf(next);
        faces = Set.copyOf(nextFaces);
        version++;
    }

    private static void onServerTick(MinecraftServer server) {
        // Sends at most once per tick, however many adds happened since the last send.
        if (!dirty) {
            return;
        }
        dirty = false;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player);
        }
    }

    private static void send(ServerPlayer player) {
        // The integrated server's host already sees the sets directly, so it gets no message.
        if (player.server.isSingleplayerOwner(player.getGameProfile())) {
            //the integrated server's own client shares these static sets
            return;
        }
        McRemoteProcedureCall.tellClientToInvoke(
            player,
            CLIENT + "setLinks",
            write(links)
        );
    }

    private static CompoundTag write(Set<Link> set) {
        ListTag list = new ListTag();
        for (Link link : set) {
            CompoundTag entry = new CompoundTag();
            // Only a's dimension is written per entry; read gives that one dimension to both
            // nodes.
            entry.putString("D", link.a().dimension.location().toString());
            entry.put("A", link.a().write(null));
            entry.put("B", link.b().write(null));
            list.add(entry);
        }
        CompoundTag tag = new CompoundTag();
        tag.put("Links", list);
        return tag;
    }

    private static Set<Link> read(CompoundTag tag) {
        Set<Link> set = new HashSet<>();
        for (Tag element : tag.getList("Links", Tag.TAG_COMPOUND)) {
            CompoundTag entry = (CompoundTag) element;
            var dimension = ResourceKey.create(
                Registries.DIMENSION,
                ResourceLocation.parse(entry.getString("D"))
            );
            // The nodes are rebuilt from the A and B tags, then tagged with the entry's dimension
            // and reordered through Link.of.
            TrackNodeLocation a = TrackNodeLocation.read(entry.getCompound("A"), null);
            TrackNodeLocation b = TrackNodeLocation.read(entry.getCompound("B"), null);
            a.dimension = dimension;
            b.dimension = dimension;
            set.add(Link.of(a, b));
        }
        return set;
    }

    /**
     * One line per link, for inspection.
     */
    public static List<String> describe() {
        List<String> lines = new ArrayList<>();
        for (Link link : links) {
            lines.add(
                link.a().dimension.location() + " " + link.a().getLocation()
                    + " <-> " + link.b().getLocation()
            );
        }
        return lines;
    }

    public static final class RemoteCallables {
        private RemoteCallables() {
        }

        /**
         * Replaces the client's whole link set with the received one, which also increments the
         * client's version counter.
         */
        public static void setLinks(CompoundTag tag) {
            if (Minecraft.getInstance().hasSingleplayerServer()) {
                //the integrated server already holds these static sets
                return;
            }
            replace(read(tag));
        }
    }
}
