package i0;

import java.io.File;
import java.util.Comparator;

/**
 * File comparator of an R8-merged family; kind 4, the only one the tree uses, puts the newest file
 * first.
 */
public final class NewestFileFirstComparator implements Comparator<File> {
    public final int kind;

    public NewestFileFirstComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(File a, File b) {
        return Long.compare(b.lastModified(), a.lastModified());
    }
}
