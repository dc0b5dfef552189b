// Stand-in for the Sunmi printer service's AIDL callback (not served by any registry): the
// in-process shape of the generated interface, with the callbacks SelmeVoModule implements.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ICallback extends IInterface {
  void onRunResult(boolean isSuccess) throws RemoteException;

  void onReturnString(String result) throws RemoteException;

  void onRaiseException(int code, String msg) throws RemoteException;

  void onPrintResult(int code, String msg) throws RemoteException;

  abstract class Stub extends Binder implements ICallback {
    public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.ICallback";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
