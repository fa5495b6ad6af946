package garleto.rapier;

import org.jetbrains.annotations.Nullable;

/**
 * The ipa_rapier native library: loaded once, on first use. When it cannot be loaded, the reason is
 * kept and the physics provider falls back to Sable's stock pipeline.
 */
public final class Rapier3D {
	private static final String LIBRARY = "ipa_rapier";

	private static @Nullable Throwable loadFailure;
	private static boolean loaded;

	static {
		// Throwable, not only UnsatisfiedLinkError, is caught, so a missing or broken library
		// never fails class initialisation; the failure is kept instead.
		try {
			System.loadLibrary(LIBRARY);
			loaded = true;
		} catch (Throwable t) {
			loadFailure = t;
		}
	}

	private Rapier3D() {
	}

	public static boolean isLoaded() {
		return loaded;
	}

	/** Why the library did not load; null once it has loaded. */
	public static @Nullable Throwable getLoadFailure() {
		return loadFailure;
	}

	/**
	 * Calling a native method here before the library loaded throws UnsatisfiedLinkError.
	 */
	static native long createScene();

	static native void stepScene(long sceneHandle, double timeStep);
}
