/*
 * Binder interface to the server's account service, covering identifiers, tokens, environment
 * names, base URLs and callback registration. asInterface picks the local implementation or a
 * proxy. Each proxy method writes the interface token and any argument, transacts with its fixed
 * code, unpacks a remote exception and reads the reply. Methods declared without RemoteException
 * still surface binder failures, because they route every Throwable through sneakyThrow.
 */
package app.server.aidl;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ServerService extends IInterface {
  public abstract String getApiKey();
  public abstract String getAuthToken();

  public abstract String getUserId();
  public abstract String getUserName();
  public abstract String getChatToken();
  public abstract void registerTestCall(ServerCallback cb) throws RemoteException;

  public abstract String getDid() throws RemoteException;
  public abstract String getEnvNameCn() throws RemoteException;
  public abstract String getEnvNameEn() throws RemoteException;
  public abstract void retryGetToken() throws RemoteException;
  /**
   * Declared without throws, yet the proxy can still raise RemoteException from it through
   * sneakyThrow.
   */
  public abstract String getBaseurls(String keyword) ;

  public static abstract class ServerServiceStub extends Binder implements ServerService {
    private static final String DESCRIPTOR = "com.dorsazo.server.aidl.IDorsazoService";

    /**
     * These codes are shared with the server's dispatcher, so each value must stay as the server
     * numbers it.
     */
    static final int TRANSACTION_registerTestCall  = 0x1;
    static final int TRANSACTION_unRegisterTestCall = 0x2;
    static final int TRANSACTION_getErrorCode = 0x3;
    static final int TRANSACTION_getEnvNameEn = 0x4;
    static final int TRANSACTION_getEnvNameCn = 0x5;
    static final int TRANSACTION_getCsNodes = 0x6;

    static final int TRANSACTION_getBaseurls = 0x7;
    static final int TRANSACTION_getDid = 0x8;
    static final int TRANSACTION_getApiKey = 0x9;
    static final int TRANSACTION_getAuthToken = 0xa;
    static final int TRANSACTION_getUserId = 0xb;
    static final int TRANSACTION_getChatToken = 0xc;
    static final int TRANSACTION_retryGetToken = 0xd;
    static final int TRANSACTION_isNtpSyncSucess = 0xe;
    static final int TRANSACTION_getTime = 0xf;
    static final int TRANSACTION_getUserName = 0x10;

    /**
     * Returns null for a null binder, the in-process object when one is attached under DESCRIPTOR,
     * and a proxy otherwise.
     */
    public static ServerService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface which = binder.queryLocalInterface(DESCRIPTOR);
      if (which != null && which instanceof ServerService) {
        return (ServerService) which;
      }

      return new ServerServiceProxy(binder);
    }

    private static class ServerServiceProxy implements ServerService {
      /**
       * The remote binder every call goes through; asBinder returns it unchanged.
       */
      private IBinder binder;

      ServerServiceProxy(IBinder binder) {
        this.binder = binder;
      }

      @Override public String getUserId() {
        // The outer try catches failures from obtain, transact and readException alike, then
        // rethrows them without declaring RemoteException.
        try {
          final Parcel _data = Parcel.obtain();
          final Parcel _reply = Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_getUserId , _data, _reply, 0);
            // Rethrows a server-side exception written into the reply before any string is read.
            _reply.readException();
            return _reply.readString();
          } finally {
            _reply.recycle();
            _data.recycle();
          }
        } catch (Throwable e) {
          throw sneakyThrow(e);
        }
      }

      @Override public String getUserName() {
        try {
          final Parcel _data = Parcel.obtain();
          final Parcel _reply = Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_getUserName, _data, _reply, 0);
            _reply.readException();
            return _reply.readString();
          } finally {
            _reply.recycle();
            _data.recycle();
          }
        } catch (Throwable e) {
          throw sneakyThrow(e);
        }
      }

      @Override public String getAuthToken() {
        try {
          final Parcel _data = Parcel.obtain();
          final Parcel _reply = Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_getAuthToken , _data, _reply, 0);
            _reply.readException();
            return _reply.readString();
          } finally {
            _reply.recycle();
            _data.recycle();
          }
        } catch (Throwable e) {
          throw sneakyThrow(e);
        }
      }

      @Override public String getApiKey() {
        try {
          final Parcel _data = Parcel.obtain();
          final Parcel _reply = Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            // The API key request carries nothing beyond the interface token.
            binder.transact(TRANSACTION_getApiKey , _data, _reply, 0);
            _reply.readException();
            return _reply.readString();
          } finally {
            _reply.recycle();
            _data.recycle();
          }
        } catch (Throwable e) {
          throw sneakyThrow(e);
        }
      }

      @Override public String getChatToken() {
        try {
          final Parcel _data = Parcel.obtain();
          final Parcel _reply = Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            // The chat token is selected only by code 0xc; a mismatch with the server would route
            // to a different handler.
            binder.transact(TRANSACTION_getChatToken , _data, _reply, 0);
            _reply.readException();
            return _reply.readString();
          } finally {
            _reply.recycle();
            _data.recycle();
          }
        } catch (Throwable e) {
          throw sneakyThrow(e);
        }
      }

      @Override public void registerTestCall(ServerCallback cb) throws RemoteException{
        final Parcel _data = Parcel.obtain();
        final Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // A null callback is sent as a null binder. Otherwise the callback's own binder travels,
          // so the server can call back into this process.
          _data.writeStrongBinder((null == cb) ? null : cb.asBinder());
          binder.transact(TRANSACTION_registerTestCall , _data, _reply, 0);
          // Nothing is returned, but readException still surfaces any error the server reported.
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }
      @Override public IBinder asBinder() {
        return binder;
      }

      @Override public String getDid() throws RemoteException{
        final Parcel _data = Parcel.obtain();
        final Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // Declared with RemoteException, so binder failures reach the caller as checked
          // exceptions without the sneakyThrow wrapper.
          binder.transact(TRANSACTION_getDid, _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override public String getEnvNameCn() throws RemoteException{
        final Parcel _data = Parcel.obtain();
        final Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          // The two environment-name calls differ only in transaction code, 0x5 here and 0x4 for
          // the En variant.
          binder.transact(TRANSACTION_getEnvNameCn , _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override public String getEnvNameEn() throws RemoteException{
        final Parcel _data = Parcel.obtain();
        final Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          binder.transact(TRANSACTION_getEnvNameEn , _data, _reply, 0);
          _reply.readException();
          return _reply.readString();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override public void retryGetToken() throws RemoteException{
        final Parcel _data = Parcel.obtain();
        final Parcel _reply = Parcel.obtain();
        try {
          _data.writeInterfaceToken(DESCRIPTOR);
          binder.transact(TRANSACTION_retryGetToken, _data, _reply, 0);
          // Only completion comes back, and any server error arrives through readException.
          _reply.readException();
        } finally {
          _reply.recycle();
          _data.recycle();
        }
      }

      @Override public String getBaseurls(String keyword){
        try {
          final Parcel _data = Parcel.obtain();
          final Parcel _reply = Parcel.obtain();
          try {
            _data.writeInterfaceToken(DESCRIPTOR);
            // The keyword is the only argument, and the server's string reply is returned as is,
            // possibly null.
            _data.writeString(keyword);
            binder.transact(TRANSACTION_getBaseurls, _data, _reply, 0);
            _reply.readException();
            return _reply.readString();
          } finally {
            _reply.recycle();
            _data.recycle();
          }
        } catch (Throwable e) {
          throw sneakyThrow(e);
        }
      }

      // Rethrows a checked exception without declaring it.
      @SuppressWarnings("unchecked")
      private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
      }
    }
  }
}
