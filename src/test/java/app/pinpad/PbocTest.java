package app.pinpad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import callbacks.ListenerCallback;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class PbocTest {

    static byte[] hex(String s) {
        return KeyManagerTest.hex(s);
    }

    /** A TLV object in hex, its length worked out. */
    static String tlv(String tag, String value) {
        return tag + String.format("%02X", value.length() / 2) + value;
    }

    /**
     * A UnionPay debit chip card: it answers SELECT of its application, GET PROCESSING OPTIONS, one
     * record and GENERATE AC (an ARQC first, then a TC when the host approved, an AAC otherwise).
     */
    static class DebitCard implements PosCardManager.Card {
        final List<String> commands = new ArrayList<>();
        String cvmList = "00000000000000001F03";

        public byte[] transmit(byte[] c) {
            String cmd = KeyManagerTest.hex(c);
            commands.add(cmd);
            if (cmd.startsWith("00A4040008A000000333010101")) {
                return hex(tlv("6F", tlv("84", "A000000333010101") + tlv("A5", tlv("50", "556E696F6E506179"))) + "9000");
            }
            if (cmd.startsWith("00A40400")) {
                return hex("6A82");
            }
            if (cmd.startsWith("80A8")) {
                return hex("8006" + "7C00" + "08010100" + "9000");
            }
            if (cmd.equals("00B2010C00")) {
                return hex(tlv("70", tlv("57", "6222021234567890123D25122011234500000F") + tlv("5A", "6222021234567890123F")
                        + tlv("5F24", "251231") + tlv("5F34", "01") + tlv("8C", "9F02069F03069F1A0295055F2A02")
                        + tlv("8D", "8A02") + tlv("8E", cvmList)) + "9000");
            }
            if (cmd.startsWith("80AE80")) {
                return hex("8012" + "80" + "0007" + "1122334455667788" + "07010103A00000" + "9000");
            }
            if (cmd.startsWith("80AE40")) {
                return hex("8012" + "40" + "0007" + "99AABBCCDDEEFF00" + "07010103600000" + "9000");
            }
            return hex("6D00");
        }
    }

    /** What the app's listener is told, in order. */
    static class Listener implements ListenerCallback {
        final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();
        final List<Intent> intents = new ArrayList<>();

        private void add(String e, Intent i) {
            synchronized (intents) {
                intents.add(i);
            }
            events.add(e);
        }

        public void onList(List<String> names) { add("list " + names, null); }
        public void onPair(String name, String type) { add("cert " + name + " " + type, null); }
        public void onToggle(boolean enabled, int code) { add("pin " + enabled, null); }
        public void onIntent(Intent intent) { add("intent", intent); }
        public void onStart(Intent intent) { add("online", intent); }
        public void onResume(Intent intent) { add("resume", intent); }
        public void onPause(Intent intent) { add("error " + intent.getIntExtra("code", 0), intent); }
        public void onStop(Intent intent) { add("card data", intent); }
        public void onBack() { add("amount?", null); }
        public void onFinish() { add("detected", null); }
        public void onResultCode(int code, Intent intent) { add("card " + code, intent); }
        public void onActivityResult(int code, Intent data) { add("result " + code, data); }

        /** Runs the layer's main-thread steps until the next event arrives. */
        String next() throws InterruptedException {
            for (int i = 0; i < 200; i++) {
                ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
                String e = events.poll(10, TimeUnit.MILLISECONDS);
                if (e != null) {
                    return e;
                }
            }
            throw new AssertionError("nothing happened");
        }

        /** The card-found events: the layer sends the two from separate threads, in either order. */
        void cardFound() throws InterruptedException {
            List<String> two = new ArrayList<>(Arrays.asList(next(), next()));
            java.util.Collections.sort(two);
            assertEquals(Arrays.asList("card 259", "detected"), two);
        }

        Intent last() {
            synchronized (intents) {
                return intents.get(intents.size() - 1);
            }
        }
    }

    private Pboc pboc;

    @Before
    public void setUp() {
        pboc = Terminal.start(RuntimeEnvironment.getApplication()).getPboc();
        pboc.setMerchantName("Obchod u Calnory");
        pboc.DelAid();
        app.emv.EmvConfig.getInstance().writeAids();
        PosCardManager.getDefault().takeCardOut();
    }

    @Test
    public void chipCardPurchaseGoesOnlineAndIsApproved() throws Exception {
        DebitCard card = new DebitCard();
        PosCardManager.getDefault().insertCard(PosCardManager.CARD_IC, card);
        Listener listener = new Listener();

        pboc.startTransfer(258, new Intent().putExtra("amount", 1250L).putExtra("timeout", 60), listener);

        listener.cardFound();
        assertEquals("card data", listener.next());
        Intent cardData = listener.last();
        assertEquals("6222021234567890123", cardData.getStringExtra("pan"));
        assertEquals("622202*********0123", cardData.getStringExtra("maskedPan"));
        assertEquals("1225", cardData.getStringExtra("expDate"));

        pboc.confirmCardInfo();
        assertEquals("online", listener.next());
        Intent online = listener.last();
        assertEquals("1122334455667788", online.getStringExtra("ac"));
        String field55 = online.getStringExtra("field55");
        assertTrue(field55, field55.startsWith("9F26081122334455667788"));
        assertTrue(field55, field55.contains("9F0206000000001250"));
        assertEquals(field55, online.getStringExtra("scriptData"));
        assertTrue(card.commands.stream().anyMatch(c -> c.startsWith("80AE8000") && c.contains("000000001250")));

        pboc.inputOnlineProcessResult(new Intent().putExtra("rspCode", "00").putExtra("arpc", "0102030405060708"));
        assertEquals("result 513", listener.next());
        Intent approval = listener.last();
        assertEquals("99AABBCCDDEEFF00", approval.getStringExtra("ac"));
        assertEquals("A000000333010101", approval.getStringExtra("AID"));
        assertTrue(card.commands.get(card.commands.size() - 1).startsWith("80AE4000" + "02" + "3030"));
    }

    /** A debit card inserted and read up to the online request. */
    private Listener atOnlineRequest(long amount) throws Exception {
        PosCardManager.getDefault().insertCard(PosCardManager.CARD_IC, new DebitCard());
        Listener listener = new Listener();
        pboc.startTransfer(258, new Intent().putExtra("amount", amount), listener);
        listener.cardFound();
        assertEquals("card data", listener.next());
        pboc.confirmCardInfo();
        assertEquals("online", listener.next());
        return listener;
    }

    @Test
    public void declinedOnlineAnswerEndsWithoutApproval() throws Exception {
        Listener listener = atOnlineRequest(990L);

        pboc.inputOnlineProcessResult(new Intent().putExtra("rspCode", "51"));
        assertEquals("result 516", listener.next());
    }

    @Test
    public void synchronousOnlineAnswerGivesTheKernelTheArpcBytes() throws Exception {
        atOnlineRequest(1250L);

        pboc.inputOnlineProcessResultSyn(new Intent().putExtra("rspCode", "00").putExtra("arpc", "0102030405060708"), new Intent());
        assertEquals("0102030405060708", KeyManagerTest.hex(PosEmvCoreManager.getDefault().EmvGetTlvData(0x91)));
    }

    @Test
    public void cardWithoutASupportedApplicationIsReported() throws Exception {
        PosCardManager.getDefault().insertCard(PosCardManager.CARD_IC, c -> hex("6A82"));
        Listener listener = new Listener();
        pboc.startTransfer(258, new Intent().putExtra("amount", 100L), listener);
        listener.cardFound();
        assertEquals("error 65281", listener.next());
    }

    /**
     * A UnionPay contactless card (qPBOC): its GET PROCESSING OPTIONS answer carries track 2 and the
     * cryptogram with the card's decision (`cid`: 40 TC, 80 ARQC); one record holds the PAN.
     */
    static class QuickPassCard implements PosCardManager.Card {
        final String cid;

        QuickPassCard(String cid) {
            this.cid = cid;
        }

        public byte[] transmit(byte[] c) {
            String cmd = KeyManagerTest.hex(c);
            if (cmd.startsWith("00A4040008A000000333010102")) {
                return hex(tlv("6F", tlv("84", "A000000333010102") + tlv("A5", tlv("9F38", "9F66049F02069F3704"))) + "9000");
            }
            if (cmd.startsWith("00A40400")) {
                return hex("6A82");
            }
            if (cmd.startsWith("80A8")) {
                return hex(tlv("77", tlv("82", "0040") + tlv("94", "08010100") + tlv("9F36", "0021")
                        + tlv("9F26", "0A0B0C0D0E0F1011") + tlv("9F27", cid) + tlv("9F10", "07010103900000")
                        + tlv("57", "6222021234567890123D2512201F")) + "9000");
            }
            if (cmd.equals("00B2010C00")) {
                return hex(tlv("70", tlv("5A", "6222021234567890123F") + tlv("5F24", "251231") + tlv("5F34", "01")) + "9000");
            }
            return hex("6D00");
        }
    }

    @Test
    public void contactlessCardApprovedOfflineEndsWithItsCryptogram() throws Exception {
        PosCardManager.getDefault().insertCard(PosCardManager.CARD_PICC, new QuickPassCard("40"));
        Listener listener = new Listener();

        pboc.startTransfer(258, new Intent().putExtra("amount", 500L), listener);

        assertEquals("card 260", listener.next());
        assertEquals("result 513", listener.next());
        assertEquals("0A0B0C0D0E0F1011", listener.last().getStringExtra("ac"));
        assertEquals("0021", listener.last().getStringExtra("ATC"));
    }

    @Test
    public void contactlessCardAskingForOnlineGivesTheCardDataToSendOnline() throws Exception {
        PosCardManager.getDefault().insertCard(PosCardManager.CARD_PICC, new QuickPassCard("80"));
        Listener listener = new Listener();

        pboc.startTransfer(258, new Intent().putExtra("amount", 50000L), listener);

        assertEquals("card 260", listener.next());
        assertEquals("result 64257", listener.next());
        Intent online = listener.last();
        assertEquals("6222021234567890123", online.getStringExtra("pan"));
        assertEquals("622202*********0123", online.getStringExtra("maskedPan"));
        assertTrue(online.getStringExtra("field55").contains("9F0206000000050000"));
    }

    @Test
    public void chipCardAskingForOnlinePinTakesItFromThePinPad() throws Exception {
        DebitCard card = new DebitCard();
        card.cvmList = "0000000000000000" + "4203" + "1F03";
        PosCardManager.getDefault().insertCard(PosCardManager.CARD_IC, card);
        KeyManager pinpad = ServiceManager.getInstence().getPinpad();
        assertTrue(pinpad.format());
        assertTrue(pinpad.loadMainKey(KeyManagerTest.TMK));
        assertTrue(pinpad.loadPinKey(KeyManagerTest.underTmk(KeyManagerTest.PIN_KEY), KeyManagerTest.kcv(KeyManagerTest.PIN_KEY)));
        KeyManagerTest.RecordingPinCallback pins = new KeyManagerTest.RecordingPinCallback();
        pinpad.setOnPinInputListener(pins);
        Listener listener = new Listener();

        pboc.startTransfer(258, new Intent().putExtra("amount", 1250L), listener);
        listener.cardFound();
        assertEquals("card data", listener.next());
        pboc.confirmCardInfo();
        assertEquals("pin true", listener.next());

        pinpad.inputOnlinePin("6222021234567890123", new byte[]{4, 6}, 1);
        com.pos.sdk.security.PosSecurityManager.getDefault().typePin("1234");
        String pinBlock = pins.events.get(pins.events.size() - 1).substring(4);
        pboc.comfirmPinpad(hex(pinBlock));

        assertEquals("online", listener.next());
        assertEquals(0, PosEmvCoreManager.getDefault().onlinePinResult);
    }
}
