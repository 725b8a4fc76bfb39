package i0;

import java.io.File;
import java.util.Comparator;

/**
 * File comparator whose kind picks the order. Kind 4 puts the newest file first.
 */
public final class b_2 implements Comparator<File> {
    public final int kind;

    public b_2(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(File a, File b) {
        switch (kind) {
            case 4:
                return Long.compare(b.lastModified(), a.lastModified());
            default:
                return a.compareTo(b);
        }
    }
}
