/*
 * Pairs a firmware binary with its signature as two byte arrays, storing and returning the given
 * array references as they are.
 */
package com.fenvevo.merchant.Models;

public class FirmwareBytes {

    private byte[] mSignatureBytes;
    private byte[] mBinaryBytes;

    public FirmwareBytes(byte[] signatureBytes, byte[] binaryBytes) {
        mSignatureBytes = signatureBytes;
        mBinaryBytes = binaryBytes;
    }

    public byte[] getBinaryBytes() {
        return mBinaryBytes;
    }

    public byte[] getSignatureBytes() {
        return mSignatureBytes;
    }
}
