/*
 * Helps manage a card reader. It checks the server for firmware updates, decides whether reader
 * setup still has to be done, and starts or aborts a Bluetooth Smart rescan. Update checks consult
 * the FirmwareUpdateInfoModel singleton first and post a request only when it says a check is due;
 * the response is written back into the same singleton. Setup and rescan decisions read the reader
 * type from CoreState and connection settings from its user preferences, and the scan itself is
 * handed to the discovery controller.
 */
package com.fenvevo.merchant.helpers;

import com.fenvevo.android.logging.Log;
import com.fenvevo.merchant.CoreState;
import com.fenvevo.merchant.Models.FirmwareUpdateInfoModel;
import com.fenvevo.merchant.Network.rpcActions.rpcActionGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcEvents.rpcEvent;
import com.fenvevo.merchant.Network.rpcEvents.rpcEventGetFirmwareUpdateInfo;
import com.fenvevo.merchant.Network.rpcManager;
import com.fenvevo.merchant.controllers.GarneTecBTSmartDiscoveryController;
import com.fenvevo.merchant.serverdriven.model.Directive;
import com.fenvevo.readerlib.model.CardReaderDeviceInfo;
import com.fenvevo.readerlib.model.ConnectionMode;
import com.fenvevo.readerlib.model.ReaderType;

public class GarneTecReaderHelper {

    public static void checkForFirmwareUpdates(final CardReaderDeviceInfo deviceInfo) {
        FirmwareUpdateInfoModel infoModel = FirmwareUpdateInfoModel.Instance();

        // When no check is due, the only remaining work is re-arming the user notification as a
        // mandatory update deadline nears, so the user is reminded again without a new request.
        if (!infoModel.shouldCheckForUpdates(deviceInfo)) {

            if (infoModel.isMandatoryDeadlineSoon()) {
                // activate notification once again
                infoModel.setUserWasNotified(false);
            }
            return;
        }
        rpcActionGetFirmwareUpdateInfo action = new rpcActionGetFirmwareUpdateInfo(deviceInfo);
        // Sets the gateway base URL and the default firmware-update path, since no endpoint
        // override is given.
        EndpointResolver.setActionUrlForApi(action, Directive.Api.TXGW_READER_FW);
        // The no-argument handler form is used, so there is no progress dialog to dismiss and no
        // completion handler to call.
        rpcManager.Instance().postAction(action, new RpcEventProgressHelper.ResponseProgressHandler<rpcEventGetFirmwareUpdateInfo>() {
            // Overridden to suppress the default error toast; onError still logs the technical
            // message.
            @Override
            public void showErrorMessage(rpcEvent event) {
                // fail quietly
            }

            @Override
            public void onError(rpcEvent event) {
                Log.e("Error accessing firmware update API", event.getTechnicalErrorMessage());
            }

            @Override
            public void onSuccess(rpcEventGetFirmwareUpdateInfo event) {
                // An up-to-date reply records that no update exists for this device; otherwise the
                // returned info is stored against this device.
                if (event.getFirmwareInfo().isUpToDate()) {
                    FirmwareUpdateInfoModel.Instance().setNoUpdateAvailable(deviceInfo);
                    return;
                }
                FirmwareUpdateInfoModel.Instance().updateFirmwareInfo(deviceInfo, event.getFirmwareInfo());
            }
        });
    }

    public static boolean isSetupRequired() {
        ReaderType readerType = CoreState.getReaderType();

        // Only the two reader types below are supported; any other type throws
        // IllegalStateException, so callers must make sure one of them is selected.
        switch (readerType) {
            case GARNETEC_AIR:
                ConnectionMode connectionMode = CoreState.Instance().getUserPreferences().getGarneTecAirConnectionMode();
                // BLUETOOTH_SMART is the only accepted mode for this reader, and setup is needed
                // exactly when no device address has been saved. Any other mode, including an
                // unset one, throws.
                switch (connectionMode) {
                    case BLUETOOTH_SMART:
                        return CoreState.Instance().getUserPreferences().getGarneTecAirBtSmartAddress() == null;
                    default:
                        throw new IllegalStateException("Not a valid connectionMode: " + connectionMode);
                }

            case GARNETEC_GMX:
                connectionMode = CoreState.Instance().getUserPreferences().getGarneTecGmxConnectionMode();
                // For this reader, setup is needed only while no connection mode has been chosen;
                // no saved address is checked.
                return connectionMode == ConnectionMode.NOT_SET;

            default:
                throw new IllegalStateException("Not a valid readerType:" + readerType);
        }
    }

    public void startGarneTecBTRescan() {
        ReaderType readerType = CoreState.getReaderType();
        // Any reader type other than GARNETEC_AIR uses the GMX address; a null address is passed
        // on unchanged.
        String deviceAddress = readerType == ReaderType.GARNETEC_AIR
                ? CoreState.Instance().getUserPreferences().getGarneTecAirBtSmartAddress()
                : CoreState.Instance().getUserPreferences().getGarneTecGmxBtSmartAddress();
        GarneTecBTSmartDiscoveryController.getInstance().startScan(readerType, deviceAddress);
    }

    public void abortBTScan(GarneTecBTSmartDiscoveryController.ScanAbortListener scanAbortListener) {
        GarneTecBTSmartDiscoveryController.abortScan(scanAbortListener);
    }
}
