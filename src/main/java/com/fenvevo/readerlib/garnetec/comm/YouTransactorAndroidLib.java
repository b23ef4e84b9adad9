/*
 * Bridges a Pure Data audio engine to the reader's byte protocol. A process-wide singleton binds
 * PdService in init, and once YouTransactorServiceConnection has filled mPdService, sendData
 * encodes bytes as digit text and hands it to the patch through PdBase. Text coming back from Pd
 * arrives through the PdReceiver callbacks print and receiveSymbol, which classify it and notify
 * each subscribed observer of readiness, sent messages, decoded bytes or errors. Received data,
 * drop and empty errors, and sendData all require the AudioManager to report a wired headset.
 * cleanup undoes init and drops all observers.
 */
package com.fenvevo.readerlib.garnetec.comm;

import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.media.AudioManager;
import android.util.Log;

import com.fenvevo.readerlib.garnetec.comm.exceptions.YTDroppedMessageException;
import com.fenvevo.readerlib.garnetec.comm.exceptions.YTEmptyMessageException;
import com.fenvevo.readerlib.garnetec.comm.exceptions.YTNotInitializedException;

import java.util.ArrayList;
import java.util.List;

import org.puredata.android.service.PdService;
import org.puredata.android.service.a_2;
import org.puredata.core.PdBase;
import org.puredata.core.PdReceiver;

public class YouTransactorAndroidLib implements PdReceiver {
    private static final String TAG = "YouTransactorAndroidLib";

    /**
     * Created lazily by getInstance(), and the service connection reads the same instance, so
     * init, the Pd callbacks and the connection all share one object.
     */
    private static YouTransactorAndroidLib sInstance = null;

    private ServiceConnection mServiceConnection = null;
    /**
     * These fields are package-visible so YouTransactorServiceConnection can read the context and
     * fill mPdService. mPdService stays null from init until the service connects, and again after
     * cleanup.
     */
    Context mContext = null;
    PdService mPdService = null;
    AudioManager mAudioManager = null;


    List<ContentObserver> mContentObservers = new ArrayList<ContentObserver>();
    List<YouTransactorAndroidLibObserver> mYouTransactorAndroidLibObservers = new ArrayList<YouTransactorAndroidLibObserver>();

    //// singleton pattern
    public static YouTransactorAndroidLib getInstance(Context context, YouTransactorAndroidLibObserver observer) {
        // init runs before subscribe because init on an already initialized instance calls
        // cleanup, which clears all observers; subscribing first would lose this observer.
        getInstance().init(context);
        sInstance.subscribe(observer);
        return sInstance;
    }

    /**
     * Calling this again re-initializes: the previous binding is released and all observers are
     * dropped.
     */
    public static YouTransactorAndroidLib getInstance(Context context) {
        getInstance().init(context);
        return sInstance;
    }

    /**
     * Does not initialize, so init must still be called before audio can work.
     */
    public static YouTransactorAndroidLib getInstance(YouTransactorAndroidLibObserver observer) {
        getInstance().subscribe(observer);
        return sInstance;
    }

    public static YouTransactorAndroidLib getInstance(ArrayList<YouTransactorAndroidLibObserver> observers) {
        getInstance().subscribe(observers);
        return sInstance;
    }

    public static YouTransactorAndroidLib getInstance() {

        if (sInstance == null) {
            sInstance = new YouTransactorAndroidLib();
        }

        return sInstance;
    }

    //// public methods

    public void cleanup() {
        // A null PdService is normal here, either before the service connects or after a previous
        // cleanup, so the exception is only logged and cleanup continues.
        try {
            stopAudio();
        } catch (YTNotInitializedException e) {
            Log.d(TAG, "YouTransactorLib::cleanup Tried to stopAudio before cleanup but PdService was null");
        }

        // Observers are cleared on every cleanup, including the one init performs before
        // re-initializing.
        unsubscribeAll();

        if (mContext != null) {
            if (mServiceConnection != null)
                mContext.unbindService(mServiceConnection);

            for(ContentObserver cp : mContentObservers) {
                mContext.getContentResolver().unregisterContentObserver(cp);
            }

            mContext = null;
        }
        else {
            Log.d(TAG, "YouTransactorLib::cleanup Tried to unbind PdService, but context was null");
        }

        PdBase.release();

        // mPdService is nulled here; the service connection checks it after calling cleanup to
        // detect that setup failed.
        mPdService = null;
        mAudioManager = null;
    }


    public void init(Context aContext) {

        if (aContext == null) {
            Log.e(TAG, "YouTransactorLib::init Context used to init YouTransactorLib should not be null");
            throw new IllegalArgumentException("Context used to init YouTransactorLib should not be null");
        }

        // release any previous initialisation
        if (mContext != null) {
            // A second init first tears down the previous binding, the Pd state and the observer
            // list.
            cleanup();
        }

        // init fields
        mContext = aContext;
        mAudioManager = ((AudioManager) aContext.getSystemService(Context.AUDIO_SERVICE));
        mServiceConnection = new YouTransactorServiceConnection();

        // init PD stuff
        a_2.a(mContext);
        Intent intent = new Intent(mContext, PdService.class);
        // Binding is asynchronous: mPdService is set later in
        // YouTransactorServiceConnection.onServiceConnected, so until then sendData returns -400
        // and startAudio throws.
        mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);

        // Sets the music stream to its maximum, with the system volume UI shown.
        setVolume(100);
    }

    @Override
    public void print(String msg) {
        // Branch order matters. The lib's own 'set_message|sent|msg' echo is swallowed first, then
        // 'ready', 'drop message' and 'empty message' are matched as substrings. Only a message
        // made entirely of digits 0 to 7 is reported as sent, and no headset check applies to it
        // or to 'ready'.
        if (msg.contains("set_message|sent|msg")) {
            // do nothing :
            // 'set_message|sent|msg' idenfity 'sent' events from lib (pd) but not 'sent' events in patch reflexion (pdObject)
        }
        else if (msg.contains("ready")) {
            for(YouTransactorAndroidLibObserver observer : mYouTransactorAndroidLibObservers) {
                observer.onLibReady();
            }
        }
        else if (msg.contains("drop message")) {
            // Drop and empty errors are reported only while a wired headset is connected.
            if (mAudioManager.isWiredHeadsetOn()) {
                for (YouTransactorAndroidLibObserver observer : mYouTransactorAndroidLibObservers) {
                    observer.onError(new YTDroppedMessageException());
                }
            }
        }
        else if (msg.contains("empty message")) {
            if (mAudioManager.isWiredHeadsetOn()) {
                for (YouTransactorAndroidLibObserver observer : mYouTransactorAndroidLibObservers) {
                    observer.onError(new YTEmptyMessageException());
                }
            }
        }
        else if (msg.matches("[0-7]+")) {
                    for (YouTransactorAndroidLibObserver observer : mYouTransactorAndroidLibObservers) {
                        observer.onMessageSent(msg);
                    }
        }
    }

    @Override
    public void receiveBang(String s) {
    }

    @Override
    public void receiveFloat(String s, float v) {
    }

    @Override
    public void receiveList(String s, Object... objects) {
    }

    @Override
    public void receiveMessage(String s, String s2, Object... objects) {
    }

    @Override
    public void receiveSymbol(String source, final String msg) {
        // Everything is ignored without a wired headset, and symbols containing 'msg' are dropped
        // as echoes. A symbol of only digits 0 to 7 is decoded at four digits per byte; for
        // example, "0123" gives 0 | 1<<2 | 2<<4 | 3<<6 = 228, stored as byte -28.
        if (mAudioManager.isWiredHeadsetOn()) {
            if (!msg.contains("msg")) {
                if (msg.matches("[0-7]+")) {
                    try {
                        // notify observers
                        byte[] data = YouTransactorUtil.decodeQuads(msg);
                        for (YouTransactorAndroidLibObserver observer : mYouTransactorAndroidLibObservers) {
                            observer.onReceive(data);
                        }
                    } catch (IllegalArgumentException e) {
                        // A length not divisible by four makes decodeQuads throw. The exception
                        // goes to each observer's onError instead of propagating back into Pd.
                        e.printStackTrace();
                        for (YouTransactorAndroidLibObserver observer : mYouTransactorAndroidLibObservers) {
                            observer.onError(e);
                        }
                    }
                } else {
                    Log.e(TAG, "YouTransactor::receiveSymbol : symbol received not matching [0-7]+ " + msg);
                }
            } else {
                // 'set_message|sent|msg' : drop event cause the we identify 'sent' events from lib (pd) and not 'sent' events in patch reflexion
            }
        }
    }

    /**
     * Requires a connected PdService: if stopAudio throws, startAudio never runs.
     */
    public void resetAudio() throws YTNotInitializedException {
        stopAudio();
        startAudio();
    }

    /**
     * Returns -400 before the service connects or after cleanup, -500 without a wired headset, and
     * otherwise the result of PdBase.sendMessage. encode turns each byte into three digits; for
     * example, 42 becomes "250", from 42&7=2, (42>>3)&7=5 and (42>>6)&3=0.
     */
    public int sendData(byte[] data) {
        if ((mPdService == null) || (mAudioManager == null)) {
            return -400;
        }
        else if (mAudioManager.isWiredHeadsetOn()) {
            return PdBase.sendMessage("message-to-encode", YouTransactorUtil.encode(data));
        } else {
            // this is neither an exception nor a pd error: we return an non existing code and the user can detect if something went wrong.
            return -500;
        }
    }

    public void setVolume(int percentage) {
        setVolume(percentage, AudioManager.STREAM_MUSIC); // default behaviour : STREAM
    }

    public void startAudio() throws YTNotInitializedException {
        if (mPdService == null) {
            Log.e(TAG, "YouTransactorLib::startAudio PdService is null, you should call init() first");
            throw new YTNotInitializedException();
        }

        mPdService.b();
    }

    public void stopAudio() throws YTNotInitializedException {
        if (mPdService == null) {
            Log.e(TAG, "YouTransactorLib::stopAudio PdService is null, you should call init() first");
            throw new YTNotInitializedException();
        }

        mPdService.c();
    }

    public void subscribe(YouTransactorAndroidLibObserver observer) {
        // Null is ignored. The same observer can be added twice and is then notified twice, while
        // unsubscribe removes one occurrence per call.
        if (observer != null) {
            mYouTransactorAndroidLibObservers.add(observer);
        }
    }

    public void unsubscribe(YouTransactorAndroidLibObserver observer) {
        if (observer != null && mYouTransactorAndroidLibObservers.contains(observer)) {
            mYouTransactorAndroidLibObservers.remove(observer);
        }
    }

    public void unsubscribeAll() {
        mYouTransactorAndroidLibObservers.clear();
    }

    //// private methods

    private void setVolume(int percentage, int volumeType) {
        int max = mAudioManager.getStreamMaxVolume(volumeType);
        // Scales the stream maximum with integer arithmetic. For a maximum of 15, 100 percent
        // gives 15, 50 percent gives 7, and 150 percent gives 22, which is capped to 15 below.
        int volumeTarget = max * percentage / 100;

        if (volumeTarget > max) {
            volumeTarget = max;
        }

        mAudioManager.setStreamVolume(volumeType, volumeTarget, AudioManager.FLAG_SHOW_UI);
    }

    public void subscribe(List<YouTransactorAndroidLibObserver> observers) {
        if (observers != null) {
            mYouTransactorAndroidLibObservers.addAll(observers);
        }
    }

    public void unsubscribe(List<YouTransactorAndroidLibObserver> observers) {
        if (observers != null) {
            for (YouTransactorAndroidLibObserver observer : observers) {
                unsubscribe(observer);
            }
        }
    }

    public String getVersion() {
        return "1.3.3";
    }
}
