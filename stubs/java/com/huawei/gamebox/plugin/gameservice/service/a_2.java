// Stand-in for the Huawei game service (a remote service on the device's game centre, not here):
// the callback interface the client hands the service, named as the code calls it:
// a(int) init count, a(method, response) an answer, a(taskId) open a view; a_3 is its local binder.
package com.huawei.gamebox.plugin.gameservice.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface a_2 extends IInterface {
    void a(int count) throws RemoteException;

    void a(String method, String response) throws RemoteException;

    void a(String taskId) throws RemoteException;

    abstract class a_3 extends Binder implements a_2 {
        @Override
        public IBinder asBinder() { return this; }
    }
}
