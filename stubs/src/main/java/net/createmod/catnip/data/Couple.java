// Stand-in for Catnip's Couple: the mod is not served by any registry here; only the members this mod calls.
// Two values of one type, picked by a flag (true: the first).
package net.createmod.catnip.data;

public class Couple<T> extends Pair<T, T> implements Iterable<T> {
    protected Couple(T first, T second) {
        super(first, second);
    }

    public static <T> Couple<T> create(T first, T second) {
        return new Couple<>(first, second);
    }

    /** The first then the second value. */
    @Override
    public java.util.Iterator<T> iterator() {
        return java.util.Arrays.asList(first, second).iterator();
    }

    public boolean either(java.util.function.Predicate<T> test) {
        return test.test(first) || test.test(second);
    }

    public T get(boolean first) {
        return first ? this.first : second;
    }

    public void set(boolean first, T value) {
        if (first) {
            this.first = value;
        } else {
            second = value;
        }
    }
}
