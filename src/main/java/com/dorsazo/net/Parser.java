/*
 * Turns a raw string into a value of type T.
 */
package com.dorsazo.net;

public interface Parser<T> {
    T parse(final String raw);
}
