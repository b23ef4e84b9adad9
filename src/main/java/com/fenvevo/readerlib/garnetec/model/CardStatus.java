package com.fenvevo.readerlib.garnetec.model;

import com.fenvevo.readerlib.garnetec.util.Utils;

public class CardStatus {

    /**
     * Index of the card status byte in the response. Its bits contain:
     * <ul>
     * <li>0x01: chip card available</li>
     * <li>0x04: track 3 data available</li>
     * <li>0x08: track 2 data available</li>
     * <li>0x10: track 1 data available</li>
     * <li>0x40: is CHIP source</li>
     * <li>0x80: is MS source</li>
     * </ul>
     */
    public static final int CARD_STATUS_BYTE_ONE_POSITION = 8;

    /**
     * Index of the second command status byte in the response. 0x0000 means success.
     */
    public static final int COMMAND_STATUS_BYTE_TWO_POSITION = 7;
    /**
     * Index of the first command status byte in the response. 0x0000 means success.
     */
    public static final int COMMAND_STATUS_BYTE_ONE_POSITION = 6;
    /**
     * A chip card is available in the card reader device
     */
    private boolean mChipCardAvailable;
    /**
     * Track1 data are available
     */
    private boolean mTrack1Available;
    /**
     * Track2 data are available
     */
    private boolean mTrack2Available;
    /**
     * Track3 data are available
     */
    private boolean mTrack3Available;
    /**
     * Data were/are/will be chip card source
     */
    private boolean mChipSource;
    /**
     * Data could be magnetic stripe source
     */
    private boolean mMagneticStripeSource;
    /**
     * Card is muted
     */
    private boolean mCardMute;
    /**
     * Whether the response status was okay, or an error happened
     */
    private boolean mResponseStatusOk;
    /**
     * Check mask for chip card available bit
     */
    private int mCardAvailableMask = 0x01;
    private int mTrack3AvailableMask = 0x04;
    private int mTrack2AvailableMask = 0x08;
    private int mTrack1AvailableMask = 0x10;
    private int mChipSourceMask = 0x40;
    private int mMagneticStripeSourceMask = 0x80;

    public CardStatus(byte[] bytes) {
        if (bytes[COMMAND_STATUS_BYTE_ONE_POSITION] == 0 && bytes[COMMAND_STATUS_BYTE_TWO_POSITION] == 0) {
            mResponseStatusOk = true;
        } else {
            mResponseStatusOk = false;
        }
        if (Utils.unsignedByte(bytes[COMMAND_STATUS_BYTE_ONE_POSITION]) == 0xFF && Utils.unsignedByte(bytes[COMMAND_STATUS_BYTE_TWO_POSITION]) == 0xD5) {
            mCardMute = true;
        } else {
            mCardMute = false;
        }

        mChipCardAvailable = (bytes[CARD_STATUS_BYTE_ONE_POSITION] & mCardAvailableMask) == mCardAvailableMask;
        mTrack1Available = (bytes[CARD_STATUS_BYTE_ONE_POSITION] & mTrack1AvailableMask) == mTrack1AvailableMask;
        mTrack2Available = (bytes[CARD_STATUS_BYTE_ONE_POSITION] & mTrack2AvailableMask) == mTrack2AvailableMask;
        mTrack3Available = (bytes[CARD_STATUS_BYTE_ONE_POSITION] & mTrack3AvailableMask) == mTrack3AvailableMask;
        mChipSource = (bytes[CARD_STATUS_BYTE_ONE_POSITION] & mChipSourceMask) == mChipSourceMask;
        mMagneticStripeSource = (bytes[CARD_STATUS_BYTE_ONE_POSITION] & mMagneticStripeSourceMask) == mMagneticStripeSourceMask;
    }

    public boolean isCardMute() {
        return mCardMute;
    }

    public boolean isChipCardAvailable() {
        return mChipCardAvailable;
    }

    public boolean isChipSource() {
        return mChipSource;
    }

    public boolean isMagneticStripeSource() {
        return mMagneticStripeSource;
    }

    public boolean isResponseStatusOk() {
        return mResponseStatusOk;
    }

    public void setCardMute(boolean mCardMute) {
        this.mCardMute = mCardMute;
    }

    public void setResponseStatusOk(boolean mResponseStatusOk) {
        this.mResponseStatusOk = mResponseStatusOk;
    }

    @Override
    public String toString() {
        return "CardStatus{" +
                "mResponseStatusOk=" + mResponseStatusOk +
                ", mChipCardAvailable=" + mChipCardAvailable +
                ", mMagneticStripeSource=" + mMagneticStripeSource +
                ", mChipSource=" + mChipSource +
                ", mTrack1Available=" + mTrack1Available +
                ", mTrack2Available=" + mTrack2Available +
                ", mTrack3Available=" + mTrack3Available +
                ", mCardMute=" + mCardMute +
                ", mCardAvailableMask=" + mCardAvailableMask +
                ", mTrack3AvailableMask=" + mTrack3AvailableMask +
                ", mTrack2AvailableMask=" + mTrack2AvailableMask +
                ", mTrack1AvailableMask=" + mTrack1AvailableMask +
                ", mChipSourceMask=" + mChipSourceMask +
                ", mMagneticStripeSourceMask=" + mMagneticStripeSourceMask +
                '}';
    }
}
