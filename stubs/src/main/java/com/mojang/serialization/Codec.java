// Stand-in for DataFixerUpper's com.mojang.serialization.Codec (only Codec.unit, which the mod calls).
package com.mojang.serialization;

import java.util.function.Supplier;

public interface Codec<A> {
    // A unit codec decodes to a fresh value from its supplier.
    static <A> Codec<A> unit(Supplier<A> supplier) {
        return supplier::get;
    }

    // Host side: the value this unit codec decodes to.
    A unitValue();
}
