package cz.calnora.elio.vrpdriver;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ParceledListSlice;
import android.graphics.drawable.Icon;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentInfo;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.IPrintService;
import android.printservice.IPrintServiceClient;
import android.printservice.PrintService;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's print spooler, which Robolectric lacks: binds ElioPrintService as the print system does, queues PDF
 * print jobs to it and keeps what the service reports back (job states, the printers it finds).
 */
public class PrintSpooler extends IPrintServiceClient.Stub {

    private final ServiceController<ElioPrintService> controller;
    private final IPrintService service;
    private final Map<PrintJobId, PrintJobInfo> jobs = new HashMap<>();
    private final Map<PrintJobId, byte[]> documents = new HashMap<>();
    final List<Integer> states = new ArrayList<>();
    final Map<PrinterId, PrinterInfo> printers = new HashMap<>();

    PrintSpooler() throws Exception {
        Intent intent = new Intent(PrintService.SERVICE_INTERFACE);
        controller = Robolectric.buildService(ElioPrintService.class, intent).create();
        service = IPrintService.Stub.asInterface(controller.get().onBind(intent));
        service.setClient(this);
        idle();
    }

    /** Queues a PDF print job and returns its state once the service has handled it. */
    int print(byte[] pdf) throws Exception {
        PrintJobInfo info = new PrintJobInfo();
        info.setId(new PrintJobId());
        info.setLabel("receipt");
        info.setState(PrintJobInfo.STATE_QUEUED);
        info.setPrinterId(controller.get().generatePrinterId("ELIO Driver"));
        info.setDocumentInfo(new PrintDocumentInfo.Builder("receipt.pdf")
                .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build());
        jobs.put(info.getId(), info);
        documents.put(info.getId(), pdf);
        service.onPrintJobQueued(info);
        idle();
        return jobs.get(info.getId()).getState();
    }

    /** Starts printer discovery and tracks every printer found, as the print dialog does. */
    void discover() throws Exception {
        service.createPrinterDiscoverySession();
        service.startPrinterDiscovery(new ArrayList<>());
        idle();
        for (PrinterId id : new ArrayList<>(printers.keySet())) {
            service.startPrinterStateTracking(id);
        }
        idle();
    }

    void destroy() {
        controller.destroy();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public List<PrintJobInfo> getPrintJobInfos() {
        return new ArrayList<>(jobs.values());
    }

    @Override
    public PrintJobInfo getPrintJobInfo(PrintJobId id) {
        return jobs.get(id);
    }

    @Override
    public boolean setPrintJobState(PrintJobId id, int state, String error) {
        jobs.get(id).setState(state);
        states.add(state);
        return true;
    }

    @Override
    public boolean setPrintJobTag(PrintJobId id, String tag) {
        jobs.get(id).setTag(tag);
        return true;
    }

    @Override
    public void writePrintJobData(ParcelFileDescriptor fd, PrintJobId id) {
        // Robolectric's pipe is a file, so the document is written before the service reads it
        try (FileOutputStream out = new FileOutputStream(fd.getFileDescriptor())) {
            out.write(documents.get(id));
            fd.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void setProgress(PrintJobId id, float progress) {
        jobs.get(id).setProgress(progress);
    }

    @Override
    public void setStatus(PrintJobId id, CharSequence status) {
        jobs.get(id).setStatus(status);
    }

    @Override
    public void setStatusRes(PrintJobId id, int res, CharSequence packageName) {
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPrintersAdded(ParceledListSlice list) {
        for (PrinterInfo printer : (List<PrinterInfo>) list.getList()) {
            printers.put(printer.getId(), printer);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onPrintersRemoved(ParceledListSlice list) {
        for (PrinterId id : (List<PrinterId>) list.getList()) {
            printers.remove(id);
        }
    }

    @Override
    public void onCustomPrinterIconLoaded(PrinterId id, Icon icon) {
    }
}
