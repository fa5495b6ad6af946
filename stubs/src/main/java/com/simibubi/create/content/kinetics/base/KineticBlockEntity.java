// Stand-in for Create's KineticBlockEntity: the mod is not served by any registry here; only the members this mod
// calls. A block entity of the rotation network: its speed and the network it belongs to.
package com.simibubi.create.content.kinetics.base;

import com.simibubi.create.content.kinetics.KineticNetwork;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class KineticBlockEntity extends BlockEntity {
    protected float speed;
    public Long network;

    public KineticBlockEntity(BlockPos pos, BlockState state) {
        super(pos, state);
    }

    /**
     * Gives the stored speed even when overstressed, unlike Create, whose getSpeed gives 0 then.
     */
    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public boolean hasNetwork() {
        return network != null;
    }

    // Stress bookkeeping: what the network reported, and whether the block was moved (by a contraption) before loading.
    protected float capacity;
    protected float stress;
    protected boolean overStressed;
    protected boolean wasMoved;
    /** The neighbour this block takes its rotation from; null for a source or a block standing still. */
    public BlockPos source;

    /** The speed without the overstress stop. */
    public float getTheoreticalSpeed() {
        return speed;
    }

    /** The extra angle (degrees) this block's rotating parts are drawn at; none for a plain kinetic block. */
    public int getRotationAngleOffset(net.minecraft.core.Direction.Axis axis) {
        return 0;
    }

    public void setNetwork(Long networkIn) {
        if (network != null && !network.equals(networkIn)) {
            getOrCreateNetwork().remove(this);
        }
        network = networkIn;
    }

    public KineticNetwork getOrCreateNetwork() {
        return KineticNetwork.of(level, network);
    }

    /** Joins its network. */
    public void attachKinetics() {
        if (network != null) {
            getOrCreateNetwork().add(this);
        }
    }

    /** Leaves its network. */
    public void detachKinetics() {
        if (network != null) {
            getOrCreateNetwork().remove(this);
        }
    }

    /** Stops: no source, no speed, no network. */
    public void removeSource() {
        float prevSpeed = getSpeed();
        speed = 0;
        source = null;
        setNetwork(null);
        onSpeedChanged(prevSpeed);
    }

    public void onSpeedChanged(float previousSpeed) {
    }

    /** Sends the block entity to the clients watching it: nothing here. */
    public void sendData() {
    }

    /** Stress capacity per RPM this block adds as a source; none unless the block is a generator. */
    public float calculateAddedStressCapacity() {
        return 0;
    }

    /** Stress per RPM this block puts on its network. */
    public float calculateStressApplied() {
        // Always 0 in this stub; Create reads the block's configured stress impact.
        return 0;
    }

    public void updateFromNetwork(float maxStress, float currentStress, int networkSize) {
        capacity = maxStress;
        stress = currentStress;
        overStressed = maxStress < currentStress;
    }

    /** Checks that the source still turns this block; drops the rotation otherwise. */
    public void validateKinetics() {
        if (source != null && !(level.getBlockEntity(source) instanceof KineticBlockEntity)) {
            removeSource();
        }
    }

    public void initialize() {
    }

    /** Saved and loaded through write and read, as Create's SmartBlockEntity does. */
    @Override
    protected void saveAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        write(tag, registries, false);
    }

    @Override
    protected void loadAdditional(net.minecraft.nbt.CompoundTag tag, net.minecraft.core.HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        read(tag, registries, false);
    }

    protected void write(net.minecraft.nbt.CompoundTag compound, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
        compound.putFloat("Speed", speed);
    }

    protected void read(net.minecraft.nbt.CompoundTag compound, net.minecraft.core.HolderLookup.Provider registries, boolean clientPacket) {
        speed = compound.getFloat("Speed");
    }
}
