/*
 * Static helpers for the overlay editors: they map small integer codes to offsets or to fixed
 * names, build strings with StringBuilder and String.format, wire a click listener, put entries on
 * an OpenSSLProvider, and convert OpenCV Mats into lists. The methods share no state, so any of
 * them can be called alone and in any order. The one-argument methods that take an integer code
 * all use a fixed case table, but they differ on an unmatched code: some throw, others return the
 * text "null".
 */
package com.pridevia.app.overlaylayer.editor;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import c4.u_2;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.ServiceConfigurationError;

import okio.Path;

import org.conscrypt.OpenSSLProvider;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.utils.Converters;

/**
 * Shared static helpers.
 */
public abstract class EditorHelpers {

    /** Maps an index from 1..5 to 0..4; any other index throws. */
    public static long indexToOffset(final int index) {
        // Each matched index gives the index minus one, e.g. 3 returns 2. Any unmatched value,
        // such as 0 or 6, reaches `throw null`, which raises a NullPointerException.
        switch (index) {
            case 1: return 0L;
            case 2: return 1L;
            case 3: return 2L;
            case 4: return 3L;
            case 5: return 4L;
            default: throw null;
        }
    }

    /** Attach {@link ScoreSeekBarClickListener} to a button and return a target view. */
    public static View bindClickAndFind(final SeekBar seekBar,
                                        final int delta,
                                        final TextView button,
                                        final ScoreLayerActivity activity,
                                        final int targetId) {
        // The listener holds the SeekBar and the delta that clicks on the button will use. The
        // lookup is done on the activity, so targetId must belong to its content view, or
        // findViewById returns null.
        button.setOnClickListener(new ScoreSeekBarClickListener(seekBar, delta));
        return activity.findViewById(targetId);
    }

    public static String concatInt(final String prefix, final int value) {
        // Example: concatInt("size=", 5) returns "size=5".
        return new StringBuilder(prefix).append(value).toString();
    }

    public static String concatPath(final String prefix, final Path path) {
        // The path goes in through its string form, e.g. prefix "dir: " followed by the path text.
        return new StringBuilder(prefix).append(path).toString();
    }

    /** Appends a value, a prefix, the channel count of the given Mat type and a suffix. */
    public static String appendChannelInfo(final StringBuilder b, final int channels,
                                           final String prefix, final int mat, final String suffix) {
        // The caller's builder is changed in place, and everything it already held is returned
        // too. Example: an empty builder, channels 2, prefix "/", a three-channel Mat type and
        // suffix ")" gives "2/3)".
        b.append(channels).append(prefix).append(CvType.channels(mat)).append(suffix);
        return b.toString();
    }

    /** {@code String.format} over the first {@code len} arguments, then passes the result to {@code s3.a_2.V}. */
    public static String formatAndLog(final Object[] args, final int len, final String fmt, final String tag) {
        // Arrays.copyOf keeps only the first len arguments, or pads with nulls when len is larger
        // than the array; a negative len throws. The formatted string is built once and is both
        // passed on and returned.
        final String s = String.format(fmt, Arrays.copyOf(args, len));
        s3.a_2.V(s, tag);
        return s;
    }

    /** Factory for a fresh {@link StringBuilder} seeded with a prefix. */
    public static StringBuilder newBuilderWith(final String prefix) {
        return new StringBuilder().append(prefix);
    }

    /** Factory for a {@link StringBuilder} seeded with {@code prefix + value + suffix}. */
    public static StringBuilder newBuilderWithInt(final String prefix, final int value, final String suffix) {
        // Example: ("w=", 10, "px") gives a builder that holds "w=10px".
        return new StringBuilder(prefix).append(value).append(suffix);
    }

    /** Factory for a {@link StringBuilder} seeded with {@code value + prefix}. */
    public static StringBuilder newBuilderWithPair(final String value, final String prefix) {
        // The order is value first, then prefix, e.g. ("A", "B") holds "AB".
        return new StringBuilder().append(value).append(prefix);
    }

    /** Puts two entries onto an {@code OpenSSLProvider} and returns a fresh StringBuilder. */
    public static StringBuilder putTwoEntries(final OpenSSLProvider p,
                                              final String key1, final String value1,
                                              final String key2, final String value2) {
        // Provider entries behave like a map: if key2 equals key1, the second put replaces the
        // first value. The returned builder is empty and has no link to p.
        p.put(key1, value1);
        p.put(key2, value2);
        return new StringBuilder();
    }

    public static Iterator loadInterceptors() {
        try {
            // The array holds exactly one newly built element and is typed as u_2. Any Throwable
            // raised while building it is wrapped in a ServiceConfigurationError that keeps the
            // original message and cause.
            return Arrays.asList(new u_2[] { new d4.b_2() }).iterator();
        }
        catch (final Throwable cause) {
            throw new ServiceConfigurationError(cause.getMessage(), cause);
        }
    }

    /**
     * Only mode 0 does anything; for any other mode the method returns at once without checking.
     */
    public static void throwIfNullParameter(final int mode, final String paramName) {
        if (mode == 0) {
            // The stack is scanned from the top frame to find the first frame that belongs to
            // s3.a_2.
            final StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
            final String name = s3.a_2.class.getName();
            int i = 0;
            while (true) {
                if (stackTrace[i].getClassName().equals(name)) {
                    // It then skips every consecutive frame of that class, so the frame it lands
                    // on is the first frame outside it, and that frame names the method in the
                    // message.
                    while (stackTrace[i].getClassName().equals(name)) {
                        ++i;
                    }
                    final StackTraceElement elem = stackTrace[i];
                    final String msg = "Parameter specified as non-null is null: method " + elem.getClassName() + "." + elem.getMethodName() + ", parameter " + paramName;
                    final NullPointerException e = new NullPointerException(msg);
                    // The exception goes to s3.a_2.b3 before it is thrown, so that call sees the
                    // exception before any catch block does.
                    s3.a_2.b3(s3.a_2.class.getName(), e);
                    throw e;
                }
                ++i;
            }
        }
    }

    public static void assertNullView(View view) {
        // Any non-null view throws ClassCastException, so the method returns only for null.
        if (view != null) throw new ClassCastException();
    }

    public static void assertNullObject(Object object) {
        // The same rule holds for any object: the method returns only when it gets null.
        if (object != null) throw new ClassCastException();
    }

    public static void appendAndPut(final StringBuilder b, final String mode, final String algorithm,
                                    final OpenSSLProvider p, final String key) {
        // Mode and algorithm are added after whatever the builder already holds, and the whole
        // builder content is stored under key, replacing any earlier value.
        b.append(mode);
        b.append(algorithm);
        p.put(key, b.toString());
    }

    public static Iterator loadProviders() {
        try {
            // This works like loadInterceptors: a one-element array whose single new element is
            // typed as h4.n_2, with any failure wrapped in ServiceConfigurationError.
            final h4.n_2[] array = {new d4.a_2()};
            return Arrays.asList(array).iterator();
        }
        catch (final Throwable cause) {
            throw new ServiceConfigurationError(cause.getMessage(), cause);
        }
    }

    public static String describeAnchor(int n) {
        // Codes 1 to 9 map to fixed anchor names, e.g. 5 gives "BOTTOM". Because default is listed
        // first, but cases still match by value, 0 or 10 reach `throw null`, which raises a
        // NullPointerException.
        return switch (n) {
            default -> throw null;
            case 1 -> "NONE";

            case 2 -> "LEFT";

            case 3 -> "TOP";

            case 4 -> "RIGHT";
            case 5-> "BOTTOM";

            case 6 -> "BASELINE";

            case 7 -> "CENTER";

            case 8 -> "CENTER_X";

            case 9 -> "CENTER_Y";
        };

    }

    public static void matToVectors(Mat mat1, List<Mat> list1, Mat mat2, List<Mat> list2) {
        // Each Mat is released as soon as it has been converted into its list, so the caller must
        // not use mat1 or mat2 after this call.
        Converters.Mat_to_vector_Mat(mat1, list1);
        mat1.release();

        Converters.Mat_to_vector_Mat(mat2, list2);
        mat2.release();
    }

    public static String describeOverflowStrategy(int n) {
        // Codes 1 to 3 map to names, e.g. 2 gives "DROP_OLDEST". Any other code returns the
        // four-letter text "null", not a null reference.
        switch (n) {
            default:
                return "null";
            case 1:
                return "SUSPEND";
            case 2:
                return "DROP_OLDEST";
            case 3:
                return "DROP_LATEST";
        }
    }

    public static String describeConstraintType(int i) {
        // Codes 1 to 8 map to constraint names, e.g. 4 gives "LEFT". Any other code returns the
        // text "null" instead of throwing.
        switch (i) {
            default: {
                return "null";
            }
            case 1:{
                return "UNKNOWN";
            }
            case 2:{
                return "HORIZONTAL_DIMENSION";
            }
            case 3: {
                return "VERTICAL_DIMENSION";
            }
            case 4: {
                return "LEFT";
            }
            case 5: {
                return "RIGHT";
            }
            case 6: {
                return "TOP";
            }
            case 7: {
                return "BOTTOM";
            }
            case 8: {
                return "BASELINE";
            }
        }
    }
}
