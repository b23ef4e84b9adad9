/*
 * Print service that feeds each queued print job's document stream to a ReceiptPrinter created in
 * onCreate and released in onDestroy.
 */
package cz.calnora.elio.vrpdriver;

import android.printservice.PrintJob;
import android.printservice.PrintService;
import android.printservice.PrinterDiscoverySession;
import android.util.Log;
import android.widget.Toast;

import java.io.FileInputStream;

public class ElioPrintService extends PrintService{

	private ReceiptPrinter printController;
	
	@Override
	public void onCreate() {
		Log.d("ElioPrintService", "onCreate()...");
        super.onCreate();
        DeviceSettings.initDefaults(this);
        printController = new ReceiptPrinter();
        printController.init(this);
	}

	@Override
	protected PrinterDiscoverySession onCreatePrinterDiscoverySession() {
		return new ElioPrinterDiscoverySession(this);
	}
	
	@Override
	public void onDestroy() {
		Log.d("ElioPrintService", "onDestroy()...");
        super.onDestroy();
        printController.release();
	}
	
	/**
	 * Cancellation requests are ignored.
	 */
	@Override
	protected void onRequestCancelPrintJob(PrintJob printJob) {

	}

	@Override
	protected void onPrintJobQueued(PrintJob printJob)
	{
		Log.d("ElioPrintService", "onPrintJobQueued()...");
		// The job is marked started before printing so it can then be completed or failed.
		printJob.start();

		try {
			// Reads the document straight from the job's file descriptor; any exception fails the
			// job and shows a toast with its message.
			FileInputStream fis = new FileInputStream(printJob.getDocument().getData().getFileDescriptor());
			printController.printFile(this, fis);
		} catch (Exception e) {
			Toast.makeText(this, "Chyba tisku: "+e.getMessage(), Toast.LENGTH_LONG).show();
			printJob.fail(e.getMessage());
			return;
		}
		
		printJob.complete();
		Log.d("ElioPrintService", "...onPrintJobQueued()");
	}
	
}
