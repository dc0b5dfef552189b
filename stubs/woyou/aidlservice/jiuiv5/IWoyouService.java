// Stand-in for the Sunmi printer service's AIDL interface (not served by any registry): the
// members SelmeVoModule calls. asInterface hands back a service bound in the same process;
// there is no proxy for a remote one.
package woyou.aidlservice.jiuiv5;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IWoyouService extends IInterface {
  String getPrinterVersion() throws RemoteException;

  String getPrinterModal() throws RemoteException;

  void printerInit(ICallback callback) throws RemoteException;

  void sendRAWData(byte[] data, ICallback callback) throws RemoteException;

  void lineWrap(int n, ICallback callback) throws RemoteException;

  abstract class Stub extends Binder implements IWoyouService {
    public static final String DESCRIPTOR = "woyou.aidlservice.jiuiv5.IWoyouService";

    public Stub() {
      attachInterface(this, DESCRIPTOR);
    }

    public static IWoyouService asInterface(IBinder binder) {
      if (binder == null) {
        return null;
      }
      IInterface local = binder.queryLocalInterface(DESCRIPTOR);
      return local instanceof IWoyouService ? (IWoyouService) local : null;
    }

    @Override
    public IBinder asBinder() {
      return this;
    }
  }
}
