package velrevel.glue;

import java.io.File;
import java.io.FileFilter;

import regex.StringExt;

import util.AppUtils;

/**
 * Matches debug dumps written by dumpLastFramePng through their shared file-name prefix.
 */
public final class DebugFrameFilter implements FileFilter {
    @Override
    public final boolean accept(File file) {
        String name = file.getName();
        AppUtils.checkNotNullValue(name, "getName(...)");
        return StringExt.startsWith(name, "autostitch_debug_", false);
    }
}
