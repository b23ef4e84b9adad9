/*
 * Completes initialization once Android binds PdService. It stores the service on the
 * YouTransactorAndroidLib singleton, registers that singleton as the Pd receiver for
 * "message-received", loads the patch from a raw resource and then starts audio. A failure while
 * loading or starting calls cleanup and returns, leaving mPdService null.
 */
package com.fenvevo.readerlib.garnetec.comm;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.IBinder;
import android.util.Log;

import com.fenvevo.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import org.puredata.android.service.PdService;
import org.puredata.core.PdBase;
import org.puredata.core.utils.IoUtils;

class YouTransactorServiceConnection implements ServiceConnection {

    /**
     * Taken at construction. init creates this connection after setting mContext, which
     * onServiceConnected reads.
     */
    YouTransactorAndroidLib mYouTransactorAndroidLib = YouTransactorAndroidLib.getInstance();

    @Override
    public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        Log.i("PdServiceConnection", "onServiceConnected");

        mYouTransactorAndroidLib.mPdService = ((PdService.d_2) iBinder).a();
        Resources res = mYouTransactorAndroidLib.mContext.getResources();
        File patchFile = null;

        try {
            PdBase.setReceiver(mYouTransactorAndroidLib);
            PdBase.subscribe("message-received");

            InputStream in = res.openRawResource(R.raw.a);
            // openPatch takes a file, so the resource is copied into the cache directory; the
            // finally block deletes the copy whether loading succeeded or not.
            patchFile = IoUtils.extractResource(in, "a.pd", mYouTransactorAndroidLib.mContext.getCacheDir());
            PdBase.openPatch(patchFile);
        } catch (IOException e) {
            e.printStackTrace();
            mYouTransactorAndroidLib.cleanup();
        } finally {
            if (patchFile != null && patchFile.exists()) {
                patchFile.delete();
            }
        }

        // cleanup() after a failed patch load also clears mPdService
        if (mYouTransactorAndroidLib.mPdService == null) {
            Log.e("PdServiceConnection", "PdService is null : unable to initialize PdService. Aborting YouTransactor Lib Initialisation (PD is not usable)");
            return;
        }

        try {
            mYouTransactorAndroidLib.mPdService.a(44100, -1, -1, -1);
            // An exception from either call, including YTNotInitializedException, tears the
            // library down through cleanup.
            mYouTransactorAndroidLib.startAudio();
        } catch (Exception e) {
            e.printStackTrace();
            mYouTransactorAndroidLib.cleanup();

            return;
        }


    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
    }

}
