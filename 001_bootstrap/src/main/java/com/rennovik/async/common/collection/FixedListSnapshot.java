package com.rennovik.async.common.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/** A configuration list whose membership is fixed once it is copied. */
public final class FixedListSnapshot {
    private FixedListSnapshot() {
    }

    /** An unmodifiable copy that keeps the source's order and nulls. */
    public static <T> List<T> copyOf(Collection<? extends T> source) {
        return Collections.unmodifiableList(new ArrayList<>(source));
    }
}
