// Stand-in for the server app's service com.dorsazo.server.app.DorsazoServer: the binder ServerClient binds as a
// RemoteServer (com.dorsazo.server.IDorsazoServer: 1 getModule(name), 2 getVersion). Its one module is "netcore"
// (NetCoreModuleBinder); its version comes from the app's settings. The class bears another name because ServerClient
// and NetCore take a loadable class com.dorsazo.server.app.DorsazoServer as a sign that they run inside the server app.
package com.dorsazo.server;

import android.os.Parcel;

final class ServerBinder extends ProcessBinder {
    private static final String DESCRIPTOR = "com.dorsazo.server.IDorsazoServer";

    private final int version;
    private final NetCoreModuleBinder netcore;

    ServerBinder(int version, NetCoreModuleBinder netcore) {
        this.version = version;
        this.netcore = netcore;
    }

    NetCoreModuleBinder netcore() {
        return netcore;
    }

    @Override
    protected boolean onCall(int code, Parcel data, Parcel reply) {
        switch (code) {
            case INTERFACE_TRANSACTION:
                reply.writeString(DESCRIPTOR);
                return true;
            case 1:
                data.enforceInterface(DESCRIPTOR);
                String name = data.readString();
                reply.writeNoException();
                reply.writeStrongBinder("netcore".equals(name) ? netcore : null);
                return true;
            case 2:
                data.enforceInterface(DESCRIPTOR);
                reply.writeNoException();
                reply.writeInt(version);
                return true;
            default:
                return false;
        }
    }
}
