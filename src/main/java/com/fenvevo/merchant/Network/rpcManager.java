package com.fenvevo.merchant.Network;

import android.os.Handler;
import android.os.Looper;

import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Network.rpcActions.rpcAction;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.helpers.RpcEventProgressHelper;
import com.fenvevo.merchant.jsonRpcUtilities.JsonRpcHttpClient;

import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Posts rpc actions to the backend one after the other on a worker thread and hands each answer,
 * as the action's rpc event, to its listeners on the main thread.
 */
public class rpcManager {

    private static rpcManager sInstance;

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "rpcManager");
            thread.setDaemon(true);
            return thread;
        }
    });
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final Set<Object> mResponseListeners = Collections.synchronizedSet(new HashSet<>());
    private rpcProtocol mProtocol;

    public static synchronized rpcManager Instance() {
        if (sInstance == null) {
            sInstance = new rpcManager();
        }
        return sInstance;
    }

    public void postAction(rpcAction action) {
        postAction(action, false, null, null);
    }

    public void postAction(rpcAction action, RpcEventProgressHelper.RpcEventHandler handler) {
        postAction(action, false, null, handler);
    }

    /**
     * @param postOnBus          also post the answer on the SDK's event bus
     * @param progressIndicator  a dialog dismissed (or a handler called) when the answer is there
     * @param handler            gets the answer
     */
    public void postAction(final rpcAction action, final boolean postOnBus, final Object progressIndicator,
                           final RpcEventProgressHelper.RpcEventHandler handler) {
        final Object listener = new Object();
        mResponseListeners.add(listener);
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject response = getProtocol().callObject(action);
                final rpcEvent event = action.createEvent(response);
                mMainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!mResponseListeners.remove(listener)) {
                            return;
                        }
                        RpcEventProgressHelper.finish(progressIndicator, event);
                        if (handler != null) {
                            handler.onEvent(event);
                        }
                        if (postOnBus) {
                            CoreState.getBus().post(event);
                        }
                    }
                });
            }
        });
    }

    /** Answers to the actions posted so far are dropped. */
    public void clearResponseListeners() {
        mResponseListeners.clear();
    }

    private synchronized rpcProtocol getProtocol() {
        if (mProtocol == null) {
            mProtocol = CoreState.Instance().get(JsonRpcHttpClient.class);
        }
        return mProtocol;
    }
}
