package app.cancel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CancellationHelperTest {

    @Test
    public void cancelTellsTheListenerOnce() {
        CancellationHelper helper = new CancellationHelper();
        int[] calls = new int[1];
        helper.setOnCancelListener(() -> calls[0]++);

        helper.cancel();
        helper.cancel();

        assertTrue(helper.isCancelled());
        assertEquals(1, calls[0]);
    }

    @Test
    public void aListenerSetAfterCancelIsToldAtOnce() {
        CancellationHelper helper = new CancellationHelper();
        helper.cancel();
        int[] calls = new int[1];

        helper.setOnCancelListener(() -> calls[0]++);

        assertEquals(1, calls[0]);
    }
}
