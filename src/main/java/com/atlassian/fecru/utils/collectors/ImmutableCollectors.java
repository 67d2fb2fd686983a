/*
 * Gives streams a collector that gathers into a mutable list, then copies it once into a Guava
 * ImmutableList, which rejects nulls.
 */
package com.atlassian.fecru.utils.collectors;

import com.google.common.collect.ImmutableList;

import java.util.stream.Collector;
import java.util.stream.Collectors;

/**
 * Collectors into Guava's immutable collections.
 */
public class ImmutableCollectors {
    public static <T> Collector<T, ?, ImmutableList<T>> toList() {
        return Collectors.collectingAndThen(Collectors.toList(), ImmutableList::copyOf);
    }
}
