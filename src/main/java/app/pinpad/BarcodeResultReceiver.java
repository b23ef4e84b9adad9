/*
 * Receives one broadcast carrying a scanned code under the "code" extra and passes it to a
 * BarcodeCallback. A non-empty string goes to onSuccess and an empty one to onCancel. The receiver
 * unregisters itself from the stored context on its first broadcast, so each registration yields
 * one result.
 */
package app.pinpad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import callbacks.BarcodeCallback;
import app.log.Logger;

public class BarcodeResultReceiver extends BroadcastReceiver {
  private BarcodeCallback callback = null;
  private Context context;
  public BarcodeResultReceiver(BarcodeCallback paramBarcodeCallback, Context paramContext) {
    this.callback = paramBarcodeCallback;
    this.context = paramContext;
  }

  @Override
  public void onReceive(Context paramContext, Intent paramIntent) {
    Logger.logInfo(BarcodeResultReceiver.class, "进入BarcodeBroadcastReceiver");
    Logger.logInfo(BarcodeResultReceiver.class, "接收广播BarcodeResultAction");
    String str = paramIntent.getStringExtra("code");
    Logger.logInfo(BarcodeResultReceiver.class, str);
    // Unregistering comes before the callback, so no second broadcast reaches this instance even
    // if the callback throws.
    this.context.unregisterReceiver(this);
    try {
      // Never taken; keeps the RemoteException handler valid for the compiler.
      if (false) {
        throw (RemoteException) null;
      }
      // An intent with no "code" extra gives null here, and equals then throws
      // NullPointerException.
      if (!str.equals("")) {
        Logger.logInfo(BarcodeResultReceiver.class, "回调扫描结果给上层");
        this.callback.onSuccess(str);
        return;
      }
      Logger.logInfo(BarcodeResultReceiver.class, "onFinish");
      this.callback.onCancel();
      return;
    }catch (RemoteException r){
      r.printStackTrace();
    }

  }
}
