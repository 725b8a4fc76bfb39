/*
 * Accepts only files whose names start with the prefix dumpLastFramePng writes, compared
 * case-sensitively, so pruning lists nothing else.
 */
package velrevel.glue;

import java.io.File;
import java.io.FileFilter;

import kotlin.text.StringsKt;

import kotlin.jvm.internal.Intrinsics;

public final class DebugFrameFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        String name = file.getName();
        Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
        return StringsKt.startsWith(name, "autostitch_debug_", false);
    }
}
