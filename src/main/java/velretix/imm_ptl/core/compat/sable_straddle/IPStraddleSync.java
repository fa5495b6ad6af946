package velretix.imm_ptl.core.compat.sable_straddle;

import dev.ryanhcode.sable.companion.math.Pose3dc;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaterniond;
import org.joml.Quaterniondc;

import velretix.imm_ptl.core.compat.ship_portals.IPShipPortalAnchors;
import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.api.McRemoteProcedureCall;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * Keeps every online player's client in step with the straddle sessions:
 * a begin (and, for mounted sessions, a mount) call whenever a session is
 * new to the player or its version changed, and an end call once the
 * session is gone, flagged with whether it was handed off.
 */
final class IPStraddleSync {
	private static final String CLIENT =
		"velretix.imm_ptl.core.compat.sable_straddle.client.IPStraddleClientSessions.RemoteCallables.";

	// per player: the version of each session last sent to that player
	private static final Map<UUID, Map<IPStraddleSessions.Key, Integer>> KNOWN = new HashMap<>();
	/**
	 * Keys whose sessions ended by hand-off; read by the end calls of the next tick and then
	 * cleared, so a mark only affects that one tick.
	 */
	private static final Set<IPStraddleSessions.Key> HANDED_OFF = new HashSet<>();

	private IPStraddleSync() {
	}

	/**
	 * Drops all per-player delivery state, so every live session is sent again as a begin on the
	 * next tick.
	 */
	static void reset() {
		KNOWN.clear();
		HANDED_OFF.clear();
	}

	/** Marks a session as handed off for the end call sent on the next tick. */
	static void markHandedOff(IPStraddleSessions.Key key) {
		HANDED_OFF.add(key);
	}

	/**
	 * For each online player, sends a begin for every live session that is new or whose version
	 * changed, then an end for each remembered session no longer live. A session that is ended and
	 * restarted between two ticks under the same key with the same version is never re-sent.
	 */
	static void tick(MinecraftServer server) {
		Map<IPStraddleSessions.Key, IPStraddleSessions.Session> live = new HashMap<>();
		IPStraddleSessions.forEach(s -> live.put(s.key, s));
		Set<UUID> seen = new HashSet<>();
		for (ServerPlayer player : server.getPlayerList().getPlayers()) {
			seen.add(player.getUUID());
			Map<IPStraddleSessions.Key, Integer> known =
				KNOWN.computeIfAbsent(player.getUUID(), k -> new HashMap<>());
			for (IPStraddleSessions.Session s : live.values()) {
				Integer delivered = known.get(s.key);
				// The null check comes first because unboxing a missing entry would throw.
				if (delivered == null || delivered != s.version) {
					sendBegin(player, s);
					known.put(s.key, s.version);
				}
			}
			// Ends are sent only to players who were sent the begin, because only delivered keys
			// are in the player's map.
			known.entrySet().removeIf(entry -> {
				if (!live.containsKey(entry.getKey())) {
					McRemoteProcedureCall.tellClientToInvoke(player, CLIENT + "end",
						entry.getKey().ship(), entry.getKey().portal(),
						HANDED_OFF.contains(entry.getKey()));
					return true;
				}
				return false;
			});
		}
		// forget players who are no longer online so a reconnect gets everything again
		KNOWN.keySet().retainAll(seen);
		// Cleared after every player has been served, so each one sees the same hand-off flag for
		// a given end.
		HANDED_OFF.clear();
	}

	private static void sendBegin(ServerPlayer player, IPStraddleSessions.Session s) {
		Portal anchor = s.portal;
		Quaterniondc portalRot = s.isometry.rotation();
		McRemoteProcedureCall.tellClientToInvoke(player, CLIENT + "begin",
			s.key.ship(), s.source.dimension(), s.key.portal(), s.dest.dimension(),
			s.origin, s.normal, anchor.getAxisW(), anchor.getAxisH(),
			anchor.getWidth() * 0.5, anchor.getHeight() * 0.5,
			s.isometry.dest(), new DQuaternion(portalRot.x(), portalRot.y(), portalRot.z(), portalRot.w()));
		// The mount call comes after the begin so the client already has the session it refers to.
		if (s.mount != null) {
			sendMount(player, s);
		}
	}

	private static void sendMount(ServerPlayer player, IPStraddleSessions.Session s) {
		IPShipPortalAnchors.Mount mount = s.mount;
		Pose3dc pose = mount.carrier().logicalPose();
		Quaterniondc bodyRot = pose.orientation();
		Quaterniondc portalRot = s.isometry.rotation();

		Vec3 origin;
		Vec3 normal;
		Vec3 axisW;
		Vec3 axisH;
		Vec3 kOrigin;
		Quaterniond kRot;
		if (mount.carrierIsSource()) {
			// portal frame in the carrier's local space
			origin = pose.transformPositionInverse(s.origin);
			normal = pose.transformNormalInverse(s.normal);
			axisW = pose.transformNormalInverse(s.portal.getAxisW());
			axisH = pose.transformNormalInverse(s.portal.getAxisH());
			kOrigin = s.isometry.mapPoint(s.origin);
			// K maps into the destination: the isometry's rotation applied after the carrier's
			// orientation.
			kRot = new Quaterniond(portalRot).mul(bodyRot);
		} else {
			// no local portal frame; the carrier's pose is folded into K instead
			origin = Vec3.ZERO;
			normal = Vec3.ZERO;
			axisW = Vec3.ZERO;
			axisH = Vec3.ZERO;
			kOrigin = pose.transformPositionInverse(s.isometry.mapPoint(s.origin));
			// The inverse of the carrier orientation, applied after the isometry's rotation, so K
			// is expressed in the carrier's local space.
			kRot = new Quaterniond(bodyRot).conjugate().mul(portalRot);
		}
		// Normalized before sending so rounding drift from the products does not scale the
		// client's rotation.
		kRot.normalize();

		McRemoteProcedureCall.tellClientToInvoke(player, CLIENT + "mount",
			s.key.ship(), s.key.portal(), mount.carrier().getUniqueId(),
			mount.carrier().getLevel().dimension(), mount.carrierIsSource(),
			origin, normal, axisW, axisH,
			kOrigin, new DQuaternion(kRot.x, kRot.y, kRot.z, kRot.w));
	}
}
