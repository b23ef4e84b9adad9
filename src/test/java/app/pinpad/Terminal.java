package app.pinpad;

import android.content.Context;

import java.lang.reflect.Field;

/** Starts the device layer afresh for a test: Robolectric gives each test a new application. */
public final class Terminal {
    private Terminal() {
    }

    public static ServiceManager start(Context context) {
        try {
            Field f = ServiceManager.class.getDeclaredField("instance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ServiceManager.getInstence().init(context);
        return ServiceManager.getInstence();
    }
}
