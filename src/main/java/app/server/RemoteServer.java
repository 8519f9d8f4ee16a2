/*
 * Binder interface to the server's root service, which reports a version and hands out per-module
 * binders by name. asInterface returns the local object when the binder lives in this process.
 * Otherwise it wraps the binder in a proxy that marshals each call into a Parcel transaction.
 */
package app.server;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface RemoteServer extends IInterface {

  int getVersion() throws RemoteException;
  IBinder getModule(String name) throws RemoteException;

  public static abstract class RemoteServerStub extends Binder implements RemoteServer {
    private static final String DESCRIPTOR = "com.dorsazo.server.IDorsazoServer";

    /**
     * These codes must match the server's numbering, or calls reach the wrong handler.
     */
    static final  int TRANSACTION_getModule = 1;
    static final  int TRANSACTION_getVersion = 2;

    public static RemoteServer asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface which = binder.queryLocalInterface(DESCRIPTOR);
      if (which != null && which instanceof RemoteServer) {
        return (RemoteServer) which;
      }

      return new RemoteServerProxy(binder);
    }

    private static class RemoteServerProxy implements RemoteServer {
      private IBinder binder;

      RemoteServerProxy(IBinder binder) {
        this.binder = binder;
      }

      @Override public int getVersion() throws RemoteException{
        final Parcel _data = Parcel.obtain();
        final Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          binder.transact(TRANSACTION_getVersion, _data, _reply, 0);
          // Rethrows any exception the server wrote into the reply, before the int result is read.
          _reply.readException();
          return _reply.readInt();
        } finally {
          // Both parcels go back to the pool whether the call succeeds or throws.
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override public IBinder getModule(String name) throws RemoteException{
        Parcel _data = Parcel.obtain();
        Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          _data.writeString(name);
          binder.transact(TRANSACTION_getModule, _data, _reply, 0);
          _reply.readException();
          // May be null, which ModuleClient.setServer treats as no module under that name.
          return _reply.readStrongBinder();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override public android.os.IBinder asBinder() {
        return binder;
      }
    }
  }
}
