package velretix.imm_ptl.core.compat.sable_integration;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Some bridge classes read once, as they load, whether an optional mod (here Create Simulated) is
 * loaded, into a {@code static final} flag. Which test loads such a class first is not fixed, so a
 * test that needs the mod sets the flag as the class would have read it with the mod loaded, and
 * puts it back afterwards. A final static cannot be set through reflection, so Unsafe writes it.
 */
final class LoadedFlag {
    private LoadedFlag() {
    }

    /** Sets the class's flag and returns the value it had. */
    @SuppressWarnings({"deprecation", "removal"})
    static boolean set(Class<?> owner, String name, boolean value) throws ReflectiveOperationException {
        // Initialising the class first runs its static initialiser now, so that initialiser cannot
        // later overwrite the value written below.
        Class.forName(owner.getName(), true, owner.getClassLoader());
        Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
        theUnsafe.setAccessible(true);
        Unsafe unsafe = (Unsafe) theUnsafe.get(null);
        Field flag = owner.getDeclaredField(name);
        Object base = unsafe.staticFieldBase(flag);
        long offset = unsafe.staticFieldOffset(flag);
        // The old value is returned so the caller can put it back in a finally block.
        boolean previous = unsafe.getBoolean(base, offset);
        unsafe.putBoolean(base, offset, value);
        return previous;
    }
}
