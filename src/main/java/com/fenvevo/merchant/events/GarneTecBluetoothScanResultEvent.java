package com.fenvevo.merchant.events;

import com.fenvevo.merchant.helpers.ScannedGarneTecBluetoothDevice;

import java.util.ArrayList;

/** The GarneTec card readers a Bluetooth scan found. */
public class GarneTecBluetoothScanResultEvent {

  private final ArrayList<ScannedGarneTecBluetoothDevice> mDevices;

  public GarneTecBluetoothScanResultEvent(ArrayList<ScannedGarneTecBluetoothDevice> devices) {
    this.mDevices = devices;
  }

  public ArrayList<ScannedGarneTecBluetoothDevice> getDevices() {
    return mDevices;
  }
}
