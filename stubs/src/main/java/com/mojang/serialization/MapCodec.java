// Stand-in for Mojang's MapCodec (DataFixerUpper): the library is not served by any registry here; only the members
// this mod calls. A codec for a value kept as named fields of a map (the plain form of a JSON object).
package com.mojang.serialization;

import java.util.Map;
import java.util.function.Function;

import com.mojang.serialization.codecs.RecordCodecBuilder;

public abstract class MapCodec<A> {
    public abstract A decode(Map<String, Object> fields);

    /** Writes the value's fields into the map. */
    public abstract void encode(A value, Map<String, Object> fields);

    public <O> RecordCodecBuilder<O, A> forGetter(Function<O, A> getter) {
        return RecordCodecBuilder.of(getter, this);
    }
}
