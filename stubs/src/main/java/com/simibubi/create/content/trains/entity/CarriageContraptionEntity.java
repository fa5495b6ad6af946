// Stand-in for Create's CarriageContraptionEntity (a train carriage's copy in a level): the mod is not served by any registry here; only the members this mod calls, overrides or names as mixin targets.
package com.simibubi.create.content.trains.entity;

import java.util.Optional;
import java.util.UUID;

import com.simibubi.create.content.contraptions.AbstractContraptionEntity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public abstract class CarriageContraptionEntity extends AbstractContraptionEntity {
    public float prevYaw;
    public float yaw;
    public float prevPitch;
    public float pitch;
    public boolean validForRender;
    public boolean firstPositionUpdate;
    private UUID trainId;
    private int carriageIndex;
    private Carriage carriage;
    @Nullable
    private UUID controllingPlayer;

    protected CarriageContraptionEntity(EntityType<?> type, Level level) {
        super(type, level);
    }

    public Carriage getCarriage() {
        return carriage;
    }

    public void setCarriage(Carriage carriage) {
        this.carriage = carriage;
        this.trainId = carriage.train.id;
        this.carriageIndex = carriage.id;
        carriage.getDimensional(level()).entity = new java.lang.ref.WeakReference<>(this);
    }

    public Optional<UUID> getControllingPlayer() {
        return Optional.ofNullable(controllingPlayer);
    }

    public void setControllingPlayer(@Nullable UUID playerId) {
        controllingPlayer = playerId;
    }

    /** Create works out which blocks show on this side of a portal; nothing is drawn here. */
    public void updateRenderedPortalCutoff() {
    }

    /** Turned by yaw about the vertical axis. */
    @Override
    protected Vec3 applyRotation(Vec3 localPos, float partialTicks) {
        // Pitch is ignored here; Create also tilts the carriage by its pitch.
        return localPos.yRot((float) Math.toRadians(-(prevYaw + (yaw - prevYaw) * partialTicks)));
    }
}
