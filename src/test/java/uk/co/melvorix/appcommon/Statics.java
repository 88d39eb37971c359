/*
 * Resets the named static fields of a bridge class by reflection, so that each test starts from
 * fresh bridge state.
 */
package uk.co.melvorix.appcommon;

import java.lang.reflect.Field;

/** The bridges keep their state in static fields, which last across tests in one sandbox. */
final class Statics {
    static void reset(Class<?> bridge, String... names) throws ReflectiveOperationException {
        for (String name : names) {
            Field field = bridge.getDeclaredField(name);
            field.setAccessible(true);
            // Only static boolean or reference fields may be named: an int or long field throws
            // IllegalArgumentException on null.
            field.set(null, field.getType() == boolean.class ? false : null);
        }
    }
}
