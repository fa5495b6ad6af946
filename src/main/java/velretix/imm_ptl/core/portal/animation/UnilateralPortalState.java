package velretix.imm_ptl.core.portal.animation;

import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import velretix.imm_ptl.core.portal.Portal;
import velretix.q_misc_util.my_util.DQuaternion;

/**
 * One side of a portal: where it is and how it is turned. The orientation turns the x axis into the portal's W axis,
 * y into H and z into the normal.
 */
public record UnilateralPortalState(
    ResourceKey<Level> dimension, Vec3 position, DQuaternion orientation, double width, double height, double thickness
) {
    public Vec3 getAxisW() {
        return orientation.rotate(new Vec3(1, 0, 0));
    }
    
    public Vec3 getAxisH() {
        return orientation.rotate(new Vec3(0, 1, 0));
    }
    
    /** The same place seen from behind: W and the normal reversed, H kept. */
    public UnilateralPortalState getFlipped() {
        return new UnilateralPortalState(
            dimension, position, orientation.hamiltonProduct(DQuaternion.rotationByDegrees(new Vec3(0, 1, 0), 180)),
            width, height, thickness
        );
    }
    
    /** This state moved and turned by the delta (a missing part of the delta changes nothing). */
    public UnilateralPortalState apply(DeltaUnilateralPortalState delta) {
        return new UnilateralPortalState(
            dimension,
            delta.offset() == null ? position : position.add(delta.offset()),
            delta.rotation() == null ? orientation : delta.rotation().hamiltonProduct(orientation).normalize(),
            width, height, thickness
        );
    }
    
    public CompoundTag toTag() {
        CompoundTag tag = new CompoundTag();
        // Saved as the dimension's id string; fromTag parses it back.
        tag.putString("dimension", dimension.location().toString());
        Portal.writeVec(tag, "position", position);
        Portal.writeQuaternion(tag, "orientation", orientation);
        tag.putDouble("width", width);
        tag.putDouble("height", height);
        tag.putDouble("thickness", thickness);
        return tag;
    }
    
    public static UnilateralPortalState fromTag(CompoundTag tag) {
        // A missing width, height or thickness reads as 0.
        return new UnilateralPortalState(
            ResourceKey.create(Registries.DIMENSION, ResourceLocation.parse(tag.getString("dimension"))),
            Portal.readVec(tag, "position"),
            Portal.readQuaternion(tag, "orientation"),
            tag.getDouble("width"), tag.getDouble("height"), tag.getDouble("thickness")
        );
    }
}
