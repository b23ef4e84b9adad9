package reader;

import android.content.Context;
import android.util.Base64;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import device.DeviceConfig;
import protocol.Frames;
import protocol.model.CommandDef;
import util.ByteUtil;

/**
 * Responsible for building and sending commands to the reader. Also handles tracking sequence numbers.
 */
public class ReaderCommands {
    // Command definitions mapped by ID, which allows us to lookup
    // the specific command definition.
    private Map<CommandDef.Id, CommandDef> pendingCommands = new HashMap<>();

    // Provides low level connection to the Pin Pad smart card reader.
    private ReaderLink reader;

    // Sequence number attached to each outgoing frame.
    private int sequence = 1;


    public ReaderCommands(Context context, DeviceConfig deviceConfig, ReaderLink.Listener listener) {
        // Initialize and acquire a reference to the physical reader link.
        ReaderLink.init(context, deviceConfig, listener);
        reader = ReaderLink.getInstance();
    }

    private int getCommandTimeout(CommandDef.Id id) {
        return pendingCommands.get(id).getTimeout();
    }

    /**
     * Return the Command Data Byte Array from the command by id.
     *
     * @param id
     * @return Byte array data for the command
     */
    private byte[] getCommandData(CommandDef.Id id) {
        return Base64.decode(pendingCommands.get(id).getData(), Base64.DEFAULT);
    }

    public void shutdown() {
        reader.shutdown();
    }

    public void abort() {
        reader.disconnect();
    }



    /*********************************************
     * COMMAND SEND METHODS START
     **********************************************/

    /**
     * Attach the next sequence number to the command and send it to the reader.
     *
     * @param command
     * @param resultCallback
     */
    public void sendFrame(byte[] command, ResultCallback resultCallback, int timeout) {
        String hexCommand = ByteUtil.toHex(command, false);

        // Incrementing and attaching a sequence value
        byte[] sequenceCommand = Frames.withSequence(command, sequence++);

        hexCommand = ByteUtil.toHex(sequenceCommand, false);

        // Send the command to the reader
        reader.sendFrame(sequenceCommand, resultCallback, timeout);
    }


    /**
     * Enters the protected session.
     */
    public void enterProtectedSession(ResultCallback resultCallback) {
        sendFrame(getCommandData(CommandDef.Id.EnterProtectedSession), resultCallback, getCommandTimeout(CommandDef.Id.EnterProtectedSession));
    }

    /**
     * Sends the pinpad connection status request.
     */
    public void sendStatusRequest(ResultCallback resultCallback) {
        sendHex(ByteUtil.bytesToHex(Frames.lengthBytes(0x02)) + "FF0202", resultCallback, 5000);
    }





    /**
     * Send data to the reader that is flagged as protected or not
     *
     * @param unprotectedData
     * @param resultCallback
     */
    public void sendFlaggedCommand(byte[] unprotectedData, boolean protectedMode, ResultCallback resultCallback) {
        String flag = protectedMode ? "01" : "00";
        String command = buildEncryptedFrame(unprotectedData, flag);
        sendHex(command, resultCallback, 30000);
    }


    /**
     * Send data bytes to the reader. This method will send the specified bytes to the reader
     * and will return the response via the ResultCallback to the client.
     *
     * @param data
     * @param resultCallback
     */
    public void sendDataFrame(final byte[] data, final ResultCallback resultCallback) {
        final String command = buildDataFrame(data);

        sendHex(command, resultCallback, 30000);
    }

    public void displayInsertCard(ResultCallback resultCallback) {
        sendFrame(getCommandData(CommandDef.Id.DisplayInsertCard), resultCallback, getCommandTimeout(CommandDef.Id.DisplayInsertCard));
    }

    public void displayPleaseWait(ResultCallback resultCallback) {
        sendFrame(getCommandData(CommandDef.Id.DisplayPleaseWait), resultCallback, getCommandTimeout(CommandDef.Id.DisplayPleaseWait));
    }

    /**
     * Initiate the smart card transaction
     *
     */
    public void initTransaction(ResultCallback resultCallback) {
        sendFrame(getCommandData(CommandDef.Id.InitTransaction), resultCallback, getCommandTimeout(CommandDef.Id.InitTransaction));
    }

    /**
     * Wait for the smart card to be inserted
     *
     * @param resultCallback
     */
    public void waitForCard(ResultCallback resultCallback) {
        sendFrame(getCommandData(CommandDef.Id.CardWait), resultCallback, getCommandTimeout(CommandDef.Id.CardWait));
    }
    /**
     * Send command to the pin pad with the specified sequence embedded in the frame.
     *
     * @param data
     * @param sequence
     * @param resultCallback
     */
    public void sendCommand(byte[] data, int sequence, ResultCallback resultCallback) {
        sendHex(buildCommandFrame(data, sequence), resultCallback, 10000);
    }

    public void sendCardStatus(ResultCallback resultCallback) {
        sendFrame(getCommandData(CommandDef.Id.CardStatus), resultCallback, getCommandTimeout(CommandDef.Id.CardStatus));
    }

    /**
     * Sends the key loading command to the reader.
     *
     * @param resultCallback
     */
    public void loadKeys(final ResultCallback resultCallback) {
        String data = "0011000101C1C2C3C4C5C6C7C8C9CACBCCCDCECF";

        sendHex(data, resultCallback, 30000);

    }


    public boolean isConnected() {
        return reader.isConnected();
    }

    public void disconnect() {
        reader.close();
    }

    /**
     * Registers the commands with the client.
     *
     * @param commandDefs
     */
    public void registerCommands(List<CommandDef> commandDefs) {
        for(CommandDef commandDef : commandDefs) {
            pendingCommands.put(commandDef.getId(), commandDef);
        }
    }

    /**
     * Sends a hex encoded string (no spaces) directly to the reader
     *
     * @param commands
     * @param resultCallback
     */
    private void sendHex(String commands, ResultCallback resultCallback, int timeout) {
        byte[] bytes = ByteUtil.hexToBytes(commands);
        sendFrame(bytes, resultCallback, timeout);
    }

    /**
     * Build the command frame using the specified command data and the specified sequence number.
     *
     * @param commandData
     * @param sequence
     *
     * @return hex encoded string of the command frame
     */
    public static String buildCommandFrame(byte[] commandData, int sequence) {
        String lengthString = ByteUtil.toHex(Frames.lengthBytes(commandData.length + 4), false);
        String sequenceBytes = ByteUtil.bytesToHex(ByteUtil.encodeInt(sequence, 2, 2, true));
        String command = ByteUtil.bytesToHex(commandData);

        // Construct packet to send to the reader
        return lengthString + "FF01FE" + sequenceBytes + command;
    }


    /**
     * Create an encrypted frame using the flag specified.
     *
     * @param unencryptedData
     * @param flag
     * @return
     */
    public static String buildEncryptedFrame(byte[] unencryptedData, String flag) {
        String lengthString = ByteUtil.toHex(Frames.lengthBytes(unencryptedData.length + 5), false);

        String commandString = "FF0209";
        String sizeString = ByteUtil.toHex(Frames.lengthBytes(unencryptedData.length), false);

        return lengthString + commandString + flag + sizeString + ByteUtil.toHex(unencryptedData, false);
    }

    /**
     * Create a data frame using the data specified
     *
     * @param data
     * @return
     */
    static String buildDataFrame(final byte[] data) {
        String hexData = ByteUtil.toHex(data, false);
        String lengthString = ByteUtil.toHex(Frames.lengthBytes(data.length+2), false);

        String commandString = "FF0208";

        return lengthString + commandString + ByteUtil.toHex(data, false);
    }



}
