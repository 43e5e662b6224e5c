// Stand-in for the Huawei game service (a remote service on the device's game centre, not here):
// the service interface, named as the code calls it: a(request, callback) sends a request; b_2.a_2
// is its local binder and b_2.a_2.a(IBinder) finds the service in a binder (null when the binder
// holds none: no remote proxy is stood in).
package com.huawei.gamebox.plugin.gameservice.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface b_2 extends IInterface {
    String DESCRIPTOR = "com.huawei.gamebox.plugin.gameservice.service.b_2";

    void a(RequestInfo request, com.huawei.gamebox.plugin.gameservice.service.a_2 callback) throws RemoteException;

    abstract class a_2 extends Binder implements b_2 {
        public a_2() {
            attachInterface(this, DESCRIPTOR);
        }

        public static b_2 a(IBinder binder) {
            IInterface local = binder == null ? null : binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof b_2 ? (b_2) local : null;
        }

        @Override
        public IBinder asBinder() { return this; }
    }
}
