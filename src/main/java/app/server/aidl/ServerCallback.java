/*
 * Binder callback interface through which the server pushes credential, node and error updates.
 * The stub registers itself as the local implementation under its descriptor. It decodes each
 * incoming transaction by code into the matching abstract method, which a subclass implements.
 */
package app.server.aidl;

import android.os.Bundle;

public interface ServerCallback extends android.os.IInterface {

  void onBasicInfoChange(String apiKey, String authToken);
  void onTokenChange(String apiKey, String authToken, String chatToken);
  void onServerNodeChange(Bundle data);
  void onServerError(int errorCode);

  public static abstract class ServerCallbackStub extends android.os.Binder implements ServerCallback {
    private static final String DESCRIPTOR = "com.dorsazo.server.aidl.IDorsazoClient";
    static final int TRANSACTION_onBasicInfoChange = 1;
    static final int TRANSACTION_onTokenChange = 2;
    static final int TRANSACTION_onServerNodeChange = 3;
    static final int TRANSACTION_onServerError = 4;

    public ServerCallbackStub() {
      // Attaching under the descriptor lets queryLocalInterface return this object when caller and
      // callee share a process.
      this.attachInterface(this, DESCRIPTOR);
    }

    @Override
    public android.os.IBinder asBinder() {
      return this;
    }

    @Override
    public boolean onTransact(int code, android.os.Parcel data, android.os.Parcel reply, int flags) throws android.os.RemoteException
    {
      switch (code)
      {
        case INTERFACE_TRANSACTION:
        {
          // Answers the framework's descriptor query with this stub's descriptor.
          reply.writeString(DESCRIPTOR);
          return true;
        }
        case TRANSACTION_onBasicInfoChange:
        {
          // enforceInterface throws SecurityException when the caller's interface token does not
          // match DESCRIPTOR.
          data.enforceInterface(DESCRIPTOR);
          String _arg0;
          // Arguments are read in the same order the sender wrote them, so reordering either side
          // mixes up the values.
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          this.onBasicInfoChange(_arg0, _arg1);
          return true;
        }
        case TRANSACTION_onTokenChange:
        {
          data.enforceInterface(DESCRIPTOR);
          String _arg0;
          _arg0 = data.readString();
          String _arg1;
          _arg1 = data.readString();
          String _arg2;
          _arg2 = data.readString();
          this.onTokenChange(_arg0, _arg1, _arg2);
          return true;
        }
        case TRANSACTION_onServerNodeChange: {
          data.enforceInterface(DESCRIPTOR);
          final Bundle param;
          // A leading int flags presence: 0 means a null Bundle, and any other value means a
          // Bundle follows.
          final int paramToken = data.readInt();
          if (0 != paramToken) {
            param = Bundle.CREATOR.createFromParcel(data);
          } else {
            param = null;
          }
          this.onServerNodeChange(param);
          return true;
        }
        case TRANSACTION_onServerError: {
          data.enforceInterface(DESCRIPTOR);
          onServerError(data.readInt());
          return true;
        }
      }
      // Codes not handled above fall through to Binder's default handling.
      return super.onTransact(code, data, reply, flags);
    }
  }
}
