package app.pinpad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.emv.EmvConfig;

import com.pos.sdk.emvcore.PosEmvAppList;
import com.pos.sdk.emvcore.PosEmvCapk;
import com.pos.sdk.emvcore.PosEmvCoreManager;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmvConfigTest {

    private Pboc pboc;
    private final PosEmvCoreManager kernel = PosEmvCoreManager.getDefault();

    @Before
    public void setUp() {
        pboc = Terminal.start(RuntimeEnvironment.getApplication()).getPboc();
        pboc.DelAid();
        pboc.DelCapk();
    }

    @Test
    public void aidTlvBecomesTheKernelsApplication() {
        assertTrue(pboc.updateAID(0, "9F0608A000000333010101" + "9F1B0400002710" + "DF1906000000050000"
                + "DF2006000000200000" + "DF1105D84000A800" + "DF180101" + "DF170120"));

        PosEmvAppList app = kernel.apps.get(0);
        assertArrayEquals(KeyManagerTest.hex("A000000333010101"), Arrays.copyOf(app.AID, app.AidLen));
        assertEquals(10000, app.FloorLimit);
        assertEquals(1, app.IfContactlessOfflineTransMoneyLimitExist);
        assertEquals(50000, app.ContactlessOfflineTransMoneyLimit);
        assertEquals(200000, app.ContactlessTransMoneyLimit);
        assertArrayEquals(KeyManagerTest.hex("D84000A800"), app.TACDefault);
        assertEquals(1, app.OnlinePinSpt);
        assertEquals(20, app.TargetPer);
    }

    @Test
    public void capkTlvBecomesTheKernelsCaKey() {
        StringBuilder modulus = new StringBuilder();
        for (int i = 0; i < 144; i++) {
            modulus.append(String.format("%02X", (i * 7 + 0xC1) & 0xFF));
        }
        assertTrue(pboc.updateRID(0, "9F0605A000000333" + "9F220108" + "DF050420301231" + "DF060101"
                + "DF070101" + "DF028190" + modulus + "DF040103" + "DF0314" + "0123456789ABCDEF0123456789ABCDEF01234567"));

        PosEmvCapk capk = kernel.capks.get(0);
        assertArrayEquals(KeyManagerTest.hex("A000000333"), capk.RID);
        assertEquals(8, capk.KeyID);
        assertEquals(144, capk.ModulLen);
        assertEquals(modulus.toString(), KeyManagerTest.hex(Arrays.copyOf(capk.Modul, capk.ModulLen)));
        assertArrayEquals(new byte[]{3, 0, 0}, capk.Exponent);
        assertArrayEquals(KeyManagerTest.hex("301231"), capk.ExpDate);
    }

    @Test
    public void aModulusLongerThanTheKernelTakesIsRefused() {
        StringBuilder modulus = new StringBuilder();
        for (int i = 0; i < 249; i++) {
            modulus.append("AB");
        }
        assertFalse(pboc.updateRID(0, "9F0605A000000333" + "9F220109" + "DF0281F9" + modulus));
        assertTrue(kernel.capks.isEmpty());
    }

    @Test
    public void defaultTableLoadsTheUnionPayApplications() {
        EmvConfig.getInstance().writeAids();

        assertEquals(4, kernel.apps.size());
        assertEquals("A000000333010106", KeyManagerTest.hex(Arrays.copyOf(kernel.apps.get(3).AID, 8)));
    }
}
