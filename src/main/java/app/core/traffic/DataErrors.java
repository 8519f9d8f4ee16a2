package app.core.traffic;

import com.dorsazo.net.NetCoreException;

/**
 * Errors of the legacy server path.
 */
public final class DataErrors {

    private DataErrors() {
    }

    /**
     * The server answered with nothing. A NetCoreException, the failure NetCore's getters handle;
     * the NetCoreImpl methods that throw it declare no exception, so they throw it sneakily.
     */
    public static class MissingDataException extends NetCoreException {
        public MissingDataException() {
            super(TYPE_SERVER, CODE_UNKNOW, "Server answered with no data");
        }
    }
}
