/*
 * Stand-in for Icepick (the library is not on Maven Central). Where Icepick's generated helpers
 * write each @State field into the Bundle and read it back, this does the same by reflection;
 * the fields the SDK marks are Serializable values.
 */
package icepick;

import android.os.Bundle;

import java.io.Serializable;
import java.lang.reflect.Field;

public final class Icepick {

    private Icepick() {
    }

    public static void saveInstanceState(Object target, Bundle state) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(State.class)) {
                    field.setAccessible(true);
                    try {
                        state.putSerializable(key(c, field), (Serializable) field.get(target));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    public static void restoreInstanceState(Object target, Bundle state) {
        if (state == null) {
            return;
        }
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(State.class) && state.containsKey(key(c, field))) {
                    field.setAccessible(true);
                    try {
                        field.set(target, state.getSerializable(key(c, field)));
                    } catch (IllegalAccessException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    private static String key(Class<?> c, Field field) {
        return c.getName() + "." + field.getName();
    }
}
