package app.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InterfaceStub extends Binder implements IInterface {
    public final IBinder asBinder() {
        return this;
    }

    protected InterfaceStub(final String descriptor) {
        // Same-process callers get this object back from queryLocalInterface.
        attachInterface(this, descriptor);
    }

    protected boolean dispatchTransaction(final int code, final Parcel request, final Parcel reply, final int flags) {
        throw null;
    }

    public final boolean onTransact(final int code, final Parcel request, final Parcel reply, final int flags) throws RemoteException {
        // Codes up to LAST_CALL_TRANSACTION are app calls and must carry this descriptor's token.
        // Higher codes go to Binder's own handling first.
        if (code <= IBinder.LAST_CALL_TRANSACTION) {
            request.enforceInterface(getInterfaceDescriptor());
        } else if (super.onTransact(code, request, reply, flags)) {
            return true;
        }
        return dispatchTransaction(code, request, reply, flags);
    }
}
