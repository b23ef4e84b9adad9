package callbacks;

import android.content.Intent;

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
  public abstract void onList(List<String> deviceNames);

  /**
   * Fires after a device has been paired
   *
   * @param name Name of the peripheral device
   * @param type Device type
   */
  public abstract void onPair(String name, String type);

  /**
   * Fires when bluetooth is toggled
   *
   * @param enabled   boolean representing bluetooth enabled or disabled
   * @param stateCode integer representing state change
   */
  public abstract void onToggle(boolean enabled, int stateCode);

  /**
   * Fires with an incoming intent
   *
   * @param intent fully formed intent
   */
  public abstract void onIntent(Intent intent);

  /**
   * Fires for {@link android.app.Activity} being started
   *
   * @param intent fully formed intent
   */
  public abstract void onStart(Intent intent);

  /**
   * Fires for {@link android.app.Activity} being resumed
   *
   * @param intent fully formed intent
   */
  public abstract void onResume(Intent intent);

  /**
   * Fires for {@link android.app.Activity} being paused
   *
   * @param intent fully formed intent
   */
  public abstract void onPause(Intent intent);

  /**
   * Fires for {@link android.app.Activity} being stopped
   *
   * @param intent fully formed intent
   */
  public abstract void onStop(Intent intent);

  /**
   * Fires for a back request
   */
  public abstract void onBack();

  /**
   * Fires for {@link android.app.Activity} being finished
   */
  public abstract void onFinish();

  /**
   * Fires with a result
   *
   * @param resultCode response code
   * @param intent     intent carrying response data
   */
  public abstract void onResultCode(int resultCode, Intent intent);

  /**
   * Fires with an activity result
   *
   * @param requestCode request code
   * @param data        intent carrying response data
   */
  void onActivityResult(int requestCode, Intent data);

}
