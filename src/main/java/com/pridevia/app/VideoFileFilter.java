/*
 * Accepts file names ending in lowercase .mp4; the match is case-sensitive, so .MP4 is rejected.
 */
package com.pridevia.app;

import java.io.File;
import java.io.FilenameFilter;

public final class VideoFileFilter implements FilenameFilter {
    @Override
    public final boolean accept(File dir, String name) {
        return name.endsWith(".mp4");
    }
}
