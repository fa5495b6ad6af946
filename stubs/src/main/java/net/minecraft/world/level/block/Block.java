// Stand-in for Minecraft's Block: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class Block extends BlockBehaviour {
    public static final int UPDATE_NEIGHBORS = 1;
    public static final int UPDATE_CLIENTS = 2;
    public static final int UPDATE_ALL = 3;
    /** Block states by network id, as chunk data sends them. */
    public static final net.minecraft.core.IdMapper<BlockState> BLOCK_STATE_REGISTRY = new net.minecraft.core.IdMapper<>();

    private BlockState defaultBlockState;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder =
            new net.minecraft.world.level.block.state.StateDefinition.Builder<>();
        createBlockStateDefinition(builder);
        Map<net.minecraft.world.level.block.state.properties.Property<?>, Comparable<?>> values = new java.util.LinkedHashMap<>();
        for (net.minecraft.world.level.block.state.properties.Property<?> property : builder.properties) {
            values.put(property, property.getPossibleValues().iterator().next());
        }
        this.defaultBlockState = new BlockState(this, values);
    }

    /** As the game's: a block adds the properties its states have; setting any other one throws. */
    protected void createBlockStateDefinition(net.minecraft.world.level.block.state.StateDefinition.Builder<Block, BlockState> builder) {
    }

    protected final void registerDefaultState(BlockState state) {
        this.defaultBlockState = state;
    }

    /** Every state of this block: each combination of its properties' values. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public net.minecraft.world.level.block.state.StateDefinition<Block, BlockState> getStateDefinition() {
        // Built anew on each call; the game builds a block's state definition once, with the
        // block.
        java.util.List<BlockState> states = java.util.List.of(defaultBlockState);
        for (net.minecraft.world.level.block.state.properties.Property property : defaultBlockState.getValues().keySet()) {
            java.util.List<BlockState> more = new java.util.ArrayList<>();
            for (BlockState state : states) {
                for (Object value : property.getPossibleValues()) {
                    more.add(state.setValue(property, (Comparable) value));
                }
            }
            states = more;
        }
        return new net.minecraft.world.level.block.state.StateDefinition<>(states);
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    @Override
    public String toString() {
        return "Block{" + getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(this)) + "}";
    }

    /** How this block slows what walks on it; 1 (no change) for every block here. */
    public float getSpeedFactor() {
        // Fixed at 1 here; the game returns the factor set in the block's properties, below 1 for
        // soul sand.
        return 1.0F;
    }

    /** How this block scales a jump from it; 1 (no change) for every block here. */
    public float getJumpFactor() {
        return 1.0F;
    }
}
