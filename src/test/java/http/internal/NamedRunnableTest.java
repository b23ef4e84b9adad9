package http.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

public class NamedRunnableTest {

    @Test
    public void runsUnderItsNameAndRestoresTheOldOne() {
        String before = Thread.currentThread().getName();
        String[] seen = new String[1];
        new NamedRunnable("worker %d for %s", 7, "pool") {
            @Override
            protected void execute() {
                seen[0] = Thread.currentThread().getName();
            }
        }.run();
        assertEquals("worker 7 for pool", seen[0]);
        assertEquals(before, Thread.currentThread().getName());
    }

    @Test
    public void restoresTheOldNameWhenExecuteThrows() {
        String before = Thread.currentThread().getName();
        try {
            new NamedRunnable("failing") {
                @Override
                protected void execute() {
                    throw new IllegalStateException();
                }
            }.run();
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(before, Thread.currentThread().getName());
        }
    }
}
