package com.fenvevo.readerlib.garnetec.model;

/**
 * A message the reader sends on its own (module 0x81), e.g. to ask for a screen.
 */
public class GarneTecUnsolicitedMessage {

    /**
     * The payload starts with the module id and the command id; the notification id follows.
     */
    private static final int NOTIFICATION_ID_OFFSET = 2;

    private final int mCommandId;
    private final int mNotificationId;

    public GarneTecUnsolicitedMessage(int commandId, int notificationId) {
        mCommandId = commandId;
        mNotificationId = notificationId;
    }

    public static int getNotificationIdFromPayload(byte[] payload) {
        if (payload == null || payload.length <= NOTIFICATION_ID_OFFSET) {
            throw new IllegalArgumentException("Payload holds no notification id");
        }
        return payload[NOTIFICATION_ID_OFFSET] & 0xFF;
    }

    public int getNotificationId() {
        return mNotificationId;
    }

    @Override
    public String toString() {
        return "GarneTecUnsolicitedMessage{" +
                "mCommandId=" + mCommandId +
                ", mNotificationId=" + mNotificationId +
                '}';
    }
}
