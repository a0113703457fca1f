/*
 * Holds two ints; only first can be read outside the class.
 */
package com.talritra.soptohttp;

final class IntPair {
    private final int second;
    final int first;

    IntPair(final int second, final int first) {
        this.second = second;
        this.first = first;
    }
}
