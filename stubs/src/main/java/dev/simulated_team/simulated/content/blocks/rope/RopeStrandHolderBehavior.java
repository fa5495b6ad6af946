// Stand-in for Create Simulated's RopeStrandHolderBehavior: the mod is not served by any registry here; only the members this mod calls.
package dev.simulated_team.simulated.content.blocks.rope;

public class RopeStrandHolderBehavior {
}
