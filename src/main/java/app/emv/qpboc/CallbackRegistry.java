/*
 * Holds one process-wide listener and forwards numbered events to it, each on a newly started
 * thread. Callers pass a type from 0 to 11 plus optional data and extra objects. notifyResult
 * checks the listener and the range, then a switch casts data and extra to the types the chosen
 * listener method takes. Types 0, 1 and 8 end the transaction through DataUtil before the listener
 * is called.
 */
package app.emv.qpboc;

import android.content.Intent;
import android.os.RemoteException;

import app.emv.DataUtil;
import callbacks.ListenerCallback;
import app.log.Logger;

import java.util.List;

public class CallbackRegistry {
    private ListenerCallback listener = null;
    private static CallbackRegistry instance;

    /**
     * Creates the shared instance on the first call and returns that same one afterwards.
     */
    public static CallbackRegistry getInstance(){
        if (instance == null){
            instance = new CallbackRegistry();
        }
        return instance;
    }

    public void setListener(ListenerCallback listener){
        this.listener = listener;
    }

    public void notifyType(final int type){
        notifyResult(type, null, null);
    }

    public void notifyTypeWithData(final int type, final Object data){
        notifyResult(type, data, null);
    }

    /**
     * Logs and returns without starting a thread when no listener is set or the type is outside
     * 0..11. For example, type 12 is dropped.
     */
    public void notifyResult(final int type, final Object data, final Object extra){
        Logger.logInfo(CallbackRegistry.class, "notifyResult:type = " + type);
        if(listener == null){
            Logger.logException(CallbackRegistry.class, new Exception("notifyResult 回调监听为空，报错"));
            return;
        }
        if(type > 11 || type < 0){
            Logger.logException(CallbackRegistry.class, new Exception("notifyResult type错误，报错"));
            return;
        }
        // The listener field is read when the thread runs, not when notifyResult is called, so a
        // setListener in between changes who receives the event. Separate calls have no fixed
        // order relative to each other.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // data and extra must match the casts for the type. Type 1 needs an Integer
                    // code and an Intent, type 6 a Boolean and an Integer, and type 3 a List.
                    switch(type){
                        case 0: //onPause
                            DataUtil.endTransaction();
                            listener.onPause((Intent) data);
                            break;
                        case 1: //onResultCode
                            DataUtil.endTransaction();
                            listener.onResultCode((int) data, (Intent)extra);
                            break;
                        case 2: //onFinish
                            listener.onFinish();
                            break;
                        case 3://onList
                            listener.onList((List) data);
                            break;
                        case 4://onPair
                            listener.onPair((String)data, (String)extra);
                            break;
                        case 5://onStop
                            listener.onStop((Intent)data);
                            break;
                        case 6://onToggle
                            listener.onToggle((boolean)data, (int)extra);
                            break;
                        case 7://onStart
                            listener.onStart((Intent)data);
                            break;
                        case 8://onActivityResult
                            DataUtil.endTransaction();
                            listener.onActivityResult((int)data, (Intent)extra);
                            break;
                        case 9://onBack
                            listener.onBack();
                            break;
                        case 10://onResume
                            listener.onResume((Intent)data);
                            break;
                        case 11://onIntent
                            listener.onIntent((Intent)data);
                            break;
                    }
                }catch (RemoteException ex){
                    // Only RemoteException from the listener is caught and printed here. The
                    // caller has already returned by then.
                    ex.printStackTrace();
                }
            }
        });
        thread.start();
    }
}
