/*
 * Client-side binder proxy base. Subclasses get a request parcel already stamped with the
 * interface token, fill it, and send it as a blocking call or a one-way call. A blocking call
 * rethrows any remote exception. Both send methods recycle the request, so it must not be touched
 * afterwards.
 */
package app.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public class InterfaceProxy implements IInterface {
    private final IBinder binder;
    private final String descriptor;

    protected final Parcel newRequestParcel() {
        Parcel parcel = Parcel.obtain();
        parcel.writeInterfaceToken(descriptor);
        return parcel;
    }

    protected final void transactChecked(int code, Parcel request) throws RemoteException {
        Parcel reply = Parcel.obtain();
        try {
            binder.transact(code, request, reply, 0);
            // Rethrows any exception the remote side wrote into the reply, before the parcels are
            // released.
            reply.readException();
        } finally {
            request.recycle();
            reply.recycle();
        }
    }

    protected final void transactOneway(int code, Parcel request) {
        try {
            binder.transact(code, request, null, IBinder.FLAG_ONEWAY);
        } catch (RemoteException ex) {
            // Lets a RemoteException escape unchecked, since this method declares no checked
            // exceptions.
            throw InterfaceProxy.<RuntimeException>sneakyThrow(ex);
        } finally {
            request.recycle();
        }
    }

    protected InterfaceProxy(IBinder binder, String descriptor) {
        this.binder = binder;
        this.descriptor = descriptor;
    }

    public final IBinder asBinder() {
        return binder;
    }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
