/*
 * Records one command exchange at a time and turns it into a ReaderQualityIndicator published on
 * an EventBus. startRecordingEvent must run first, since it creates the shared builder; callers
 * then update counters through getCurrentEventBuilder, and finishRecordingEvents adds response
 * data and elapsed time before building. sendEvent hands the result to the main thread for
 * posting.
 */
package com.fenvevo.readerlib.garnetec;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;

import com.fenvevo.readerlib.garnetec.model.BaseMessage;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.Date;

import org.greenrobot.eventbus.EventBus;

public class ReaderQualityIndicatorCollector {

  /**
   * Replaced on each startRecordingEvent and null until the first one.
   */
  private ReaderQualityIndicator.Builder mCurrentEventBuilder;
  private EventBus mBus;
  private boolean mIsProtectedMessage;

  public ReaderQualityIndicatorCollector(EventBus bus) {
    mBus = bus;
  }

  /**
   * A null response still yields an indicator, with response length and PED random left unset.
   */
  public ReaderQualityIndicator finishRecordingEvents(@Nullable byte[] response) {
    if (response != null) {
      mCurrentEventBuilder.setRspLength(Utils.removeFrame(response).length);

      if (mIsProtectedMessage) {
        // For protected messages the byte at index 4 of the response is taken unsigned and stored
        // as hex.
        mCurrentEventBuilder.setRandomPEDValue(HexUtils.intToHexString(Utils.unsignedByte(response[4])));
      }
    }
    return mCurrentEventBuilder.setDuration().create();
  }

  public ReaderQualityIndicator.Builder getCurrentEventBuilder() {
    return mCurrentEventBuilder;
  }

  public void sendEvent(final ReaderQualityIndicator indicator, @Nullable final byte[] response) {

    // Posting happens later on the main looper.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        if (mBus != null) {
          ReaderQualityIndicatorEvent event = new ReaderQualityIndicatorEvent(indicator, response);
          event.toString();
          mBus.post(event);
        }
      }
    });
  }

  public void startRecordingEvent(BaseMessage command) {
    new StringBuilder("startRecordingEvent(): ").append(command);
    mCurrentEventBuilder = new ReaderQualityIndicator.Builder()
        .setCmdLength(command.getLengthWithoutFrame())
        .setSeqNo(HexUtils.intToHexString(command.getSequenceNumber()))
        .setTimeStamp(new Date());
    mIsProtectedMessage = command.isProtectedMessage();
    // Protected commands record the server random instead of command and module ids, which stay
    // null.
    if (mIsProtectedMessage) {
      mCurrentEventBuilder.setRandomServerValue(HexUtils.intToHexString(command.getRandomServerNumber()));
    } else {
      mCurrentEventBuilder
          .setCommandId(HexUtils.intToHexString(command.getCommandId()))
          .setModuleId(HexUtils.intToHexString(command.getModuleId()));
    }
  }
}
