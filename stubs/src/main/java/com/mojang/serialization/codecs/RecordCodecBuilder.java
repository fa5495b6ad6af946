// Stand-in for Mojang's RecordCodecBuilder (DataFixerUpper): the library is not served by any registry here; only the
// members this mod calls. A record's fields, each a map codec with the getter that reads it from the record, grouped
// and applied to the record's constructor.
package com.mojang.serialization.codecs;

import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Function;

import com.mojang.serialization.MapCodec;

public final class RecordCodecBuilder<O, F> {
    private final Function<O, F> getter;
    private final MapCodec<F> codec;

    private RecordCodecBuilder(Function<O, F> getter, MapCodec<F> codec) {
        this.getter = getter;
        this.codec = codec;
    }

    public static <O, F> RecordCodecBuilder<O, F> of(Function<O, F> getter, MapCodec<F> codec) {
        return new RecordCodecBuilder<>(getter, codec);
    }

    public static <O> MapCodec<O> mapCodec(Function<Instance<O>, RecordCodecBuilder<O, O>> builder) {
        return builder.apply(new Instance<>()).codec;
    }

    public static final class Instance<O> {
        /**
         * Only two fields here; the real Instance groups up to sixteen.
         */
        public <F1, F2> P2<O, F1, F2> group(RecordCodecBuilder<O, F1> first, RecordCodecBuilder<O, F2> second) {
            return new P2<>(first, second);
        }
    }

    /** Two fields, waiting for the constructor that makes the record of them. */
    public record P2<O, F1, F2>(RecordCodecBuilder<O, F1> first, RecordCodecBuilder<O, F2> second) {
        public RecordCodecBuilder<O, O> apply(Instance<O> instance, BiFunction<F1, F2, O> constructor) {
            return new RecordCodecBuilder<>(Function.identity(), new MapCodec<>() {
                @Override
                public O decode(Map<String, Object> fields) {
                    return constructor.apply(first.codec.decode(fields), second.codec.decode(fields));
                }

                @Override
                public void encode(O value, Map<String, Object> fields) {
                    first.codec.encode(first.getter.apply(value), fields);
                    second.codec.encode(second.getter.apply(value), fields);
                }
            });
        }
    }
}
