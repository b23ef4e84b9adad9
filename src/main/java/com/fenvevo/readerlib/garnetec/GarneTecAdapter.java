/*
 * Builds command payloads for the card reader and sends them through one TransportController.
 * Payloads are either assembled as hex text from a length field, an "FF" byte, a command code and
 * data, or taken from UnprotectedCommand entries whose Base64 data and timeouts are registered by
 * type through setUnprotectedCommands. That registration must happen before any typed command such
 * as cardStatus or waitForCard is used. Every path ends in sendData(byte[]), which frames the
 * payload with a sequence number that rises by one per send and passes it on with the response
 * callback and a timeout. The static builders need no instance.
 */
package com.fenvevo.readerlib.garnetec;

import android.content.Context;
import android.util.Base64;

import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderParameters;
import com.fenvevo.readerlib.garnetec.manchester.negotiation.ManchesterUtil;
import com.fenvevo.readerlib.garnetec.model.UnprotectedCommand;
import com.fenvevo.readerlib.garnetec.util.Utils;
import com.fenvevo.readerlib.utils.HexUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import timber.log.Timber;

public class GarneTecAdapter {

    /**
     * Size in bytes of a length field; used as the echo chunk size field size and counted in the
     * echo and load file length totals.
     */
    private static final int BLOCK_LENGTH_LENGTH = 2;
    private static final int BLOCK_NR_LENGTH = 1;
    private static final String COMMAND_GET_DEVICE_INFO = "0011000101C1C2C3C4C5C6C7C8C9CACBCCCDCECF";
    private static final String ECHO_COMMAND = "01FE";
    private static final int ECHO_TIMEOUT_MS = 10000;
    private static final int FILE_LOAD_TIMEOUT_MILLISECONDS = 30000;
    public static final int LEAVE_PROTECTED_MODE_TIMEOUT_MS = 5000;
    public static final String LOAD_FILE_COMMAND = "0209";
    public static final String PREPARE_FILE_LOAD_COMMAND = "0208";
    public static final int TIMEOUT_GET_DEVICE_INFO_MS = 30000;

    private TransportController mTransportController;
    /**
     * Registered unprotected commands keyed by type; empty until setUnprotectedCommands fills it.
     */
    private Map<UnprotectedCommand.Type, UnprotectedCommand> mUnprotectedCommands;
    /**
     * Sequence counter for framing; each send uses the current value and then increments it.
     */
    private int mSequenceNumber;

    public GarneTecAdapter(Context context,
                          ReaderParameters parameters,
                          TransportController.TransportControllerListener readerSdkListener) {
        mUnprotectedCommands = new HashMap<>();
        mSequenceNumber = 1;
        // prepare runs before getInstance, and the adapter keeps the instance returned here for
        // every later send, disconnect and stop.
        TransportController.prepare(context, parameters, readerSdkListener);
        mTransportController = TransportController.getInstance();
    }

    /**
     * Returns hex text, not bytes; echoCommand passes it to sendData(String), which converts it
     * back to bytes before framing.
     */
    public static String createEchoCommand(byte[] data, int chunkSize) {
        StringBuilder commandData = new StringBuilder();
        // echo command bytes plus the chunk size field plus the data
        String lengthString = HexUtils.bsToString(
                Utils.getBlockLengthBytes(data.length + BLOCK_LENGTH_LENGTH + ECHO_COMMAND.length() / 2), false);

        // The length counts the data, the two chunk size bytes and the two bytes of ECHO_COMMAND
        // (four hex characters / 2), but not the "FF" byte; for 10 bytes of data it is 10 + 2 + 2
        // = 14. The chunk size is written through HexUtils.intToBinaryBs with BLOCK_LENGTH_LENGTH
        // as both size arguments.
        commandData.append(lengthString)
                .append("FF")
                .append(ECHO_COMMAND)
                .append(HexUtils.bsToString(HexUtils.intToBinaryBs(chunkSize, BLOCK_LENGTH_LENGTH, BLOCK_LENGTH_LENGTH, true)))
                .append(HexUtils.bsToString(data));

        return commandData.toString();
    }

    /**
     * Creates a hex representation for an UPT LOAD FILE CMD in unprotected mode
     * [LENGTH] FF 02 09 [CHECK IF FILE EXISTS (00/01)] [FILE LENGTH] [FILE DATA]
     *
     * @param rawFileData
     *         a byte array containing the bytes to be Loaded
     * @param isCheckIfFileExists
     *         "01" to signalize LoadFile, to check if file is already loaded, "00" otherwise
     * @return a hex encoded String
     */
    public static String createLoadFileCommand(byte[] rawFileData, String isCheckIfFileExists) {
        StringBuilder l = new StringBuilder();

        // Counts the two LOAD_FILE_COMMAND bytes, the data and 1 + 2 bytes from BLOCK_NR_LENGTH
        // and BLOCK_LENGTH_LENGTH; a 100 byte file gives 2 + 100 + 1 + 2 = 105.
        int length = HexUtils.stringToBytes(LOAD_FILE_COMMAND).length + rawFileData.length + BLOCK_NR_LENGTH + BLOCK_LENGTH_LENGTH;

        // isCheckIfFileExists is inserted as given, so it must already be two hex characters such
        // as "00" or "01"; the file length field comes from Utils.getBlockLengthBytes of the data
        // size alone.
        l.append(HexUtils.bsToString(Utils.getBlockLengthBytes(length), false))
                .append("FF")
                .append(LOAD_FILE_COMMAND)
                .append(isCheckIfFileExists)
                .append(HexUtils.bsToString(Utils.getBlockLengthBytes(rawFileData.length), false))
                .append(HexUtils.bsToString(rawFileData, false));

        return l.toString();
    }

    /**
     * @param signatureAndFileHeader
     *         in a strange format with length definition in between. Length needs to be added
     * @return hex encoded string
     */
    static String createPrepareFileLoadCommand(byte[] signatureAndFileHeader) {
        // Counts the input plus the two bytes of PREPARE_FILE_LOAD_COMMAND, so a 64 byte header
        // and signature gives 66; the input goes in unchanged after the command code.
        int length = signatureAndFileHeader.length + PREPARE_FILE_LOAD_COMMAND.length() / 2;

        Timber.d("signatureAndFileHeader: " + HexUtils.bsToString(signatureAndFileHeader, false));
        return HexUtils.bsToString(Utils.getBlockLengthBytes(length), false) +
                "FF" +
                PREPARE_FILE_LOAD_COMMAND +
                // the GetFileSignature callback returns the file header and the signature
                HexUtils.bsToString(signatureAndFileHeader, false);
    }

    private byte[] getByteForCommand(UnprotectedCommand.Type commandType) {
        // Decodes the registered Base64 command data; if the type was never registered, get
        // returns null and this throws a NullPointerException. getTimeoutForCommand has the same
        // precondition.
        return Base64.decode(mUnprotectedCommands.get(commandType).getCommandData(), Base64.DEFAULT);
    }

    //TODO make this a property of the Reader and do caching in GarneTecAdapter
    public static byte[] getCommandGetDeviceInfo() {
        // Returns the fixed device info payload unframed; getDeviceInfo sends the same constant
        // through sendData, which adds the framing.
        return HexUtils.stringToBytes(COMMAND_GET_DEVICE_INFO);
    }

    private int getTimeoutForCommand(UnprotectedCommand.Type commandType) {
        return mUnprotectedCommands.get(commandType).getAppTimeout();
    }

    private void sendData(String commandString, OnReaderResponse response, int timeout) {
        // Hex text is turned into bytes first, so every hex command built here gets the same
        // framing and sequence numbering as byte commands.
        sendData(HexUtils.stringToBytes(commandString), response, timeout);
    }

    public void cardStatus(OnReaderResponse response) {
        sendData(
                getByteForCommand(UnprotectedCommand.Type.CardStatus),
                response,
                getTimeoutForCommand(UnprotectedCommand.Type.CardStatus));
    }

    public void disconnect() {
        mTransportController.disconnect();
    }

    public void displayTextInsertCard(OnReaderResponse response) {
        sendData(
                getByteForCommand(UnprotectedCommand.Type.DisplayInsertCard),
                response,
                getTimeoutForCommand(UnprotectedCommand.Type.DisplayInsertCard));
    }

    public void displayTextPleaseWait(OnReaderResponse response) {
        sendData(
                getByteForCommand(UnprotectedCommand.Type.DisplayPleaseWait),
                response,
                getTimeoutForCommand(UnprotectedCommand.Type.DisplayPleaseWait));
    }

    public void echoCommand(byte[] command, int chunkSize, OnReaderResponse response) {
        sendData(createEchoCommand(command, chunkSize), response, ECHO_TIMEOUT_MS);
    }

    public void enterProtectedMode(OnReaderResponse response) {
        sendData(
                getByteForCommand(UnprotectedCommand.Type.EnterProtectedSession),
                response,
                getTimeoutForCommand(UnprotectedCommand.Type.EnterProtectedSession));
    }

    public ConnectionMode getConnectionMode() {
        return mTransportController.getConnectionMode();
    }

    public void getDeviceInfo(OnReaderResponse response) {
        sendData(COMMAND_GET_DEVICE_INFO, response, TIMEOUT_GET_DEVICE_INFO_MS);
    }

    public void initTransaction(OnReaderResponse response) {
        sendData(
                getByteForCommand(UnprotectedCommand.Type.InitTransaction),
                response,
                getTimeoutForCommand(UnprotectedCommand.Type.InitTransaction));
    }

    public boolean isTransportConnected() {
        return mTransportController.isDeviceConnected();
    }

    public void leaveProtectedModeUnencrypted(OnReaderResponse response) {
        // The length of 2 covers the two command bytes "0202" after "FF", counted the same way as
        // the prepare file load command; the timeout is a fixed constant instead of a registered
        // one.
        sendData(
                HexUtils.bsToString(Utils.getBlockLengthBytes(2)) + "FF0202",
                response,
                LEAVE_PROTECTED_MODE_TIMEOUT_MS);
    }

    public void loadFile(byte[] rawFileData, boolean isLoadFileToTestDevice, OnReaderResponse response) {
        // true sends "01" as the flag of the load file command, false sends "00".
        sendData(
                createLoadFileCommand(
                        rawFileData,
                        isLoadFileToTestDevice ? "01" : "00"),
                response,
                FILE_LOAD_TIMEOUT_MILLISECONDS);
    }

    public void prepareFileLoad(byte[] signatureAndFileHeader, OnReaderResponse response) {
        sendData(
                createPrepareFileLoadCommand(signatureAndFileHeader),
                response,
                FILE_LOAD_TIMEOUT_MILLISECONDS);
    }

    //TODO remove this after transport logic is outsourced
    public void setComParameters(OnReaderResponse response, int desiredPulse, int carrierFrequency) {
        // The frequency from calcFrequencyMilliHz is narrowed to int by a cast, and the file load
        // timeout is reused for this command.
        sendData(
                ManchesterUtil.createSetComParametersCommand(desiredPulse, (int) ManchesterUtil.calcFrequencyMilliHz(carrierFrequency)),
                response,
                FILE_LOAD_TIMEOUT_MILLISECONDS);
    }

    public void setNewEOMSupported() {
        mTransportController.setNewEOMSupported();
    }

    public void setUnprotectedCommands(List<UnprotectedCommand> commands) {
        // Entries are added to the existing map without clearing it; a later entry of the same
        // type replaces the earlier one, and types from earlier calls stay.
        for (UnprotectedCommand c : commands) {
            mUnprotectedCommands.put(c.getType(), c);
        }
    }

    public void stop() {
        mTransportController.stop();
    }

    public void waitForCard(OnReaderResponse response) {
        sendData(
                getByteForCommand(UnprotectedCommand.Type.CardWait),
                response,
                getTimeoutForCommand(UnprotectedCommand.Type.CardWait));
    }


    public void sendData(final byte[] commandBytes,
                         final OnReaderResponse response,
                         final int timeout) {
        Timber.d("sendData(before): " + HexUtils.bsToString(commandBytes, false) + ", mSequenceNumber: " + mSequenceNumber);
        // The current sequence number is used and then incremented before the transport is called,
        // so each call consumes a number whatever the outcome.
        byte[] command = Utils.getFramedCommand(commandBytes, mSequenceNumber++);
        Timber.d("sendData(framed): " + HexUtils.bsToString(command, false) + " timeout: " + timeout);
        // The framed bytes, the callback and the timeout are handed on unchanged.
        mTransportController.sendData(command, response, timeout);
    }

}
