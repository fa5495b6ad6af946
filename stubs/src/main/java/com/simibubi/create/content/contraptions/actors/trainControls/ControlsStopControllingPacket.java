// Stand-in for Create's ControlsStopControllingPacket (tells a client it no longer drives): the mod is not served by any registry here; only the members this mod calls.
package com.simibubi.create.content.contraptions.actors.trainControls;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;

public final class ControlsStopControllingPacket implements CustomPacketPayload {
    public static final ControlsStopControllingPacket INSTANCE = new ControlsStopControllingPacket();
    private static final Type<ControlsStopControllingPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("create", "controls_stop_controlling"));

    private ControlsStopControllingPacket() {
    }

    @Override
    public Type<ControlsStopControllingPacket> type() {
        return TYPE;
    }
}
