package callbacks;

import android.content.Intent;
import android.os.RemoteException;

import java.util.List;

/**
 * Callback listener for device and activity events.
 */
public abstract interface ListenerCallback {

  /**
   * Delivers a list of device names
   *
   * @param deviceNames List of paired device names
   */
  public abstract void onList(List<String> deviceNames) throws RemoteException;

  /**
   * Fires after a device has been paired
   *
   * @param name Name of the peripheral device
   * @param type Device type
   */
  public abstract void onPair(String name, String type) throws RemoteException;

  /**
   * Fires when bluetooth is toggled
   *
   * @param enabled   boolean representing bluetooth enabled or disabled
   * @param stateCode integer representing state change
   */
  public abstract void onToggle(boolean enabled, int stateCode) throws RemoteException;

  /**
   * Fires with an incoming intent
   *
   * @param intent fully formed intent
   */
  public abstract void onIntent(Intent intent) throws RemoteException;

  /**
   * Fires for {@link android.app.Activity} being started
   *
   * @param intent fully formed intent
   */
  public abstract void onStart(Intent intent) throws RemoteException;

  /**
   * Fires for {@link android.app.Activity} being resumed
   *
   * @param intent fully formed intent
   */
  public abstract void onResume(Intent intent) throws RemoteException;

  /**
   * Fires for {@link android.app.Activity} being paused
   *
   * @param intent fully formed intent
   */
  public abstract void onPause(Intent intent) throws RemoteException;

  /**
   * Fires for {@link android.app.Activity} being stopped
   *
   * @param intent fully formed intent
   */
  public abstract void onStop(Intent intent) throws RemoteException;

  /**
   * Fires for a back request
   */
  public abstract void onBack() throws RemoteException;

  /**
   * Fires for {@link android.app.Activity} being finished
   */
  public abstract void onFinish() throws RemoteException;

  /**
   * Fires with a result
   *
   * @param resultCode response code
   * @param intent     intent carrying response data
   */
  public abstract void onResultCode(int resultCode, Intent intent) throws RemoteException;

  /**
   * Fires with an activity result
   *
   * @param requestCode request code
   * @param data        intent carrying response data
   */
  void onActivityResult(int requestCode, Intent data) throws RemoteException;

}
