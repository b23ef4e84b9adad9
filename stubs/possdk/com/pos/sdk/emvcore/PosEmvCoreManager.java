/*
 * Stand-in for the P2000 terminal's EMV kernel (com.pos.sdk.emvcore.PosEmvCoreManager). It keeps the
 * supported applications and CA keys it is given, finds the card in the readers (PosCardManager),
 * and runs the card commands of a transaction over that card: SELECT of each supported AID, GET
 * PROCESSING OPTIONS, READ RECORD by the AFL, GENERATE AC (ARQC first, TC after an approved online
 * answer), GET DATA for the EC balance. Everything the card returns, and the terminal data, is kept
 * as tag/value pairs that EmvGetTlvData reads, with the terminal's own (TVR, TSI, date, unpredictable
 * number, country and currency 0156). Offline data authentication, card holder verification and risk
 * management are not done here: those steps answer 0. There is no magnetic stripe reader.
 * Answers: 0 done (a TC: approved), -31 the card asks to go online (ARQC), -11 declined (AAC),
 * -6 no application, -2 a card command failed, -1 the records could not be read; for contactless
 * cards -70008 the qPBOC path, -70009 the full PBOC path.
 */
package com.pos.sdk.emvcore;

import com.pos.sdk.card.PosCardManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PosEmvCoreManager {

    public interface EventListener {
        void onCardDetected(PosEmvCoreManager manager, int cardType);

        void onInfo(PosEmvCoreManager manager, int info, int detail);

        void onError(PosEmvCoreManager manager, int error, int detail);
    }

    public static final int SUPPORT_ICC = 0x01;
    public static final int SUPPORT_PICC = 0x02;
    public static final int SUPPORT_QPBOC = 0x04;

    public static final int GO_ONLINE = -31;
    public static final int DECLINED = -11;
    public static final int NO_APP = -6;
    public static final int CARD_ERROR = -2;
    public static final int READ_ERROR = -1;
    public static final int QPBOC_PATH = -70008;
    public static final int FULL_PBOC_PATH = -70009;

    private static final PosEmvCoreManager INSTANCE = new PosEmvCoreManager();

    private final List<EventListener> listeners = new ArrayList<>();
    public final List<PosEmvAppList> apps = new ArrayList<>();
    public final List<PosEmvCapk> capks = new ArrayList<>();
    private final List<PosEmvAppList> candidates = new ArrayList<>();
    private final Map<Integer, byte[]> tags = new HashMap<>();
    private PosTermInfo termInfo = new PosTermInfo();
    private PosEmvParam termPara = new PosEmvParam();
    private byte[] transAttr = new byte[4];
    private int termFunc;
    private int channel;
    public int onlinePinResult = -1;
    public int plainVerifyResult = -1;
    public int certVerifyResult = -1;
    private byte[] scriptResult = new byte[0];

    public static PosEmvCoreManager getDefault() {
        return INSTANCE;
    }

    public synchronized void registerListener(EventListener l) {
        if (!listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public synchronized void unregisterListener(EventListener l) {
        listeners.remove(l);
    }

    private synchronized List<EventListener> listeners() {
        return new ArrayList<>(listeners);
    }

    private PosCardManager reader() {
        return PosCardManager.getDefault();
    }

    public int EmvEnvInit() {
        tags.clear();
        candidates.clear();
        scriptResult = new byte[0];
        tags.put(0x95, new byte[5]);
        tags.put(0x9B, new byte[2]);
        byte[] un = new byte[4];
        new java.security.SecureRandom().nextBytes(un);
        tags.put(0x9F37, un);
        String now = new java.text.SimpleDateFormat("yyMMddHHmmss", java.util.Locale.ROOT).format(new java.util.Date());
        tags.put(0x9A, bcd(now.substring(0, 6)));
        tags.put(0x9F21, bcd(now.substring(6)));
        tags.put(0x5F2A, new byte[]{0x01, 0x56});
        tags.put(0x9F1A, new byte[]{0x01, 0x56});
        tags.put(0x9C, new byte[]{termInfo.bTransType});
        return 0;
    }

    private static byte[] bcd(String digits) {
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public int EmvAddTermSptApp(PosEmvAppList app) {
        if (app.AidLen < 5 || app.AidLen > 16) {
            return -1;
        }
        apps.add(app);
        return 0;
    }

    public int EmvDelAllTermSptApp() {
        apps.clear();
        return 0;
    }

    public int EmvAddCapk(PosEmvCapk capk) {
        if (capk.ModulLen <= 0 || capk.ModulLen > capk.Modul.length) {
            return -1;
        }
        capks.add(capk);
        return 0;
    }

    public int EmvDelAllCapk() {
        capks.clear();
        return 0;
    }

    public PosTermInfo EmvGetTermInfo() {
        return termInfo;
    }

    public int EmvSetTermInfo(PosTermInfo info) {
        termInfo = info;
        tags.put(0x9C, new byte[]{info.bTransType});
        return 0;
    }

    public PosEmvParam EmvGetTermPara() {
        return termPara;
    }

    public int EmvSetTermPara(PosEmvParam p) {
        termPara = p;
        tags.put(0x9F33, p.Capability.clone());
        tags.put(0x9F40, p.ExCapability.clone());
        return 0;
    }

    public int EmvSetTermFunc(int func) {
        termFunc = func;
        return 0;
    }

    public int EmvSetTransChannel(int c) {
        channel = c;
        return 0;
    }

    public byte[] QPbocGetTerminalTransAttr() {
        return transAttr.clone();
    }

    public int QPbocSetTerminalTransAttr(byte[] attr) {
        transAttr = attr.clone();
        tags.put(0x9F66, transAttr.clone());
        return 0;
    }

    /** Looks for a card in the readers of the mode (1 IC, 2 magnetic, 4 contactless) and tells the listeners. */
    public int EmvDevDetect(int mode, int timeout) {
        int type = reader().presentCardType();
        boolean wanted = (type == 1 && (mode & 0x01) != 0) || (type == 2 && (mode & 0x04) != 0)
                || (type == 4 && (mode & 0x02) != 0);
        for (EventListener l : listeners()) {
            if (wanted) {
                l.onCardDetected(this, type);
            } else {
                l.onError(this, 1, 0);
            }
        }
        return 0;
    }

    public int EmvDevRelease() {
        return 0;
    }

    private static byte[] bcdAmount(String amount) {
        String s = amount == null ? "0" : amount;
        while (s.length() < 12) {
            s = "0" + s;
        }
        byte[] b = new byte[6];
        for (int i = 0; i < 6; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    public int EmvPreProc(String amount) {
        tags.put(0x9F02, bcdAmount(amount));
        return 0;
    }

    public int EmvInputAmt(String amount, String other) {
        tags.put(0x9F02, bcdAmount(amount));
        tags.put(0x9F03, bcdAmount(other == null || other.isEmpty() ? "0" : other));
        return 0;
    }

    private byte[] send(byte[] apdu) {
        byte[] r = reader().exchange(apdu);
        if (r == null || r.length < 2) {
            return null;
        }
        return r;
    }

    private static boolean ok(byte[] r) {
        return r != null && (r[r.length - 2] & 0xFF) == 0x90 && r[r.length - 1] == 0;
    }

    private static byte[] apdu(int cla, int ins, int p1, int p2, byte[] data) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(cla);
        o.write(ins);
        o.write(p1);
        o.write(p2);
        if (data != null) {
            o.write(data.length);
            o.write(data, 0, data.length);
        }
        o.write(0);
        return o.toByteArray();
    }

    /** Keeps every tag/value of a BER-TLV answer, descending into constructed objects. */
    private void keep(byte[] d, int from, int to) {
        int p = from;
        while (p < to) {
            int first = d[p] & 0xFF;
            if (first == 0x00 || first == 0xFF) {
                p++;
                continue;
            }
            int tag = first;
            p++;
            if ((first & 0x1F) == 0x1F) {
                while (p < to) {
                    int b = d[p++] & 0xFF;
                    tag = (tag << 8) | b;
                    if ((b & 0x80) == 0) {
                        break;
                    }
                }
            }
            if (p >= to) {
                return;
            }
            int len = d[p++] & 0xFF;
            if ((len & 0x80) != 0) {
                int n = len & 0x7F;
                len = 0;
                for (int i = 0; i < n; i++) {
                    len = (len << 8) | (d[p++] & 0xFF);
                }
            }
            if (p + len > to) {
                return;
            }
            if ((first & 0x20) != 0) {
                keep(d, p, p + len);
            } else {
                tags.put(tag, Arrays.copyOfRange(d, p, p + len));
            }
            p += len;
        }
    }

    public int EmvCreateAppList(int mode) {
        candidates.clear();
        for (PosEmvAppList app : apps) {
            byte[] aid = Arrays.copyOf(app.AID, app.AidLen);
            if (ok(send(apdu(0x00, 0xA4, 0x04, 0x00, aid)))) {
                candidates.add(app);
            }
        }
        return candidates.isEmpty() ? NO_APP : 0;
    }

    public int EmvGetAppListNum() {
        return candidates.size();
    }

    public PosEmvAppList[] EmvGetReadyAppList() {
        return candidates.toArray(new PosEmvAppList[0]);
    }

    public String EmvGetAppName(int index) {
        if (index < 0 || index >= candidates.size()) {
            return null;
        }
        PosEmvAppList app = candidates.get(index);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < app.AidLen; i++) {
            b.append(String.format("%02X", app.AID[i]));
        }
        return b.toString();
    }

    public int EmvSelectApp(int index, int mode) {
        if (index < 0 || index >= candidates.size()) {
            return -1;
        }
        PosEmvAppList app = candidates.get(index);
        byte[] aid = Arrays.copyOf(app.AID, app.AidLen);
        byte[] r = send(apdu(0x00, 0xA4, 0x04, 0x00, aid));
        if (!ok(r)) {
            return -1;
        }
        keep(r, 0, r.length - 2);
        tags.put(0x4F, aid);
        tags.put(0x9F06, aid);
        return 0;
    }

    public int EmvSelectAppForLog(int index, int mode, int logMode) {
        return EmvSelectApp(index, mode);
    }

    public int PiccSelectAppNoGPO(int index) {
        return EmvSelectApp(index, 0);
    }

    /** Data for a DOL (tag, length pairs) from the kept values, zeros where none is kept. */
    private byte[] dolData(byte[] dol) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        int p = 0;
        while (dol != null && p < dol.length) {
            int tag = dol[p++] & 0xFF;
            if ((tag & 0x1F) == 0x1F) {
                tag = (tag << 8) | (dol[p++] & 0xFF);
            }
            int len = dol[p++] & 0xFF;
            byte[] v = tags.get(tag);
            byte[] f = new byte[len];
            if (v != null) {
                System.arraycopy(v, Math.max(0, v.length - len), f, Math.max(0, len - v.length), Math.min(len, v.length));
            }
            o.write(f, 0, len);
        }
        return o.toByteArray();
    }

    public int EmvGetProcOpt() {
        byte[] pdol = dolData(tags.get(0x9F38));
        byte[] data = new byte[pdol.length + 2];
        data[0] = (byte) 0x83;
        data[1] = (byte) pdol.length;
        System.arraycopy(pdol, 0, data, 2, pdol.length);
        byte[] r = send(apdu(0x80, 0xA8, 0x00, 0x00, data));
        if (!ok(r)) {
            return CARD_ERROR;
        }
        if ((r[0] & 0xFF) == 0x80) {
            int len = r[1] & 0xFF;
            tags.put(0x82, Arrays.copyOfRange(r, 2, 4));
            tags.put(0x94, Arrays.copyOfRange(r, 4, 2 + len));
        } else {
            keep(r, 0, r.length - 2);
        }
        return 0;
    }

    public int EmvReadRecordData() {
        byte[] afl = tags.get(0x94);
        if (afl == null) {
            return READ_ERROR;
        }
        for (int i = 0; i + 3 < afl.length; i += 4) {
            int sfi = (afl[i] & 0xFF) >> 3;
            for (int rec = afl[i + 1] & 0xFF; rec <= (afl[i + 2] & 0xFF); rec++) {
                byte[] r = send(new byte[]{0x00, (byte) 0xB2, (byte) rec, (byte) ((sfi << 3) | 4), 0x00});
                if (!ok(r)) {
                    return READ_ERROR;
                }
                keep(r, 0, r.length - 2);
            }
        }
        return 0;
    }

    public int QPbocReadRecordData() {
        return EmvReadRecordData();
    }

    public int QPbocReadPanByReadRecord() {
        return EmvReadRecordData();
    }

    public int EmvCardAuth() {
        return 0;
    }

    public int EmvProcRestric() {
        return 0;
    }

    public int EmvCheckPinCnt() {
        return 0;
    }

    public int EmvDoHolderVerify() {
        return 0;
    }

    public int EmvRiskManagement() {
        return 0;
    }

    /**
     * The card's CVM list (8E) as the methods in order (the low six bits of each rule: 1 offline
     * PIN, 2 online PIN, 30 signature, 31 no CVM, 32 ID document), ended by 0. A card without a
     * list asks for no CVM.
     */
    public int EmvGetCvmList(byte[] out) {
        byte[] cvm = tags.get(0x8E);
        Arrays.fill(out, (byte) 0);
        if (cvm == null) {
            out[0] = 31;
            return 0;
        }
        int n = 0;
        for (int i = 8; i + 1 < cvm.length && n < out.length - 1; i += 2) {
            out[n++] = (byte) (cvm[i] & 0x3F);
        }
        return 0;
    }

    private int generateAc(int p1, int dolTag) {
        byte[] data = dolData(tags.get(dolTag));
        byte[] r = send(apdu(0x80, 0xAE, p1, 0x00, data));
        if (!ok(r)) {
            return CARD_ERROR;
        }
        if ((r[0] & 0xFF) == 0x80) {
            int len = r[1] & 0xFF;
            tags.put(0x9F27, new byte[]{r[2]});
            tags.put(0x9F36, Arrays.copyOfRange(r, 3, 5));
            tags.put(0x9F26, Arrays.copyOfRange(r, 5, 13));
            if (len > 11) {
                tags.put(0x9F10, Arrays.copyOfRange(r, 13, 2 + len));
            }
        } else {
            keep(r, 0, r.length - 2);
        }
        int cid = (tags.get(0x9F27)[0] & 0xC0) >> 6;
        return cid == 2 ? GO_ONLINE : cid == 1 ? 0 : DECLINED;
    }

    /** First GENERATE AC with CDOL1, asking for an ARQC (online) unless the card approves offline. */
    public int EmvTransProc() {
        return generateAc(0x80, 0x8C);
    }

    /**
     * qPBOC: GET PROCESSING OPTIONS, whose answer carries the card's decision (9F27): 1 TC
     * (approved offline), 2 ARQC (online), 0 AAC (declined).
     */
    public int QPbocTrans() {
        int r = EmvGetProcOpt();
        if (r != 0) {
            return r;
        }
        byte[] cid = tags.get(0x9F27);
        if (cid == null) {
            return CARD_ERROR;
        }
        int c = (cid[0] & 0xC0) >> 6;
        return c == 1 ? 1 : c == 2 ? 2 : 0;
    }

    /** The path of a contactless transaction: qPBOC when the terminal's attributes (9F66) allow it, else full PBOC. */
    public int QPbocTerminalProcess() {
        return (transAttr[0] & 0x20) != 0 ? QPBOC_PATH : FULL_PBOC_PATH;
    }

    public int QPbocDoCvm() {
        return 0;
    }

    public int QPbocFdda() {
        return 0;
    }

    /** After a failed offline step the transaction is declined here (1), never sent online. */
    public int QPbocIfOffToOnline() {
        return 1;
    }

    public long QPbocGetAvailableOffSpdAmt() {
        byte[] b = tags.get(0x9F5D);
        if (b == null) {
            return -1;
        }
        return Long.parseLong(hex(b));
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) {
            s.append(String.format("%02X", x));
        }
        return s.toString();
    }

    /**
     * The online answer: result 0 approved. The authorisation code and ARPC are kept; an approved
     * answer asks the card for a TC (CDOL2), a declined one for an AAC. Answers 0 when the card gave a TC.
     */
    public int EmvOnlineTrans(int result, byte[] rspCode, byte[] authCode, int authLen, byte[] arpc, int arpcLen,
            byte[] script, int scriptLen) {
        if (rspCode != null) {
            tags.put(0x8A, rspCode.clone());
        }
        if (arpc != null && arpcLen > 0) {
            tags.put(0x91, Arrays.copyOf(arpc, arpcLen));
        }
        if (script != null && scriptLen > 0) {
            scriptResult = new byte[]{0x20, 0, 0, 0, 0};
        }
        return generateAc(result == 0 ? 0x40 : 0x00, 0x8D);
    }

    public byte[] EmvGetScriptResult() {
        return scriptResult.clone();
    }

    public int EmvReadEcBalance() {
        byte[] r = send(new byte[]{(byte) 0x80, (byte) 0xCA, (byte) 0x9F, 0x79, 0x00});
        if (!ok(r)) {
            return -1;
        }
        keep(r, 0, r.length - 2);
        byte[] b = tags.get(0x9F79);
        return b == null ? -1 : Integer.parseInt(hex(b));
    }

    /** The card's transaction log is not read here: there is no record. */
    public String EmvReadCardLog(int index) {
        return null;
    }

    public byte[] EmvReadMagData(int track) {
        return null;
    }

    public int EmvSetOnlinePinResult(int r) {
        onlinePinResult = r;
        return 0;
    }

    public int EmvSetPlainVerifyResult(int r) {
        plainVerifyResult = r;
        return 0;
    }

    public int EmvSetCertVerifyResult(int r) {
        certVerifyResult = r;
        return 0;
    }

    public int EmvCheckException() {
        return 0;
    }

    public byte[] EmvGetTlvData(int tag) {
        byte[] v = tags.get(tag & 0xFFFF);
        return v == null ? null : v.clone();
    }
}
