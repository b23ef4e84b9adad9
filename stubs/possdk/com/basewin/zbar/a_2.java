/*
 * Stand-in for the vendor's zbar scan screen (com.basewin.zbar.a_2): it scans as the app's own screen does
 * (app.scan.ZxingScanActivity: camera preview, frames decoded with ZXing, the code back as BarcodeResultAction).
 */
package com.basewin.zbar;

public class a_2 extends app.scan.ZxingScanActivity {
}
