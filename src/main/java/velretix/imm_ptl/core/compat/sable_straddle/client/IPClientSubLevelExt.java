package velretix.imm_ptl.core.compat.sable_straddle.client;

/**
 * Duck interface on {@link dev.ryanhcode.sable.sublevel.ClientSubLevel}
 * that lets the cached render pose be invalidated.
 */
public interface IPClientSubLevelExt {
	/**
	 * Forces the cached render pose to be recomputed on next use.
	 */
	void ip_invalidateRenderPose();
}
