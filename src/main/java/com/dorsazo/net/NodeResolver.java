package com.dorsazo.net;

import com.dorsazo.data.Lookup;

import f.y;

/**
 * Implementations receive one Lookup node at a time and return its result.
 */
public interface NodeResolver {
    y resolve(final Lookup.Node node);
}
