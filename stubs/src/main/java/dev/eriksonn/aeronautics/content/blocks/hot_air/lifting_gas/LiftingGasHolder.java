// Stand-in for Create Aeronautics' LiftingGasHolder: the mod is not served by any registry here; only the members this mod calls.
package dev.eriksonn.aeronautics.content.blocks.hot_air.lifting_gas;

public record LiftingGasHolder(GasData data) {
    /** Lifting gas, in cubic metres. */
    public static class GasData {
        public double amount;

        public GasData(double amount) {
            this.amount = amount;
        }
    }
}
