/*
 * Runs speed negotiation for a GarneTec GMX reader on an audio cable, using a configuration picked
 * by phone model and Android version. fetchConfigurations downloads configuration data,
 * getConfigurationForDevice selects one, and startNegotiation creates the negotiation, registers
 * on the bus and starts cable detection. The ready event starts negotiation; later response and
 * error events are forwarded to it. Reaching IDLE counts as success, which tracks and saves the
 * dividers; abort, error or an exception posts a failed ResultEvent. startNegotiation must run
 * before reader events arrive, as the handlers dereference mSpeedNegotation.
 */
package com.fenvevo.merchant.controllers;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.ManchesterPreferences;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations.Configuration;
import com.fenvevo.merchant.Models.SpeedNegotiationConfigurations.Filter;
import com.fenvevo.merchant.Models.UserModel;
import com.fenvevo.merchant.Network.NetworkUtils;
import com.fenvevo.merchant.Network.NetworkUtils.DownloadTask;
import com.fenvevo.merchant.cardreader.ReaderLibManager;
import com.fenvevo.merchant.cardreader.events.CardReaderErrorEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderHotPluggedEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderReadyEvent;
import com.fenvevo.merchant.cardreader.events.CardReaderResponseEvent;
import com.fenvevo.merchant.tracking.EventTracker;
import com.fenvevo.readerlib.Devices.GarneTecReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.model.ReaderType;
import com.fenvevo.readerlib.garnetec.ReaderQualityIndicatorEvent;
import com.fenvevo.readerlib.garnetec.manchester.negotiation.SpeedNegotiation;
import com.fenvevo.readerlib.garnetec.manchester.negotiation.model.NegotiationParameters;
import com.fenvevo.readerlib.garnetec.manchester.negotiation.model.SpeedNegotiationInfo;

import java.util.List;

import javax.inject.Inject;

import org.greenrobot.eventbus.ThreadMode;
import org.greenrobot.eventbus.Subscribe;

public class SpeedNegotiationController {

    private final Context mContext;
    @Inject
    protected UserModel mUserModel;

    @Inject
    protected EventTracker mTracker;

    @Inject
    protected ReaderLibManager mReaderLibManager;

    // speed negotiation specific
    private Configuration mConfiguration;
    /**
     * Created anew by each startNegotiation; null before the first, which abort checks for.
     */
    private SpeedNegotiation mSpeedNegotation;
    private DownloadTask mDownloadConfigurationTask;
    /**
     * Start of the current negotiation; saveResults reports the elapsed milliseconds from it.
     */
    private long mStartedAtMs;

    @Inject
    public SpeedNegotiationController(Context context) {
        CoreState.Instance().inject(this);
        mContext = context;
    }

    private void doNegotiation(@NonNull GarneTecReaderDevice device) {
        // Cable mode with Manchester on, OpenSL off and voice recognition taken from the
        // configuration.
        final ReaderParameters parameters = new ReaderParameters.Builder()
                .setConnectionMode(ConnectionMode.CABLE)
                .setUseManchester(true)
                .setUseVoiceRecognitionMode(mConfiguration.getUseVoiceRec())
                .setUseOpenSL(false)
                .create();

        // Start and target tx/rx dividers come straight from the selected configuration.
        NegotiationParameters speedNegotiationParameters = new NegotiationParameters(
                mConfiguration.getTxStart(), mConfiguration.getRxStart(),
                mConfiguration.getTxTarget(), mConfiguration.getRxTarget()
        );

        mStartedAtMs = System.currentTimeMillis();

        try {
            // Callback outcomes map as follows: aborted or error goes to onFailure, a change to
            // IDLE goes to onSuccess, and per-message quality events are ignored. A
            // RuntimeException thrown during the call also counts as failure.
            mSpeedNegotation.newNegotiatedGarneTecReaderDevice(device, parameters,
                    speedNegotiationParameters,
                    new SpeedNegotiation.Callback() {

                        @Override
                        public void onAborted(GarneTecReaderDevice readerDevice,
                                              SpeedNegotiationInfo info) {
                            onFailure();
                        }

                        @Override
                        public void onError(GarneTecReaderDevice readerDevice,
                                            SpeedNegotiationInfo info,
                                            SpeedNegotiation.Error error) {
                            Log.d("onError() " + error);
                            onFailure();
                        }

                        @Override
                        public void onProcessedMessage(GarneTecReaderDevice readerDevice,
                                                       SpeedNegotiationInfo info,
                                                       ReaderQualityIndicatorEvent event) {
                        }

                        @Override
                        public void onStateChange(GarneTecReaderDevice readerDevice,
                                                  SpeedNegotiationInfo info,
                                                  SpeedNegotiation.State state) {
                            Log.d("onStateChange() " + state);
                            if (state == SpeedNegotiation.State.IDLE) {
                                onSuccess(info);
                            }
                        }
                    });
        } catch (RuntimeException rtex) {
            Log.e("Error during speed negotiation", rtex);
            onFailure();
        }
    }

    /**
     * Looks up filters for Build.MODEL; the first filter whose le and ge bounds both accept the
     * SDK level names the configuration, so filter order matters. An unknown model, or one with no
     * matching filter, falls back to the "default" entry.
     */
    public static Configuration getConfigurationForDevice(@NonNull SpeedNegotiationConfigurations configurations) {
        List<Filter> filters = configurations.getDevices().get(Build.MODEL);
        if (filters == null) {
            return configurations.getConfigurations().get("default");
        }

        for (Filter filter : filters) {
            if (filter.matchesLe(Build.VERSION.SDK_INT)
                    && filter.matchesGe(Build.VERSION.SDK_INT)) {
                return configurations.getConfigurations().get(filter.getConfig());
            }
        }

        return configurations.getConfigurations().get("default");
    }

    /**
     * Estimates the negotiation duration in minutes from the rx and tx divider
     * ranges, at least 2 minutes
     */
    public static int getDurationForConfigMinutes(@NonNull Configuration configuration) {
        // Example: rx 20→10 and tx 20→10 give 10 * 0.3 + 10 * 0.3 = 6.0, so 6 minutes; ranges of 2
        // give 1.2, truncated to 1 and raised to 2. A target above its start gives a negative
        // term.
        int rx = configuration.getRxStart() - configuration.getRxTarget();
        int tx = configuration.getTxStart() - configuration.getTxTarget();
        double avg = rx * 0.3 + tx * 0.3;
        return Math.max(2, (int) avg);
    }

    /**
     * Tracks merchant code, dividers, voice-recognition flag and elapsed time, then stores the
     * same dividers and flag as ManchesterPreferences, whose rx divider GarneTecSetupController
     * later sends as a comm parameter.
     */
    private void saveResults(SpeedNegotiationInfo speedNegotiationInfo) {
        mTracker.speedNegotiationEvent(mUserModel.getMerchantCode(),
                speedNegotiationInfo.getRxDivider(),
                speedNegotiationInfo.getTxDivider(),
                speedNegotiationInfo.getParameters().isUseVoiceRecognitionMode(),
                System.currentTimeMillis() - mStartedAtMs);

        ManchesterPreferences manchesterPreferences = new ManchesterPreferences(
                speedNegotiationInfo.getRxDivider(),
                speedNegotiationInfo.getTxDivider(),
                speedNegotiationInfo.getParameters().isUseVoiceRecognitionMode()
        );
        CoreState.Instance().getUserPreferences().setManchesterPreferences(manchesterPreferences);
    }

    /**
     * Only acts once a negotiation exists; it does not unregister or post a result itself.
     */
    public void abort() {
        if (mSpeedNegotation != null) {
            mSpeedNegotation.abort();
            mReaderLibManager.forgetDevice();
        }
    }

    /**
     * cancel(true) may interrupt a running download; clearing the field makes a second cancel a
     * no-op.
     */
    public void cancelDownload() {
        if (mDownloadConfigurationTask != null) {
            mDownloadConfigurationTask.cancel(true);
            mDownloadConfigurationTask = null;
        }
    }

    public void fetchConfigurations(String url, DownloadTask.Callback callback) {
        // Keeps at most one configuration download running.
        cancelDownload();
        mDownloadConfigurationTask = new NetworkUtils.DownloadTask(callback);
        mDownloadConfigurationTask.execute(url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderError(CardReaderErrorEvent event) {
        mSpeedNegotation.onError(event.getReaderResponses());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderHotPlugged(CardReaderHotPluggedEvent event) {
        // Any hot-plug event, plugged in or not, aborts the negotiation.
        Log.e("User removed device during speed negotiation: PluggedIn: " + event.getPluggedIn());
        abort();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderReady(CardReaderReadyEvent event) {
        // The cast assumes the ready device is a GarneTec reader, since startNegotiation detects
        // only GARNETEC_GMX.
        doNegotiation((GarneTecReaderDevice) event.getDevice());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCardReaderResponse(CardReaderResponseEvent event) {
        mSpeedNegotation.onResponse(event.getReaderResponses());
    }

    public void onFailure() {
        // Unregisters first so no further reader events reach the finished negotiation.
        unregister();
        CoreState.getBus().post(new ResultEvent(false));
    }

    public void onSuccess(SpeedNegotiationInfo speedNegotiationInfo) {
        Log.d("Speed negotiation finished!" + speedNegotiationInfo);
        // Results are saved before the success event is posted, so its subscribers can already
        // read the new preferences.
        unregister();
        saveResults(speedNegotiationInfo);
        CoreState.getBus().post(new ResultEvent(true));
    }

    public void register() {
        CoreState.getBus().register(this);
    }

    public void startNegotiation(Configuration configuration) {
        mSpeedNegotation = new SpeedNegotiation(mContext, CoreState.getBus());
        mConfiguration = configuration;
        register();
        mReaderLibManager.detectCardReader(ReaderType.GARNETEC_GMX, ConnectionMode.CABLE);
    }

    public void unregister() {
        CoreState.getBus().unregister(this);
    }

    /**
     * Carries only whether negotiation succeeded.
     */
    public static class ResultEvent {
        boolean mIsSuccessful;

        public ResultEvent(boolean isSuccessful) {
            this.mIsSuccessful = isSuccessful;
        }

        public boolean isSuccessful() {
            return mIsSuccessful;
        }
    }

}
