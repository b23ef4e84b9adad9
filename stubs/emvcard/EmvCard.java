/*
 * Stand-in for an EMV chip card, which a test puts into a reader stand-in (PinPlusReader.insert, AudioJackReader.insertChip).
 * It answers the card commands (APDUs) that the reader passes on, from its own data:
 * - SELECT "1PAY.SYS.DDF01": the directory of its applications (AID 4F, label 50, priority 87);
 * - SELECT <AID>: that application (FCI with its name and label), else 6A82;
 * - GET PROCESSING OPTIONS: AIP and AFL (SFI 1, record 1) of the selected application, else 6985;
 * - READ RECORD SFI 1 / 1: PAN (5A), expiry (5F24), cardholder (5F20), CDOL1 asking the amount (9F02, 6 bytes)
 *   and the CVM list (8E): signature, or no CVM;
 * - GENERATE AC with the CDOL1 data: an ARQC (CID 80) for an amount within the card's limit, an AAC (CID 00,
 *   declined) above it, with the card's transaction counter (9F36) and a cryptogram over PAN, amount and counter
 *   (this card has no issuer keys: the cryptogram is the start of a SHA-256 digest).
 * Other commands answer 6D00. Answers end with the status word (9000 = done).
 */
package emvcard;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class EmvCard {

    /** An application on the card. */
    public static class Application {
        final byte[] mAid;
        final String mLabel;
        final int mPriority;

        /** @param aid the AID in hex */
        public Application(String aid, String label, int priority) {
            mAid = hex(aid);
            mLabel = label;
            mPriority = priority;
        }
    }

    private static final byte[] PSE = "1PAY.SYS.DDF01".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private final String mPan;
    private final String mExpiry;
    private final String mHolder;
    private final long mLimit;
    private final boolean mSignature;
    private final Application[] mApplications;
    private Application mSelected;
    private boolean mRecordRead;
    private int mCounter;

    /**
     * @param pan          the card number
     * @param expiry       the expiry date, YYMMDD
     * @param holder       the cardholder's name
     * @param limit        the highest amount (minor units) the card approves
     * @param signature    whether the cardholder signs (CVM list), else no CVM
     * @param applications the card's applications
     */
    public EmvCard(String pan, String expiry, String holder, long limit, boolean signature, Application... applications) {
        mPan = pan;
        mExpiry = expiry;
        mHolder = holder;
        mLimit = limit;
        mSignature = signature;
        mApplications = applications;
    }

    /** The card's answer to one command. */
    public byte[] transmit(byte[] apdu) {
        if (apdu.length < 4) {
            return new byte[]{0x67, 0x00};
        }
        int cla = apdu[0] & 0xFF;
        int ins = apdu[1] & 0xFF;
        byte[] data = apdu.length > 5 ? Arrays.copyOfRange(apdu, 5, 5 + (apdu[4] & 0xFF)) : new byte[0];
        if (cla == 0x00 && ins == 0xA4) {
            return select(data);
        } else if (cla == 0x80 && ins == 0xA8) {
            if (mSelected == null) {
                return new byte[]{0x69, (byte) 0x85};
            }
            // AIP: cardholder verification supported; AFL: SFI 1, records 1 to 1, none for offline authentication
            return answer(tlv(0x80, new byte[]{0x10, 0x00, 0x08, 0x01, 0x01, 0x00}));
        } else if (cla == 0x00 && ins == 0xB2) {
            if (mSelected == null || apdu[2] != 1 || (apdu[3] & 0xFF) != ((1 << 3) | 4)) {
                return new byte[]{0x6A, (byte) 0x83};
            }
            mRecordRead = true;
            byte[] cvmList = {0, 0, 0, 0, 0, 0, 0, 0, (byte) (mSignature ? 0x1E : 0x1F), 0x03};
            return answer(tlv(0x70, concat(
                    tlv(0x5A, hex(mPan.length() % 2 == 0 ? mPan : mPan + "F")),
                    tlv(0x5F24, hex(mExpiry)),
                    tlv(0x5F20, mHolder.getBytes(StandardCharsets.US_ASCII)),
                    tlv(0x8C, new byte[]{(byte) 0x9F, 0x02, 0x06}),
                    tlv(0x8E, cvmList))));
        } else if (cla == 0x80 && ins == 0xAE) {
            if (!mRecordRead || data.length < 6) {
                return new byte[]{0x69, (byte) 0x85};
            }
            long amount = Long.parseLong(toHex(Arrays.copyOf(data, 6)));
            boolean online = (apdu[2] & 0xC0) == 0x80 && amount <= mLimit;
            mCounter++;
            byte[] counter = {(byte) (mCounter >> 8), (byte) mCounter};
            byte[] cryptogram = Arrays.copyOf(sha256(concat(hex(mPan.length() % 2 == 0 ? mPan : mPan + "F"),
                    Arrays.copyOf(data, 6), counter)), 8);
            return answer(tlv(0x80, concat(new byte[]{(byte) (online ? 0x80 : 0x00)}, counter, cryptogram)));
        }
        return new byte[]{0x6D, 0x00};
    }

    private byte[] select(byte[] name) {
        if (Arrays.equals(name, PSE)) {
            ByteArrayOutputStream entries = new ByteArrayOutputStream();
            for (Application application : mApplications) {
                write(entries, tlv(0x61, concat(tlv(0x4F, application.mAid),
                        tlv(0x50, application.mLabel.getBytes(StandardCharsets.US_ASCII)),
                        tlv(0x87, new byte[]{(byte) application.mPriority}))));
            }
            return answer(tlv(0x6F, concat(tlv(0x84, PSE), tlv(0xA5, tlv(0xBF0C, entries.toByteArray())))));
        }
        for (Application application : mApplications) {
            if (Arrays.equals(name, application.mAid)) {
                mSelected = application;
                mRecordRead = false;
                return answer(tlv(0x6F, concat(tlv(0x84, application.mAid),
                        tlv(0xA5, tlv(0x50, application.mLabel.getBytes(StandardCharsets.US_ASCII))))));
            }
        }
        return new byte[]{0x6A, (byte) 0x82};
    }

    private static byte[] answer(byte[] data) {
        return concat(data, OK);
    }

    private static byte[] tlv(int tag, byte[] value) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) {
            out.write(tag >> 8);
        }
        out.write(tag & 0xFF);
        if (value.length > 0x7F) {
            out.write(0x81);
        }
        out.write(value.length);
        write(out, value);
        return out.toByteArray();
    }

    private static byte[] concat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            write(out, part);
        }
        return out.toByteArray();
    }

    private static void write(ByteArrayOutputStream out, byte[] bytes) {
        out.write(bytes, 0, bytes.length);
    }

    private static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    private static String toHex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02X", b & 0xFF));
        }
        return hex.toString();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
