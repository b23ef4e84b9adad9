package app.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.callback.ApduCallback;
import app.callback.CardFindCallback;
import app.result.ApduResult;

import com.pos.sdk.card.PosCardManager;
import com.pos.sdk.utils.PosByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CardReaderBridgeTest {

    static final byte[] SELECT_PSE = KeyManagerTest.hex("00A404000E315041592E5359532E444446303100");
    static final byte[] FCI = KeyManagerTest.hex("6F1A840E315041592E5359532E4444463031A5088801015F2D027A689000");

    /** A chip card that knows the payment system directory and its balance; anything else is not supported. */
    static byte[] card(byte[] command) {
        if (Arrays.equals(command, SELECT_PSE)) {
            return FCI;
        }
        if (Arrays.equals(command, KeyManagerTest.hex("80CA9F79"))) {
            return KeyManagerTest.hex("9F7906000000012345" + "9000");
        }
        return KeyManagerTest.hex("6D00");
    }

    private CardReaderBridge reader;
    private final List<String> found = new ArrayList<>();
    private final CardFindCallback findCallback = new CardFindCallback() {
        public void onCardDetected(int cardType) { found.add("card " + cardType); }
        public void onError(int error, String message) { found.add(error + " " + message); }
    };

    @Before
    public void setUp() {
        Terminal.start(RuntimeEnvironment.getApplication());
        reader = ServiceManager.getInstence().getCard();
        PosCardManager.getDefault().takeCardOut();
    }

    @Test
    public void chipCardIsFoundAndAnswersCommands() {
        PosCardManager.getDefault().insertCard(PosCardManager.CARD_IC, CardReaderBridgeTest::card);
        reader.openCPUAndDetect(30, findCallback);
        assertEquals(Arrays.asList("card 1"), found);

        final List<String> answers = new ArrayList<>();
        reader.transmitApduToCard(SELECT_PSE, new ApduCallback() {
            public void onResponse(PosByteArray response, byte[] sw) {
                answers.add(KeyManagerTest.hex(Arrays.copyOf(response.buffer, response.len)) + " " + KeyManagerTest.hex(sw));
            }
            public void onError() { answers.add("error"); }
        });
        assertEquals(Arrays.asList("6F1A840E315041592E5359532E4444463031A5088801015F2D027A68 9000"), answers);
        assertArrayEquals(KeyManagerTest.hex("000000012345"), reader.getEmvData(0x9F79));
    }

    @Test
    public void dataTheCardLacksIsNullAndLongDataComesWhole() {
        byte[] record = new byte[200];
        Arrays.fill(record, (byte) 0x11);
        PosCardManager.getDefault().insertCard(PosCardManager.CARD_IC, command -> Arrays.equals(command, KeyManagerTest.hex("80CABF0C"))
                ? KeyManagerTest.hex("BF0C81C8" + KeyManagerTest.hex(record) + "9000") : card(command));
        reader.openCPUAndDetect(30, findCallback);
        assertEquals(null, reader.getEmvData(0x9F51));
        assertArrayEquals(record, reader.getEmvData(0xBF0C));
    }

    @Test
    public void contactlessCardIsFoundAndItsStatusWordComesApart() {
        PosCardManager.getDefault().insertCard(PosCardManager.CARD_PICC, CardReaderBridgeTest::card);
        reader.openAllAndDetect(30, findCallback);
        assertEquals(Arrays.asList("card 2"), found);
        ApduResult result = reader.transmitApduToCard(KeyManagerTest.hex("00B2010C00"));
        assertEquals(0, result.getResponse().len);
        assertArrayEquals(KeyManagerTest.hex("6D00"), result.getSw().buffer);
    }

    @Test
    public void emptyReaderReportsATimeoutAndNoCommandGoesThrough() {
        reader.openCPUAndDetect(30, findCallback);
        assertEquals(Arrays.asList("1 Find card timeout"), found);
        assertTrue(reader.transmitApduToCard(SELECT_PSE) == null);
    }
}
