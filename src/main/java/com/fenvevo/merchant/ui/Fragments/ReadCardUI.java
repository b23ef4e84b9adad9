package com.fenvevo.merchant.ui.Fragments;

import android.content.DialogInterface;

import com.fenvevo.merchant.serverdriven.model.CardScheme;
import com.fenvevo.merchant.serverdriven.model.Notification;
import com.fenvevo.readerlib.Devices.CardReaderDevice;
import com.fenvevo.readerlib.model.ConnectionMode;

/**
 * What the card reading screen offers its presenter (CardReaderPresenter).
 */
public interface ReadCardUI {

    void handleExpiredCard();

    void handleUnreadableCard();

    void handleUnsupportedCard(Notification notification);

    void handleUnsupportedDevice(CardReaderDevice device);

    void initReadCardButton();

    void onEmvCheckoutStarted();

    void promptForBluetooth();

    void showConfirmCancelPayment(DialogInterface.OnClickListener yesClickListener, DialogInterface.OnClickListener noClickListener);

    void showDoubleTransactionDialog(CardScheme cardScheme, CardReaderDevice.CardInfo cardDetails, long amount);

    void showGarneTecSetupButton(boolean show);

    void showTxCancelInProgressInstructions();

    void showTxCancelPowerOffInstructions();

    void startGarneTecSetup(ConnectionMode connectionMode);

    void updateCardUi();
}
