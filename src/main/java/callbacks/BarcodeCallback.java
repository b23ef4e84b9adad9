package callbacks;

/**
 * Barcode result callback
 */
public abstract interface BarcodeCallback {

    /**
     * Called with the scanned barcode
     *
     * @param barcode scanned barcode
     */
    public abstract void onSuccess(String barcode);

    /**
     * Called when the barcode scan is cancelled
     */
    public abstract void onCancel();
}
