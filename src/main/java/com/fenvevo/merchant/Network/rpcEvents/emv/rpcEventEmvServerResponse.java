package com.fenvevo.merchant.Network.rpcEvents.emv;

import com.fenvevo.merchant.Network.json.JsonHelperFactory;
import com.fenvevo.merchant.Network.json.JsonParsingException;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventTransactionInfo;
import com.fenvevo.merchant.jsonRpcUtilities.jsonUtil;
import com.fenvevo.merchant.serverdriven.model.Screen;
import com.fenvevo.readerlib.garnetec.model.UnprotectedCommand;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The transaction gateway's answer in a card payment: the commands for the card reader (raw
 * requests with their timeouts, or tagged unprotected commands), the next action, the screens to
 * show and the message of the transaction's progress.
 */
public class rpcEventEmvServerResponse extends rpcEventTransactionInfo {

    public rpcEventEmvServerResponse(JSONObject response) {
        super(response);
    }

    /** The gateway's id of the transaction. */
    public String getTxId() {
        return jsonUtil.getString(mResponse, "result.tx_id");
    }

    public String getResultAction() {
        return jsonUtil.getString(mResponse, "result.action");
    }

    public String getTransactionMessageKey() {
        return jsonUtil.getString(mResponse, "result.message_key");
    }

    public String getLeaveProtectedModeCommand() {
        return jsonUtil.getString(mResponse, "result.leave_protected_mode_command");
    }

    /** The commands for the reader, base64. */
    public List<String> getReaderRequests() {
        List<String> requests = new ArrayList<>();
        JSONArray array = jsonUtil.getArrayObject(mResponse, "result.reader_requests");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                requests.add(array.optString(i));
            }
        }
        return requests;
    }

    /** The time each command of {@link #getReaderRequests()} may take on the reader. */
    public List<Integer> getReaderTimeouts() {
        List<Integer> timeouts = new ArrayList<>();
        JSONArray array = jsonUtil.getArrayObject(mResponse, "result.reader_timeouts");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                timeouts.add(array.optInt(i));
            }
        }
        return timeouts;
    }

    public List<UnprotectedCommand> getReaderUnprotectedCommands() {
        List<UnprotectedCommand> commands = new ArrayList<>();
        JSONArray array = jsonUtil.getArrayObject(mResponse, "result.reader_unprotected_commands");
        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject command = array.optJSONObject(i);
                String type = command.optString("type");
                for (UnprotectedCommand.Type t : UnprotectedCommand.Type.values()) {
                    if (t.getText().equals(type)) {
                        commands.add(new UnprotectedCommand(t, command.optString("data"), command.optInt("app_timeout")));
                    }
                }
            }
        }
        return commands;
    }

    public boolean hasScreens() {
        return !getScreens().isEmpty();
    }

    public boolean hasTransactionProgressScreen() {
        for (Screen screen : getScreens()) {
            if (screen.getType() == Screen.Type.TRANSACTION_PROGRESS) {
                return true;
            }
        }
        return false;
    }

    public List<Screen> getUnsolicitedMessageScreens() {
        return parseScreens(jsonUtil.getArrayObject(mResponse, "result.unsolicited_messages"));
    }

    private List<Screen> getScreens() {
        return parseScreens(jsonUtil.getArrayObject(mResponse, "result.screens"));
    }

    private static List<Screen> parseScreens(JSONArray array) {
        List<Screen> screens = new ArrayList<>();
        if (array != null) {
            try {
                Collections.addAll(screens, JsonHelperFactory.getParser().parseModel(array.toString(), Screen[].class));
            } catch (JsonParsingException e) {
                return screens;
            }
        }
        return screens;
    }
}
