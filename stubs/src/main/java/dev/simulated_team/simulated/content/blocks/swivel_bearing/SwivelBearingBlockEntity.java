// Stand-in for Create Simulated's SwivelBearingBlockEntity: the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.swivel_bearing;

public class SwivelBearingBlockEntity {
}
