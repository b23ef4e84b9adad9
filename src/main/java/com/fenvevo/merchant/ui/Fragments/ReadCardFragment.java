/*
 * Runs the card-reading step of a checkout. It shows reader status images, an instruction line, a
 * read-card button and optional server-configured buttons. A CardReaderPresenter handles detection
 * and reading and reports back through the ReadCardUI methods. onCreate injects the Screen and
 * FlowState arguments, builds the presenter and reads button and notification data, and
 * onCreateView binds views and creates the animation manager; both must run before onStart
 * registers on the event bus and first renders the UI through updateCardUi. Bus events can swap
 * the instruction and visuals for server-sent transaction-progress screens, and reader setup and
 * Bluetooth enabling return through onActivityResult.
 */
package com.fenvevo.merchant.ui.Fragments;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.R;
import com.fenvevo.merchant.events.ShowCheckoutScreenEvent;
import com.fenvevo.merchant.events.UnsolicitedMessageScreenEvent;
import com.fenvevo.merchant.events.UpdateReadCardUiEvent;
import com.fenvevo.merchant.helpers.DebugHelper;
import com.fenvevo.merchant.presenter.CardReaderPresenter;
import com.fenvevo.merchant.serverdriven.FlowState;
import com.fenvevo.merchant.serverdriven.model.ButtonData;
import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.merchant.serverdriven.model.Notification;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.merchant.ui.Activities.CheckoutAPIDrivenPageActivity;
import com.fenvevo.merchant.ui.Activities.GarneTecSetupActivity;
import com.fenvevo.merchant.ui.Views.MaterialProgressDialogBuilder;
import com.fenvevo.merchant.ui.animations.CheckoutAnimationManager;
import com.fenvevo.merchant.util.BitmapUtils;
import com.fenvevo.merchant.reader.util.RobolectricUtil;
import com.fenvevo.merchant.util.Utils;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

import javax.inject.Inject;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

/**
 * Handles connection of CardReaderDevice as well as card reading.
 */
public class ReadCardFragment extends CheckoutFragment implements ReadCardUI {

    static final int GARNETEC_MAX_LOW_BATTERY_WARNINGS_ALLOWED = 0;

    /**
     * Reference keys that onCreate uses to look up the optional manual-entry and
     * alternative-payment buttons in the screen data; when a key returns null ButtonData,
     * fillButtonWithData hides that button.
     */
    protected static final String REF_BUTTON_MANUAL_ENTRY = "manual_entry_button";
    protected static final String REF_BUTTON_VISA_PAYMENT = "visa_payment_button";

    @Inject
    EventTracker mTracker;
    @Inject
    ImageLoader mImageLoader;
    /**
     * Built in onCreate rather than injected, because it needs the activity, this UI, and the
     * screen and flow state that the builder injects from the fragment arguments.
     */
    protected CardReaderPresenter mCardReaderPresenter;
    @Inject
    UserModel mUserModel;
    /**
     * Filled by ReadCardFragmentBuilder.injectArguments in onCreate; onUpdateReadCardUiEvent later
     * adds incoming screens to it.
     */
    FlowState mFlowState;
    Screen mScreenData;

    private ButtonData mManualEntryData;
    private ButtonData mVisaData;
    private Notification mUnsupportedReaderNotification;

    private Button mReadCardBtn;
    /**
     * Read only in onCreateOptionsMenu, so a change takes effect once showGarneTecSetupButton
     * invalidates the options menu.
     */
    protected boolean mShowGarneTecSetupButton;
    private View mIncreaseVolumeView;
    private TextView mReaderInstruction;
    private ImageView mMissingReaderView;
    private View mChipReaderStatusImageView;
    private ViewGroup mGarneTecStatusViewGroup;
    private ImageView mGarneTecStatusImageView;
    private ImageView mGarneTecOverlayView;
    private View mGarneTecBatteryWarningView;
    /**
     * Created in onCreate, registered in onResume and unregistered in onPause, so each
     * registration is paired with one unregistration across the resume/pause cycle.
     */
    private BroadcastReceiver mBluetoothPairingReceiver;

    /**
     * Kept from onCreateOptionsMenu so animateTroubleshooting can reach the troubleshooting item;
     * it is null until the menu has been created.
     */
    Menu mMenu;
    protected CheckoutAnimationManager mCheckoutAnimationManager;
    /**
     * When true, the next onResume restarts reader detection once and clears the flag; onStart and
     * onSetupSuccessful set it.
     */
    private boolean mDetectOnResume = false;

    /**
     * Injection runs in the constructor, so mTracker, mImageLoader and mUserModel are set before
     * any lifecycle callback uses them.
     */
    public ReadCardFragment() {
        CoreState.Instance().inject(this);
    }

    /**
     * Arguments go through the builder, and onCreate reads them back with injectArguments to fill
     * mScreenData and mFlowState.
     */
    public static ReadCardFragment newInstance(Screen screen, FlowState flowState) {
        return ReadCardFragmentBuilder.newReadCardFragment(flowState, screen);
    }

    /**
     * Replaces the troubleshooting item with an inflated, zoom-animated image view and attaches
     * the click listener to that view directly, since a custom action view handles its own clicks.
     * It needs mMenu, so it is only called from onCreateOptionsMenu.
     */
    private void animateTroubleshooting() {
        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ImageView actionView = (ImageView) inflater.inflate(R.layout.action_bar_item_troubleshooting, null);

        actionView.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.zoom_in));

        MenuItemCompat.setActionView(mMenu.findItem(R.id.menu_troubleshooting), actionView);
        final View actionViewButton = MenuItemCompat.getActionView(mMenu.findItem(R.id.menu_troubleshooting));
        actionViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Disabling the view stops repeated taps from preparing setup more than once; a
                // fresh clickable view is created whenever the menu is rebuilt.
                actionViewButton.setClickable(false);
                mCardReaderPresenter.prepareForGarneTecSetup();
            }
        });
    }

    /**
     * A null ButtonData hides the button. Otherwise the label comes from the data, and a tap posts
     * the data's directive on the bus as a screen-change event.
     */
    private void fillButtonWithData(View layout, int buttonViewId, final ButtonData buttonData) {

        Button button = (Button) layout.findViewById(buttonViewId);

        if (buttonData == null) {
            button.setVisibility(View.GONE);
            return;
        }

        button.setVisibility(View.VISIBLE);

        button.setText(buttonData.getName());
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                Directive directive = buttonData.getDirective();
                sendChangeScreenEvent(directive);
            }
        });
    }

    private void findViews(View view) {
        mReaderInstruction = (TextView) view.findViewById(R.id.reader_instruction);
        mChipReaderStatusImageView = view.findViewById(R.id.card_reader_chip);
        mMissingReaderView = (ImageView) view.findViewById(R.id.card_reader_missing);
        mIncreaseVolumeView = view.findViewById(R.id.increase_volume);
        mGarneTecStatusImageView = (ImageView) view.findViewById(R.id.card_reader_garnetec_base);
        mGarneTecOverlayView = (ImageView) view.findViewById(R.id.card_reader_garnetec_overlay);
        mGarneTecStatusViewGroup = (ViewGroup) view.findViewById(R.id.group_card_reader_garnetec);
        mGarneTecBatteryWarningView = view.findViewById(R.id.card_reader_garnetec_battery_warning);
    }

    /**
     * Prefers the message the presenter holds from the EMV reader, falling back to the generic
     * processing text.
     */
    private String getEmvProcessingMessage() {
        if (mCardReaderPresenter.hasEmvMessage()) {
            return mCardReaderPresenter.getEmvMessage();
        }
        return getString(R.string.L10N_App_Processing);
    }

    /**
     * Chooses text in priority order: an unsupported device first, then the no-device cases
     * (Bluetooth connecting, plugged-in checking, insert-and-turn-on, insert), then per detected
     * type. For example, with a GarneTec Bluetooth reader selected and nothing detected, the
     * connecting text wins even if a device is plugged in.
     */
    private String getInstructionText() {

        if (mCardReaderPresenter.isUnsupportedDeviceDetected()) {
            return getString(R.string.checkout_remove_card_reader);
        }

        CardReaderDevice.DeviceType deviceType = mCardReaderPresenter.getDetectedDeviceType();

        if (deviceType == null) {
            if (CoreState.isGarneTecBluetoothReaderSelected()) {
                return getString(R.string.checkout_connecting_bt);
            }

            if (mCardReaderPresenter.isDevicePluggedIn()) {
                return getString(R.string.L10N_CardCheckout_CheckingDevice);
            }
            else if (CoreState.isGarneTecSelected()) {
                return getString(R.string.CardCheckout_InsertAndTurnOnCardReader);
            }
            else {
                return getString(R.string.L10N_CardCheckout_InsertCardReader);
            }
        }

        switch (mCardReaderPresenter.getDetectedDeviceType()){
            case TYPE_GARNETEC:
                return getInstructionTextForGarneTecTransaction();
            // When no EMV transaction is running, this case falls through to TYPE_ECOM and shows
            // the insert-card text built around the read-card button label.
            case TYPE_EMV:
                if (mCardReaderPresenter.isEmvTransactionRunning()) {
                    return getEmvProcessingMessage();
                }
            case TYPE_ECOM:
                return getString(R.string.L10N_CardCheckout_InsertCard, getReadCardButtonText());
            // Any device type other than the three handled above throws.
            default:
                throw new IllegalStateException("Unknown device connected" + mCardReaderPresenter.getDetectedDeviceType());
        }
    }

    /**
     * A running EMV transaction shows the reader's processing message. During a detection retry,
     * the text depends on whether a Bluetooth reader is selected and whether the Bluetooth smart
     * reader is set to wake up. Outside a retry, the text reports that the device is being
     * checked.
     */
    private String getInstructionTextForGarneTecTransaction() {

        if (mCardReaderPresenter.isEmvTransactionRunning()) {
            return getEmvProcessingMessage();
        }

        if (mCardReaderPresenter.isGarneTecDetectionRetryInProgress()) {
            if(CoreState.isBluetoothReaderSelected()) {
                if(CoreState.isWakeUpGarneTecBtSmartReader()) {
                    return getString(R.string.L10N_CardCheckout_CheckingDevice);
                }
                else {
                    return getString(R.string.sumup_checkout_power_on_reader);
                }
            }
            else {
                return getString(R.string.CardCheckout_InsertAndTurnOnCardReader);
            }
        }
        else {
            return getString(R.string.L10N_CardCheckout_CheckingDevice);
        }
    }

    /**
     * GarneTec readers always get the retry label. Other readers use their own button text when it
     * is non-empty, else the default read-card label.
     */
    private String getReadCardButtonText() {
        if (CoreState.isGarneTecSelected()) {
            return getString(R.string.checkout_retry);
        }

        if (!TextUtils.isEmpty(mCardReaderPresenter.getCurrentReader().getButtonText())) {
            return mCardReaderPresenter.getCurrentReader().getButtonText();
        }

        return getString(R.string.checkout_read_card);
    }

    /**
     * The message callback runs the back handling when dismissed. For ecom readers the read-card
     * button is re-armed at once so another card can be tried, because the button disables itself
     * on tap.
     */
    private void handleUnsuitable(String title, String message) {
        Utils.showMessage(getActivity(), message, title, new Runnable() {
            @Override
            public void run() {
                handleOnBackPressed();
            }
        });

        if (mCardReaderPresenter.getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_ECOM) {
            initReadCardButton();
        }
    }

    /**
     * Only pairing requests arriving during checkout are logged and tracked. Adapter-state and
     * bond-state broadcasts also reach this receiver but fall through the switch untouched.
     */
    private void initBondingReceiver() {
        mBluetoothPairingReceiver = new BroadcastReceiver() {
            @Override
            @TargetApi(Build.VERSION_CODES.KITKAT)
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                switch (action) {
                    case BluetoothDevice.ACTION_PAIRING_REQUEST:
                        Log.e("Bonding request in checkout");
                        mTracker.compatibilityEvent("bonding_in_checkout");
                        break;
                }
            }
        };
    }

    /*
     * Card reader image resource is set depending on the following:
     * - Card reader type
     * - Connection mode
     * - Pin pad supported, currently applicable for GarneTec Air Lite/PIN
     */
    private void initReaderImages() {
        // Both values come from CoreState and must be set. onCreateView skips this call while the
        // connection mode is NOT_SET, because the GarneTec branches below throw for any mode other
        // than CABLE and BLUETOOTH_SMART.
        ReaderType readerType = CoreState.getReaderType();
        ConnectionMode connectionMode = CoreState.getConnectionMode();

        if (readerType == null) {
            throw new IllegalStateException("readerType can not be null");
        }

        if (connectionMode == null) {
            throw new IllegalStateException("connectionMode can not be null");
        }

        // GarneTec readers set both the connected image and the missing-reader image.
        // Chip/signature readers set only the missing-reader image, since their connected state
        // uses a separate status view.
        switch (readerType) {
            case GARNETEC_AIR:
                switch (connectionMode) {
                    case CABLE:
                        mGarneTecStatusImageView.setImageResource(R.drawable.payment_garnetec_air_pin_connected);
                        mMissingReaderView.setImageResource(R.drawable.payment_garnetec_air_pin_connected);
                        break;
                    case BLUETOOTH_SMART:
                        if (CoreState.Instance().getUserPreferences().getGarneTecAirHasPinPad()) {
                            mGarneTecStatusImageView.setImageResource(R.drawable.payment_garnetec_air_pin_connected);
                            mMissingReaderView.setImageResource(R.drawable.payment_garnetec_air_pin_searching);
                        }
                        else {
                            mGarneTecStatusImageView.setImageResource(R.drawable.payment_garnetec_air_lite_connected);
                            mMissingReaderView.setImageResource(R.drawable.payment_garnetec_air_lite_searching);
                        }
                        break;
                    default:
                        throw new IllegalStateException("Unknown connection mode for reader type "  + readerType + ": " + connectionMode);
                }
                break;
            case GARNETEC_GMX:
                switch (connectionMode) {
                    case CABLE:
                        mGarneTecStatusImageView.setImageResource(R.drawable.payment_garnetec_cable_plugged);
                        mMissingReaderView.setImageResource(R.drawable.payment_garnetec_cable_unplugged);
                        break;
                    case BLUETOOTH_SMART:
                        mGarneTecStatusImageView.setImageResource(R.drawable.payment_garnetec_gmx_bt_connected);
                        mMissingReaderView.setImageResource(R.drawable.payment_garnetec_gmx_bt_connected);
                        break;
                    default:
                        throw new IllegalStateException("Unknown connection mode for reader type "  + readerType + ": " + connectionMode);
                }
                break;
            case CHIPSIG:
                mMissingReaderView.setImageResource(R.drawable.reader_missing);
                break;
            default:
                throw new IllegalStateException("Unknown reader: " + CoreState.getReaderType());
        }
    }

    /**
     * An overlay counts as shown when the static overlay image is visible or an animation is
     * playing. showBatteryLevel checks this so the battery warning does not cover server-driven
     * visuals.
     */
    private boolean isOverlayBeingShown() {
        return mGarneTecOverlayView.getVisibility() == View.VISIBLE || mCheckoutAnimationManager.isShowingAnimation();
    }

    /**
     * With no resolvable URL nothing loads and the overlay keeps its previous content. When the
     * bitmap arrives, the overlay is sized to the base status image's current width and height so
     * it sits exactly on top of it.
     */
    private void loadOverlayImage(Screen screen, final ImageView imageView) {
        String imageUrl = BitmapUtils.getImageUrlForScreenConfiguration(getActivity(), screen.getImage());
        if(imageUrl == null) {
            return;
        }
        mImageLoader.loadImage(imageUrl, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                imageView.setLayoutParams(new FrameLayout.LayoutParams(mGarneTecStatusImageView.getWidth(), mGarneTecStatusImageView.getHeight()));
                imageView.setImageBitmap(loadedImage);
            }
        });
    }

    /**
     * After setup succeeds, the troubleshooting button is hidden and images are redrawn for the
     * configured reader. Detection is flagged to restart in the onResume that follows the return
     * from the setup activity.
     */
    private void onSetupSuccessful() {
        showGarneTecSetupButton(false);
        initReaderImages();
        mDetectOnResume = true;
    }

    private void registerBondingReceiver() {
        IntentFilter intentFilter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        intentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);

        // The pairing-request action is only added on KitKat and later, matching the API level the
        // receiver's onReceive is annotated for.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            intentFilter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
        }

        getActivity().registerReceiver(mBluetoothPairingReceiver, intentFilter);
    }

    private void sendChangeScreenEvent(Directive directive) {
        CoreState.getBus().post(new ShowCheckoutScreenEvent(directive));
    }

    /**
     * The read-card button starts hidden; updateCardUi and initReadCardButton decide later when it
     * appears.
     */
    private void setUpButtons(View layout) {
        fillButtonWithData(layout, R.id.manual_entry_btn, mManualEntryData);
        fillButtonWithData(layout, R.id.visa_payment_btn, mVisaData);

        mReadCardBtn = (Button) layout.findViewById(R.id.read_card_btn);
        mReadCardBtn.setVisibility(View.GONE);
    }

    /**
     * A negative level means no reading, and the warning view is left as it was. For GMX readers
     * the warning shows only while the stored low-battery counter is above zero and no overlay or
     * animation is showing. In every other case it is hidden.
     */
    private void showBatteryLevel() {
        int level = mCardReaderPresenter.getBatteryLevel();
        if (level < 0) {
            return;
        }

        DebugHelper.showDebugMessage(getActivity(), getString(R.string.card_reader_battery_level, level));

        if (CoreState.isGarneTecGMXSelected()) {
            if (CoreState.Instance().getUserPreferences().getGarneTecBatteryLevelLowCounter() > 0 && ! isOverlayBeingShown()) {
                mGarneTecBatteryWarningView.setVisibility(View.VISIBLE);
                ImageView warningIndicator = (ImageView)mGarneTecBatteryWarningView.findViewById(R.id.card_reader_garnetec_battery_warning_indicator);
                // Starting the pulse only when no animation is attached keeps repeated refreshes
                // from restarting it; it is also skipped under Robolectric unit tests.
                if(warningIndicator.getAnimation() == null && !RobolectricUtil.isRoboUnitTest()) {
                    warningIndicator.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.tween));
                }
                return;
            }
            else {
                mGarneTecBatteryWarningView.setVisibility(View.GONE);
            }
        }
        else {
            mGarneTecBatteryWarningView.setVisibility(View.GONE);
        }
    }

    /**
     * Swaps the reader images for the volume prompt and disables the manual-entry and
     * alternative-payment buttons. The current volume feeds both the label and the progress bar;
     * for example, 40 gives "40%" and progress 40.
     */
    private void showLowAudioVolumeUi() {
        if (!isAdded()) {
            // this method can be called without fragment being attached to the activity
            return;
        }

        toggleButtons(false);

        mChipReaderStatusImageView.setVisibility(View.GONE);
        mMissingReaderView.setVisibility(View.GONE);
        mIncreaseVolumeView.setVisibility(View.VISIBLE);

        mReaderInstruction.setText(R.string.sumup_increase_volume);

        final TextView textVolume = (TextView) mIncreaseVolumeView.findViewById(R.id.text_volume);
        final ProgressBar volumeProgress = (ProgressBar) mIncreaseVolumeView.findViewById(R.id.progress_volume);

        final int percent = mCardReaderPresenter.getVolumePercent();
        textVolume.setText(String.format("%d%%", percent));
        volumeProgress.setProgress(percent);
    }

    /**
     * Only the API-driven checkout activity has a tip bar; with any other host this does nothing.
     */
    private void showTipBarIfTipAdded(boolean show) {
        if (getActivity() instanceof CheckoutAPIDrivenPageActivity) {
            ((CheckoutAPIDrivenPageActivity) getActivity()).updateTipBar(show);
        }
    }

    /**
     * Does nothing before the view exists or after it has been destroyed.
     */
    private void toggleButtons(boolean enable) {
        if (getView() != null) {
            getView().findViewById(R.id.manual_entry_btn).setEnabled(enable);
            getView().findViewById(R.id.visa_payment_btn).setEnabled(enable);
        }
    }

    /**
     * Shows a server-sent progress screen: its message replaces the instruction, else the EMV
     * processing text is used. The new visual is applied only when the stop callback reports
     * false. An animation takes precedence over an image, and an image shows the overlay. Both of
     * those hide the battery warning, while a screen with neither just hides the overlay.
     */
    private void updateCardUiWithScreen(final Screen screen) {
        if (screen.getMessage() != null) {
            mReaderInstruction.setText(screen.getMessage());
        }
        else {
            mReaderInstruction.setText(getEmvProcessingMessage());
        }

        mCheckoutAnimationManager.stopAnimation(new CheckoutAnimationManager.AnimationStopListener() {
            @Override
            public void onStopComplete(boolean wasAnimationStopped) {
                if (! wasAnimationStopped) {
                    if (screen.getAnimation() != null) {
                        mGarneTecOverlayView.setVisibility(View.GONE);
                        mCheckoutAnimationManager.animate(screen.getAnimation());
                    }
                    else if (screen.getImage() != null) {
                        mGarneTecOverlayView.setVisibility(View.VISIBLE);
                        loadOverlayImage(screen, mGarneTecOverlayView);
                    }
                    else {
                        mGarneTecOverlayView.setVisibility(View.GONE);
                        return;
                    }

                    mGarneTecBatteryWarningView.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * With no device detected or a detection retry under way, only the missing-reader image shows
     * and any animation stops. Otherwise the chip status image shows only for a detected
     * chip/signature reader, and the GarneTec group only while a GarneTec reader is selected.
     */
    private void updateReaderStatusImages() {
        CardReaderDevice.DeviceType type = mCardReaderPresenter.getDetectedDeviceType();
        if (type == null || mCardReaderPresenter.isGarneTecDetectionRetryInProgress()) {
            mMissingReaderView.setVisibility(View.VISIBLE);
            mChipReaderStatusImageView.setVisibility(View.GONE);
            mGarneTecStatusViewGroup.setVisibility(View.GONE);

            mCheckoutAnimationManager.stopAnimation(null);
            return;
        }

        mMissingReaderView.setVisibility(View.GONE);
        mChipReaderStatusImageView.setVisibility(mCardReaderPresenter.detectedDeviceIsChipSigReader() ? View.VISIBLE : View.GONE);
        mGarneTecStatusViewGroup.setVisibility(CoreState.isGarneTecSelected() ? View.VISIBLE : View.GONE);
    }

    @Override
    public String getTitle() {
        // The title comes from server screen data and is null until the arguments have been
        // injected.
        if (mScreenData != null) {
            return mScreenData.getTitle();
        }
        return null;
    }

    @Override
    public void handleActivityOnPause() {
        // Lets the presenter cancel a running EMV transaction when the host activity pauses.
        mCardReaderPresenter.cancelEmvTransactionOnPause();
    }

    @Override
    public void handleExpiredCard() {
        handleUnsuitable(null, getString(R.string.L10N_Err_CardPayment_Expired));
    }

    @Override
    public boolean handleOnBackPressed() {
        // The presenter decides whether the back press is consumed.
        return mCardReaderPresenter.onBackPressed();
    }

    @Override
    public void handleUnreadableCard() {
        handleUnsuitable(null, getString(R.string.L10N_Err_CardPayment_FailedToReadTheCard));
    }

    @Override
    public void handleUnsupportedCard(Notification notification) {
        handleUnsuitable(notification.getTitle(), notification.getMessage());
    }

    /**
     * Starts from the flow's unmatched-reader notification and appends the device name and version
     * when a device is known. For example, message "Unsupported" with name "R1" and version "2.0"
     * gives "Unsupported\n[R1, v2.0]"; a null version leaves just "v".
     */
    @Override
    public void handleUnsupportedDevice(CardReaderDevice device) {
        String message = mUnsupportedReaderNotification.getMessage();
        if (device != null) {
            String version = device.getDeviceVersion() == null ? "" : device.getDeviceVersion();
            String extended = String.format("%s\n[%s, v%s]", message, device.getDeviceName(), version);
            message = extended;
        }
        Utils.showMessage(getActivity(), message, mUnsupportedReaderNotification.getTitle());
    }

    /**
     * Shows and enables the button with the current label. A tap disables it until it is re-armed.
     * EMV devices then start an EMV checkout with the detected device. Other devices read card
     * information, and only an accepted read starts timing and shows the reading text.
     */
    @Override
    public void initReadCardButton() {
        mReadCardBtn.setVisibility(View.VISIBLE);
        mReadCardBtn.setEnabled(true);
        mReadCardBtn.setText(getReadCardButtonText());
        mReadCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mReadCardBtn.setEnabled(false);
                CardReaderPresenter presenter = mCardReaderPresenter;
                if (presenter.getDetectedDeviceType() == CardReaderDevice.DeviceType.TYPE_EMV) {
                    presenter.startEmvCheckout(presenter.getDetectedDevice());
                }
                else {
                    boolean result = mCardReaderPresenter.readCardInformation();
                    if (result) {
                        mTracker.startReaderTiming("ecom", "read_card");
                        mReaderInstruction.setText(R.string.checkout_reading_card);
                    }
                }
            }
        });
    }

    /**
     * Request code 1 comes from promptForBluetooth and 1001 from startGarneTecSetup. After the
     * Bluetooth prompt, scanning restarts whether or not the user enabled Bluetooth. After setup,
     * success refreshes images and schedules detection. A failed setup with an attached activity
     * sends an error response for affiliate transactions and then finishes the activity.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        String.format("onActivityResult() - Request Code %s - Result Code %s ", requestCode, resultCode);

        if (requestCode == 1) {
            if (resultCode != Activity.RESULT_OK) {
                Log.e("User did not enable bluetooth");
            }

            mCardReaderPresenter.startDeviceScan();
        }
        else if (requestCode == 1001) {
            Activity activity = getActivity();
            if (resultCode == Activity.RESULT_OK) {
                onSetupSuccessful();
            }
            else if (activity != null) {
                if (mUserModel.isAffiliateTransaction()) {
                    sendAffiliateResponseError(2, "Transaction failed.");
                }
                activity.finish();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Arguments must be injected before the presenter is built, because the presenter, the
     * unsupported-reader notification and both button data read mScreenData and mFlowState.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);

        ReadCardFragmentBuilder.injectArguments(this);

        mCardReaderPresenter = new CardReaderPresenter(getActivity(), this, mScreenData, mFlowState);
        mUnsupportedReaderNotification = mFlowState.getUnmatchedReaderNotification();

        mManualEntryData = mScreenData.getButton(REF_BUTTON_MANUAL_ENTRY);
        mVisaData = mScreenData.getButton(REF_BUTTON_VISA_PAYMENT);

        initBondingReceiver();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        inflater.inflate(R.menu.troubleshooting, menu);
        mMenu = menu;
        final MenuItem troubleshootingItem = menu.findItem(R.id.menu_troubleshooting);
        if (mShowGarneTecSetupButton) {
            troubleshootingItem.setVisible(true);
            animateTroubleshooting();
        }
        else {
            troubleshootingItem.setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.fragment_read_card, container, false);

        setUpButtons(layout);
        findViews(layout);

        ConnectionMode connectionMode = CoreState.getConnectionMode();
        if (!ConnectionMode.NOT_SET.equals(connectionMode)) {
            initReaderImages();
        }
        mCheckoutAnimationManager = new CheckoutAnimationManager(getActivity(), mGarneTecStatusViewGroup, mGarneTecStatusImageView);

        return layout;
    }

    @Override
    public void onEmvCheckoutStarted() {
        toggleButtons(false);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Balances the registration done in registerBondingReceiver during onResume.
        if (mBluetoothPairingReceiver != null) {
            getActivity().unregisterReceiver(mBluetoothPairingReceiver);
        }

        showTipBarIfTipAdded(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Detection restarts at most once per time the flag is set, while the bonding receiver is
        // registered on every resume.
        if (mDetectOnResume) {
            mDetectOnResume = false;
            mCardReaderPresenter.initDetection();
        }

        registerBondingReceiver();
        showTipBarIfTipAdded(true);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The presenter starts before bus registration and the first refresh, since updateCardUi
        // reads presenter state. Setting the flag makes the onResume that follows restart
        // detection.
        mCardReaderPresenter.onStart();
        CoreState.getBus().register(this);
        updateCardUi();

        mDetectOnResume = true;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Reverses onStart and stops any animation so none keeps running while the fragment is
        // hidden.
        mCardReaderPresenter.onStop();
        CoreState.getBus().unregister(this);
        mCheckoutAnimationManager.stopAnimation(null);
    }

    /**
     * Delivered on the main thread because the handler changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateForUnsolicitedMessage(UnsolicitedMessageScreenEvent screenEvent) {
        updateCardUiWithScreen(screenEvent.getScreen());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onUpdateReadCardUiEvent(UpdateReadCardUiEvent event) {

        // Events without screens just trigger a refresh. Otherwise the screens JSON is stored in
        // the flow state under a returned namespace. Only a transaction-progress screen from that
        // namespace updates the UI; other screens are only stored.
        if (!event.hasScreens()) {
            updateCardUi();
            return;
        }

        String screenNamespace = mFlowState.addScreens(event.getScreensJson());

        Screen screen = mFlowState.getScreenData(screenNamespace);
        if (screen != null && screen.getType() == Screen.Type.TRANSACTION_PROGRESS) {
            updateCardUiWithScreen(screen);
        }
    }

    @Override
    public void promptForBluetooth() {
        // The result returns to onActivityResult under request code 1, which restarts device
        // scanning.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), 1);
    }

    @Override
    public void showDoubleTransactionDialog(final CardScheme cardScheme, final CardReaderDevice.CardInfo cardDetails, long amount) {
        DialogInterface.OnClickListener positive = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTracker.event("double_transaction", CoreState.getReaderType().getName(), "warning_ignored");
                mCardReaderPresenter.doEcomCheckout(cardScheme, cardDetails);
            }
        };

        DialogInterface.OnClickListener negative = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mTracker.event("double_transaction", CoreState.getReaderType().getName(), "transaction_canceled");

                Activity activity = getActivity();
                activity.onBackPressed();
            }
        };

        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.sumup_checkout_double_charge, amount))
                .setPositiveButton(R.string.sumup_btn_yes, positive)
                .setNegativeButton(R.string.sumup_btn_no, negative)
                .show();
    }

    @Override
    public void showGarneTecSetupButton(boolean show) {
        // Stores the flag and invalidates the menu so onCreateOptionsMenu runs again with the new
        // value.
        mShowGarneTecSetupButton = show;
        getActivity().supportInvalidateOptionsMenu();
    }

    @Override
    public void showTxCancelInProgressInstructions() {
        // Neither back nor an outside touch dismisses this progress dialog, so the user must wait
        // for the cancel to finish.
        Dialog progress = new MaterialProgressDialogBuilder(getActivity())
                .setMessage(R.string.sumup_tx_cancel_please_wait)
                .setCancelable(false)
                .create();

        progress.setCanceledOnTouchOutside(false);
        showDialog(progress);
    }

    @Override
    public void showTxCancelPowerOffInstructions() {
        Dialog dialog = new AlertDialog.Builder(getActivity())
                .setMessage(R.string.sumup_tx_cancel_power_off)
                .setCancelable(true)
                .setPositiveButton(R.string.sumup_btn_cancel, null)
                .create();
        showDialog(dialog);
    }

    @Override
    public void startGarneTecSetup(ConnectionMode connectionMode) {
        // The result arrives in onActivityResult under request code 1001.
        Intent intent = GarneTecSetupActivity.getIntent(getActivity(), CoreState.getReaderType(), connectionMode);
        startActivityForResult(intent, 1001);
    }

    @Override
    public void updateCardUi() {
        // Presenter callbacks can arrive while the fragment is detached, finishing or without a
        // view, and the refresh is skipped in those cases.
        if (getActivity() == null || getActivity().isFinishing() || getView() == null) {
            return;
        }

        // The read-card button appears only for a detected chip/signature reader with no EMV
        // transaction running.
        if (mCardReaderPresenter.detectedDeviceIsChipSigReader() && !mCardReaderPresenter.isEmvTransactionRunning()) {
            mReadCardBtn.setVisibility(View.VISIBLE);
        }
        else {
            mReadCardBtn.setVisibility(View.GONE);
        }

        // A plugged-in but undetected device with volume below maximum gets the volume prompt
        // instead of instructions, unless a GarneTec Bluetooth reader is selected.
        if (mCardReaderPresenter.getDetectedDevice() == null
                && !CoreState.isGarneTecBluetoothReaderSelected()
                && mCardReaderPresenter.isDevicePluggedIn()
                && !mCardReaderPresenter.isMaxVolume()) {
            showLowAudioVolumeUi();
        }
        else {
            mReaderInstruction.setText(getInstructionText());
            updateReaderStatusImages();
            showBatteryLevel();
            // The alternative-payment buttons stay disabled while an EMV transaction is running.
            toggleButtons(!mCardReaderPresenter.isEmvTransactionRunning());
            mIncreaseVolumeView.setVisibility(View.GONE);
        }
    }
}
