package app.traffic

import com.dorsazo.net.NetCoreException

/**
 * Errors of the server module path. They are NetCoreExceptions, the failures NetCore's getters
 * handle.
 */
abstract class TrafficException(type: Int, code: Int, msg: String) : NetCoreException(type, code, msg) {

    /** The server module answered with nothing, or its binder is gone. */
    class NoData : TrafficException(NetCoreException.TYPE_SERVER, NetCoreException.CODE_UNKNOW, "Server module answered with no data")
}
