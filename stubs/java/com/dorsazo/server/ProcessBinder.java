// Part of the server app stand-in (see ServerApp): a binder that lives in the server app's process. When that process
// dies (ServerApp.killProcess) the binder is no longer alive, its calls fail with DeadObjectException, and the death
// recipients linked to it are told, as the binder driver tells them on a device.
package com.dorsazo.server;

import android.os.Binder;
import android.os.DeadObjectException;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

public abstract class ProcessBinder extends Binder {
    private final List<IBinder.DeathRecipient> recipients = new ArrayList<>();
    private volatile boolean alive = true;

    protected abstract boolean onCall(int code, Parcel data, Parcel reply) throws RemoteException;

    @Override
    protected final boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
        if (!alive) {
            throw new DeadObjectException();
        }
        return onCall(code, data, reply) || super.onTransact(code, data, reply, flags);
    }

    @Override
    public boolean isBinderAlive() {
        return alive;
    }

    @Override
    public boolean pingBinder() {
        return alive;
    }

    @Override
    public synchronized void linkToDeath(IBinder.DeathRecipient recipient, int flags) {
        recipients.add(recipient);
    }

    @Override
    public synchronized boolean unlinkToDeath(IBinder.DeathRecipient recipient, int flags) {
        return recipients.remove(recipient);
    }

    /** The server process ends. */
    public void die() {
        List<IBinder.DeathRecipient> told;
        synchronized (this) {
            alive = false;
            told = new ArrayList<>(recipients);
            recipients.clear();
        }
        for (IBinder.DeathRecipient recipient : told) {
            recipient.binderDied();
        }
    }

    /** Calls a client's binder one way (a callback), as a oneway AIDL proxy does. */
    protected static void callOneway(IBinder target, String descriptor, int code, Writer args) {
        Parcel data = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            args.write(data);
            target.transact(code, data, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException e) {
            // the client is gone: nothing to tell
        } finally {
            data.recycle();
        }
    }

    protected interface Writer {
        void write(Parcel data);
    }
}
