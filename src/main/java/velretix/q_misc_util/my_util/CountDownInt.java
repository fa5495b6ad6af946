package velretix.q_misc_util.my_util;

/** A counter that allows a limited number of things, e.g. log lines. */
public final class CountDownInt {
    private int value;
    
    public CountDownInt(int value) {
        this.value = value;
    }
    
    /** @return true (and counts one down) while the count is above zero */
    public synchronized boolean tryDecrement() {
        // A start value of zero or below allows nothing, and the count never goes below zero.
        if (value <= 0) {
            return false;
        }
        value--;
        return true;
    }
}
