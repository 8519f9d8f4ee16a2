/*
 * Maps a lookup node to the HTTP request used to reach it.
 */
package com.dorsazo.net;

import com.dorsazo.data.Lookup;

import okhttp3.Request;

public interface NodeResolver {
    Request accept(final Lookup.Node node);
}
