package cz.calnora.elio.vrpdriver;

import android.print.PrintAttributes;
import android.print.PrinterCapabilitiesInfo;
import android.print.PrinterId;
import android.print.PrinterInfo;
import android.printservice.PrinterDiscoverySession;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

public class ElioPrinterDiscoverySession extends PrinterDiscoverySession {

    private static final String PRINTER = "ELIO Driver";
    private ElioPrintService printService;

    public ElioPrinterDiscoverySession(ElioPrintService service) {
        printService = service;
    }

    @Override
    public void onStartPrinterDiscovery(@NonNull List<PrinterId> list) {

        PrinterId printerId = printService.generatePrinterId(PRINTER);

        PrinterInfo printer = new PrinterInfo.Builder(printerId, PRINTER, PrinterInfo.STATUS_IDLE).build();

        List<PrinterInfo> printers = new ArrayList<>();
        printers.add(printer);

        addPrinters(printers);
    }

    @Override
    public void onStopPrinterDiscovery() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onValidatePrinters(@NonNull List<PrinterId> list) {
    }

    @Override
    public void onStartPrinterStateTracking(@NonNull PrinterId printerId) {
        PrinterInfo.Builder builder = new PrinterInfo.Builder(printerId, PRINTER, PrinterInfo.STATUS_IDLE);

        PrinterCapabilitiesInfo.Builder cBuilder = new PrinterCapabilitiesInfo.Builder(printerId);
        cBuilder.addMediaSize(android.print.PrintAttributes.MediaSize.ISO_A4, true);

        PrintAttributes.Resolution resolution = new PrintAttributes.Resolution("Default", "Default", 203, 203);
        cBuilder.addResolution(resolution, true);

        cBuilder.setColorModes(PrintAttributes.COLOR_MODE_MONOCHROME, PrintAttributes.COLOR_MODE_MONOCHROME);

        cBuilder.setMinMargins(PrintAttributes.Margins.NO_MARGINS);

        builder.setCapabilities(cBuilder.build());

        PrinterInfo printer = builder.build();

        List<PrinterInfo> printers = new ArrayList<>();
        printers.add(printer);

        addPrinters(printers);
    }

    @Override
    public void onStopPrinterStateTracking(@NonNull PrinterId printerId) {
    }
}
