// Stand-in for Minecraft's Direction: the game is the host and is not rebuilt here; only the members this mod calls.
package net.minecraft.core;

import net.minecraft.util.StringRepresentable;

public enum Direction implements StringRepresentable {
    DOWN("down", Axis.Y, AxisDirection.NEGATIVE, new Vec3i(0, -1, 0)),
    UP("up", Axis.Y, AxisDirection.POSITIVE, new Vec3i(0, 1, 0)),
    NORTH("north", Axis.Z, AxisDirection.NEGATIVE, new Vec3i(0, 0, -1)),
    SOUTH("south", Axis.Z, AxisDirection.POSITIVE, new Vec3i(0, 0, 1)),
    WEST("west", Axis.X, AxisDirection.NEGATIVE, new Vec3i(-1, 0, 0)),
    EAST("east", Axis.X, AxisDirection.POSITIVE, new Vec3i(1, 0, 0));

    /**
     * The enum's toString is not overridden in this stub, so it gives the constant name, such as
     * NORTH in the message thrown by get; the game's Direction returns this lower-case name from
     * toString.
     */
    private final String name;
    private final Axis axis;
    private final AxisDirection axisDirection;
    private final Vec3i normal;

    Direction(String name, Axis axis, AxisDirection axisDirection, Vec3i normal) {
        this.name = name;
        this.axis = axis;
        this.axisDirection = axisDirection;
        this.normal = normal;
    }

    public Axis getAxis() {
        return axis;
    }

    public AxisDirection getAxisDirection() {
        return axisDirection;
    }

    public Vec3i getNormal() {
        return normal;
    }

    public int getStepX() {
        return normal.getX();
    }

    public int getStepY() {
        return normal.getY();
    }

    public int getStepZ() {
        return normal.getZ();
    }

    public org.joml.Vector3f step() {
        return new org.joml.Vector3f(getStepX(), getStepY(), getStepZ());
    }

    public Direction getOpposite() {
        return get(axisDirection == AxisDirection.POSITIVE ? AxisDirection.NEGATIVE : AxisDirection.POSITIVE, axis);
    }

    /** The direction whose normal has the largest dot product with the vector (NORTH for a zero vector, as in the game). */
    public static Direction getNearest(double x, double y, double z) {
        Direction best = NORTH;
        double bestDot = Double.MIN_VALUE;
        for (Direction d : values()) {
            double dot = x * d.normal.getX() + y * d.normal.getY() + z * d.normal.getZ();
            if (dot > bestDot) {
                bestDot = dot;
                best = d;
            }
        }
        return best;
    }

    public static Direction get(AxisDirection axisDirection, Axis axis) {
        for (Direction d : values()) {
            if (d.axis == axis && d.axisDirection == axisDirection) {
                return d;
            }
        }
        throw new IllegalArgumentException("No such direction: " + axisDirection + " " + axis);
    }

    /** The game's 3D index: down, up, north, south, west, east. */
    public int get3DDataValue() {
        return ordinal();
    }

    public static Direction from3DDataValue(int index) {
        return values()[Math.abs(index % values().length)];
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    public enum Axis implements StringRepresentable {
        X("x"), Y("y"), Z("z");

        private final String name;

        Axis(String name) {
            this.name = name;
        }

        public boolean isVertical() {
            return this == Y;
        }

        public int choose(int x, int y, int z) {
            return this == X ? x : this == Y ? y : z;
        }

        public double choose(double x, double y, double z) {
            return this == X ? x : this == Y ? y : z;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public enum AxisDirection {
        POSITIVE(1), NEGATIVE(-1);

        private final int step;

        AxisDirection(int step) {
            this.step = step;
        }

        public int getStep() {
            return step;
        }
    }

    public static Direction getNearest(net.minecraft.world.phys.Vec3 vector) {
        return getNearest(vector.x, vector.y, vector.z);
    }
}
