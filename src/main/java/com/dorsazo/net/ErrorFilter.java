/*
 * Callback that decides, from a NetCoreException, whether the failed operation should be attempted
 * again.
 */
package com.dorsazo.net;

public interface ErrorFilter {
    boolean shouldRetry(NetCoreException exception);
}
