/*
 * Holds the unchecked exception the legacy server path throws when it gets an empty answer; the
 * holder class cannot be created.
 */
package app.core.traffic;

/**
 * Errors of the legacy server path.
 */
public final class DataErrors {

    private DataErrors() {
    }

    /**
     * The server answered with nothing. Unchecked: the NetCoreImpl methods that throw it declare no exception.
     */
    public static class MissingDataException extends RuntimeException {
    }
}
