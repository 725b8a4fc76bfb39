/*
 * Static helpers that each do one small, fixed step and keep no state of their own. They build
 * strings by concatenation, turn int codes into state names, apply a final visibility state to a
 * view, fill camera surface combinations, set fields on overlay text elements, write two int
 * entries to a map, queue a timeline-change event and log warnings. The StringBuilder variants
 * change the builder the caller passes in, and every other helper works only on its arguments.
 */
package android.support.v4.media.session;

import android.opengl.EGL14;
import android.opengl.GLUtils;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import androidx.camera.core.impl.SurfaceCombination;
import androidx.camera.core.impl.SurfaceConfig;
import androidx.media3.common.Player;
import androidx.media3.common.Timeline;
import androidx.media3.common.util.ListenerSet;
import androidx.media3.common.util.Log;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.RomUtils;
import com.pridevia.app.overlaylayer.bean.LayerElementType;
import com.pridevia.app.overlaylayer.bean.LayerTextElement;
import com.pridevia.app.overlaylayer.config.ScoreConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public abstract class OutlinedHelpers {

    /**
     * Concatenates prefix and suffix and logs the result as a warning under tag through the media3
     * Log wrapper; z does the same with an int as the second part.
     */
    public static void A(String prefix, String suffix, String tag) {
        Log.w(tag, new StringBuilder(prefix).append(suffix).toString());
    }

    public static boolean B(String name) {
        // Because equals is called on name, a null name throws NullPointerException, while a null
        // ROM name just gives false.
        return name.equals(RomUtils.getRomInfo().getName());
    }

    public static String C(String s1, String s2) {
        return s1 + s2;
    }

    /**
     * Maps 1, 2 and 3 to NONE, ADDING and REMOVING; every other value, 0 included, returns the
     * four-letter text "null", not a null reference.
     */
    public static String D(int operation) {
        if (operation != 1) {
            if (operation != 2) {
                if (operation != 3) {
                    return "null";
                }
                return "REMOVING";
            }
            return "ADDING";
        }
        return "NONE";
    }

    /**
     * Maps 1 to 4 to REMOVED, VISIBLE, GONE and INVISIBLE; any other value gives the text "null".
     */
    public static String E(int visibility) {
        if (visibility != 1) {
            if (visibility != 2) {
                if (visibility != 3) {
                    if (visibility != 4) {
                        return "null";
                    }
                    return "INVISIBLE";
                }
                return "GONE";
            }
            return "VISIBLE";
        }
        return "REMOVED";
    }

    // finalState follows E(): 1 = removed, 2 = visible, 3 = gone, 4 = invisible
    public static final void a(int finalState, View view) {
        ViewGroup container = null;
        if (finalState == 0) {
            // `throw null` throws NullPointerException, so 0 is rejected outright, while negative
            // values or values above 4 match no branch and leave the view untouched.
            throw null;
        }
        // Shifts to a zero-based index: finalState 3 gives index 2, which takes the GONE branch.
        int index = finalState - 1;
        if (index != 0) {
            if (index != 1) {
                if (index != 2) {
                    if (index == 3) {
                        // The message string is built only when verbose logging is enabled for the
                        // FragmentManager tag.
                        if (android.util.Log.isLoggable("FragmentManager", android.util.Log.VERBOSE)) {
                            android.util.Log.v("FragmentManager",
                                    "SpecialEffectsController: Setting view " + view + " to INVISIBLE");
                        }
                        view.setVisibility(View.INVISIBLE);
                    }
                } else {
                    if (android.util.Log.isLoggable("FragmentManager", android.util.Log.VERBOSE)) {
                        android.util.Log.v("FragmentManager",
                                "SpecialEffectsController: Setting view " + view + " to GONE");
                    }
                    view.setVisibility(View.GONE);
                }
            } else {
                if (android.util.Log.isLoggable("FragmentManager", android.util.Log.VERBOSE)) {
                    android.util.Log.v("FragmentManager",
                            "SpecialEffectsController: Setting view " + view + " to VISIBLE");
                }
                view.setVisibility(View.VISIBLE);
            }
        } else {
            ViewParent parent = view.getParent();
            // A view with no parent, or whose parent is not a ViewGroup, stays where it is and
            // nothing is logged.
            if (parent instanceof ViewGroup) {
                container = (ViewGroup) parent;
            }
            if (container != null) {
                if (android.util.Log.isLoggable("FragmentManager", android.util.Log.VERBOSE)) {
                    android.util.Log.v("FragmentManager",
                            "SpecialEffectsController: Removing view " + view + " from container " + container);
                }
                container.removeView(view);
            }
        }
    }

    /**
     * Integer arithmetic wraps on overflow; for example "a".hashCode() is 97, so b("a", 1, 31)
     * gives (97 + 1) * 31 = 3038.
     */
    public static int b(String s, int a, int b) {
        return (s.hashCode() + a) * b;
    }

    /**
     * Has three separate effects: the new config goes into combiner, selectedCombiner rather than
     * combiner is appended to snConfigList, and a fresh empty combination is returned for the
     * caller to fill next.
     */
    public static SurfaceCombination c(SurfaceConfig.ConfigType type, SurfaceConfig.ConfigSize size, SurfaceCombination combiner, ArrayList snConfigList, SurfaceCombination selectedCombiner) {
        combiner.addSurfaceConfig(SurfaceConfig.create(type, size));
        snConfigList.add(selectedCombiner);
        return new SurfaceCombination();
    }

    /**
     * The type is set on element, but it is targetElement that is stored in scoreConfig; the
     * returned element is new and carries only the given id.
     */
    public static LayerTextElement d(LayerTextElement element, LayerElementType type,
                                     ScoreConfig scoreConfig, LayerTextElement targetElement, int id) {
        element.setType(type);
        scoreConfig.addOrUpdateElement(targetElement);
        LayerTextElement newElement = new LayerTextElement();
        newElement.setId(id);
        return newElement;
    }

    public static String e(RecyclerView recyclerView, StringBuilder builder) {
        // Appends a leading space and the view, adapter, layout manager and context to the
        // caller's builder, so the builder still holds this text after the call.
        builder.append(" " + recyclerView + ", adapter:" + recyclerView.getAdapter() + ", layout:"
                + recyclerView.getLayoutManager() + ", context:" + recyclerView.getContext());
        return builder.toString();
    }

    public static String f(String prefix, int value, String suffix) {
        return new StringBuilder(prefix).append(value).append(suffix).toString();
    }

    public static String g(String prefix, int a, String middle, int b) {
        return new StringBuilder(prefix).append(a).append(middle).append(b).toString();
    }

    public static String h(String prefix, int a, String middle, int b, String suffix) {
        return new StringBuilder(prefix).append(a).append(middle).append(b).append(suffix).toString();
    }

    public static String i(String prefix, long value) {
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String j(String a, String b) {
        return new StringBuilder(a).append(b).toString();
    }

    public static String k(String s1, String s2, String s3) {
        return new StringBuilder(s1).append(s2).append(s3).toString();
    }

    public static String l(StringBuilder builder) {
        // eglGetError reports the error of the last EGL call on this thread and resets it, so a
        // later call here sees the reset value.
        builder.append(GLUtils.getEGLErrorString(EGL14.eglGetError()));
        return builder.toString();
    }

    /**
     * m, n and o append to the caller's builder and return a snapshot; the builder stays changed,
     * so reusing it keeps adding text.
     */
    public static String m(StringBuilder builder, int intValue, String stringValue) {
        builder.append(intValue);
        builder.append(stringValue);
        return builder.toString();
    }

    public static String n(StringBuilder builder, long longValue, String stringValue) {
        builder.append(longValue);
        builder.append(stringValue);
        return builder.toString();
    }

    public static String o(StringBuilder builder, String first, String second) {
        builder.append(first);
        builder.append(second);
        return builder.toString();
    }

    /**
     * p and q return the builder itself rather than a string, so the caller can keep appending
     * before calling toString.
     */
    public static StringBuilder p(String prefix, int a, String middle, int b, String suffix) {
        return new StringBuilder(prefix).append(a).append(middle).append(b).append(suffix);
    }

    public static StringBuilder q(String s1, String s2, String s3) {
        return new StringBuilder(s1).append(s2).append(s3);
    }

    public static FloatBuffer r(ByteBuffer buffer) {
        // order() sets native order on buffer itself and returns it; the float view shares content
        // with buffer and starts at its current position.
        return buffer.order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    public static void s(int value, HashMap map, String key1, int secondValue, String key2) {
        // Both values are boxed to Integer; if key1 equals key2, the second value replaces the
        // first.
        map.put(key1, value);
        map.put(key2, secondValue);
    }

    public static void t(Parcelable item) {
        // Returns only for null; any non-null item throws ClassCastException.
        if (item != null) {
            throw new ClassCastException();
        }
    }

    public static void u(SurfaceConfig.ConfigType type1, SurfaceConfig.ConfigSize size1,
                         SurfaceCombination combination, SurfaceConfig.ConfigType type2, SurfaceConfig.ConfigSize size2) {
        // The configs are added in argument order, type1/size1 first and then type2/size2.
        combination.addSurfaceConfig(SurfaceConfig.create(type1, size1));
        combination.addSurfaceConfig(SurfaceConfig.create(type2, size2));
    }

    public static void v(Timeline timeline, int playerState,
                         ListenerSet listenerSet, int eventId) {
        // The event is only queued under eventId; listeners receive onTimelineChanged with the
        // captured timeline and playerState once the set is flushed.
        listenerSet.queueEvent(eventId, listener -> ((Player.Listener) listener).onTimelineChanged(timeline, playerState));
    }

    public static void w(LayerTextElement element, float x, float y,
                         float width, float height) {
        element.setXScale(x);
        element.setYScale(y);
        element.setMaxWidthScale(width);
        element.setHeightScale(height);
    }

    public static void x(LayerTextElement element, String text, float size,
                         int color, int gravity) {
        element.setText(text);
        element.setTextSize(size);
        element.setTextColor(color);
        element.setGravity(gravity);
    }

    public static void y(Object object) {
        // Throws ClassCastException for every argument, null included.
        throw new ClassCastException();
    }

    public static void z(String prefix, int value, String tag) {
        // The int is appended in decimal after prefix before the warning is logged under tag.
        Log.w(tag, new StringBuilder(prefix).append(value).toString());
    }
}
