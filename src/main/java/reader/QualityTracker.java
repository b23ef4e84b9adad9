package reader;

import android.os.Handler;
import android.os.Looper;

import java.util.Date;
import java.util.Objects;

import protocol.Frames;
import protocol.model.ReaderResponse;
import ui.indicator.IndicatorListener;
import util.ByteUtil;

/**
 * Responsible for tracking the various stats that count up during the reader connection.
 */
public class QualityTracker {
    private IndicatorListener listener;
    private ReaderQualityIndicator.Builder builder;
    private boolean secureMode;

    /**
     * Create an instance of QualityTracker with an optional listener to call upon completion and notification
     * of the latest ReaderQualityIndicator object
     *
     * @param listener
     */
    public QualityTracker(IndicatorListener listener){
        this.listener = listener;
    }

    /**
     * Initialize the QualityTracker with Info from the readerResponse. This method needs to be called before
     * any other methods are called on the class.
     *
     * @param readerResponse
     */
    public void begin(ReaderResponse readerResponse) {
        Objects.toString(readerResponse);
        builder = new ReaderQualityIndicator.Builder()
            .setCmdLength(readerResponse.getCmdLength())
            .setSeqNo(ByteUtil.orEmpty(readerResponse.getSeqNo()))
            .setTimeStamp(new Date());

        this.secureMode = readerResponse.isSecure();
        if(this.secureMode) {
            builder.setRndSrv(ByteUtil.orEmpty(readerResponse.getRndSrv()));
        } else {
            builder.setCommandId(ByteUtil.orEmpty(readerResponse.getCommandId()))
                .setModuleId(ByteUtil.orEmpty(readerResponse.getModuleId()));
        }
    }



    public ReaderQualityIndicator.Builder getBuilder() {
        return builder;
    }


    /**
     * Generates a ReaderQualityIndicator by first marking the duration then calling build.
     *
     * @param responseBytes
     * @return
     */
    public ReaderQualityIndicator parseIndicator(byte[] responseBytes) {
        if(responseBytes!=null) {
            this.builder.setRspLength(Frames.extractPayload(responseBytes).length);
            if(secureMode) {
                this.builder.setRndPed(ByteUtil.orEmpty(Frames.statusMode(responseBytes[4])));
            }
        }
        return this.builder.markDuration().build();
    }


    /**
     * Notifies the external listener that has been passed in.
     *
     * @param readerQualityIndicator
     */
    public void notifyListener(final ReaderQualityIndicator readerQualityIndicator, final byte[] response) {
        // Let's make sure this executes on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    ReaderQualityIndicatorEvent readerQualityIndicatorEvent = new ReaderQualityIndicatorEvent(readerQualityIndicator, response);
                    listener.onIndicator(readerQualityIndicatorEvent);
                }
            }
        });


    }

}
