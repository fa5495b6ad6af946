// Stand-in for Mojang's DataFixerUpper codec: a two-way mapping between a value and its plain
// serialized form (String, Number, ...); only the members this mod calls.
package com.mojang.serialization;

import java.util.function.Function;

public interface Codec<A> {
    Codec<String> STRING = of(value -> value, String.class::cast);

    Object encode(A value);

    A decode(Object serialized);

    static <A> Codec<A> of(Function<A, Object> encoder, Function<Object, A> decoder) {
        return new Codec<>() {
            @Override
            public Object encode(A value) {
                return encoder.apply(value);
            }

            @Override
            public A decode(Object serialized) {
                return decoder.apply(serialized);
            }
        };
    }

    /** Decodes a value from its form in the given ops. */
    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        // The ops are ignored, and the input is decoded as it is; a real codec reads it through
        // the ops.
        try {
            return DataResult.success(decode(input));
        } catch (RuntimeException e) {
            return DataResult.error(e.toString());
        }
    }

    /** Encodes a value into the given ops' form. */
    @SuppressWarnings("unchecked")
    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A value) {
        try {
            // Cast, not built by the ops as in a real codec.
            return DataResult.success((T) encode(value));
        } catch (RuntimeException e) {
            return DataResult.error(e.toString());
        }
    }

    /** A map codec for this value kept under one named field. */
    default MapCodec<A> fieldOf(String name) {
        Codec<A> codec = this;
        return new MapCodec<>() {
            @Override
            public A decode(java.util.Map<String, Object> fields) {
                if (!fields.containsKey(name)) {
                    throw new IllegalArgumentException("No key " + name + " in " + fields);
                }
                return codec.decode(fields.get(name));
            }

            @Override
            public void encode(A value, java.util.Map<String, Object> fields) {
                fields.put(name, codec.encode(value));
            }
        };
    }

    default <B> Codec<B> xmap(Function<? super A, ? extends B> to, Function<? super B, ? extends A> from) {
        return of(value -> encode(from.apply(value)), serialized -> to.apply(decode(serialized)));
    }
}
