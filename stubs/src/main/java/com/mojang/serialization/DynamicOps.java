// Stand-in for Mojang's DynamicOps (a serialized form a codec works in): Mojang's DataFixerUpper is not served by any registry here; only the members this mod calls.
package com.mojang.serialization;

/**
 * Empty here; the real ops read and build the serialized form.
 */
public interface DynamicOps<T> {
}
