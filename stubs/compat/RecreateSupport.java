// Stands in for the reflection handles of androidx.core.app.ActivityRecreator, which the served core keeps
// package-private; androidx.activity.SharedDispatchTask case 9 reads them. A handle the platform lacks stays null.
package compat;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class RecreateSupport {
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());
    public static final Class threadClass = threadClass();
    public static final Field mainThreadField = field("mMainThread");
    public static final Field tokenField = field("mToken");
    public static final Method primaryHook = method("performStopActivity", IBinder.class, boolean.class, String.class);
    public static final Method secondaryHook = method("performStopActivity", IBinder.class, boolean.class);
    /**
     * The relaunch handle is looked up on every API level in this stub, unlike androidx.core,
     * which leaves it null outside API 26 and 27.
     */
    public static final Method relaunchMethod = method("requestRelaunchActivity", IBinder.class, List.class, List.class,
            int.class, boolean.class, Configuration.class, Configuration.class, boolean.class, boolean.class);

    private static Class threadClass() {
        try {
            return Class.forName("android.app.ActivityThread");
        } catch (Throwable t) {
            return null;
        }
    }

    private static Field field(String name) {
        try {
            Field field = Activity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field;
        } catch (Throwable t) {
            return null;
        }
    }

    private static Method method(String name, Class... types) {
        try {
            Method method = threadClass.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method;
        } catch (Throwable t) {
            return null;
        }
    }
}
