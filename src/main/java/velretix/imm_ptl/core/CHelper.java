package velretix.imm_ptl.core;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/** Client helpers. */
public class CHelper {
    /**
     * Where the camera of the frame being rendered is: the main camera's position, which during a portal pass is the
     * camera's position carried through the portals; null before the camera was set up.
     */
    public static @Nullable Vec3 getCurrentCameraPos() {
        Camera camera = Minecraft.getInstance().gameRenderer.getMainCamera();
        // Before the camera's first setup its position means nothing; callers then fall back, as
        // the block picking does to the player's position.
        return camera.isInitialized() ? camera.getPosition() : null;
    }
}
