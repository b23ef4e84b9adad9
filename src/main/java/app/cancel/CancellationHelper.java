/*
 * Lets one caller cancel an operation once and then notifies a registered listener and, on API 16
 * or later, the stored Android CancellationSignal. A listener that is set after cancellation is
 * invoked right away.
 */
package app.cancel;

import android.os.Build;
import android.os.CancellationSignal;

public final class CancellationHelper {

    private boolean cancelled;
    private boolean inProgress;
    private Object signal;
    private OnCancelListener listener;

    public interface OnCancelListener{
        void onCancel();
    }

    private void waitWhileInProgress(){
        while(inProgress){
            try{
                wait();

            }catch(InterruptedException ex){

            }
        }
    }
    /**
     * Only the first call acts. The callbacks run outside the lock while inProgress stays true, so
     * setOnCancelListener waits until they have finished.
     */
    public void cancel(){
        OnCancelListener listener;
        Object signal;
        synchronized(this){
            if(cancelled){
                return;
            }

            cancelled = true;
            inProgress = true;
            listener = this.listener;
            signal = this.signal;

        }
        try{
            if(listener != null){
                listener.onCancel();
            }
            if(signal != null && Build.VERSION.SDK_INT >= 16){
                ((CancellationSignal)signal).cancel();
            }
        }finally {
            synchronized(this){
                inProgress = false;
                notifyAll();
            }
        }
    }


    public boolean isCancelled(){
        synchronized(this){
            return cancelled;
        }
    }
    /**
     * Waits for a running cancel and ignores the same listener set again. If cancellation already
     * happened, it calls the new listener immediately, outside the lock.
     */
    public void setOnCancelListener(OnCancelListener listener){
        synchronized(this){
            waitWhileInProgress();
            if(this.listener == listener){
                return;
            }
            this.listener = listener;
            if(!cancelled || listener == null){
                return;
            }

        }
        listener.onCancel();
    }
}
