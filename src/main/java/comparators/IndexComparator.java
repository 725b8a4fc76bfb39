/*
 * Compares two objects according to kind: kind 3 reads them as Files, any other kind as Triples
 * whose third values are compared.
 */
package comparators;

import java.io.File;
import java.util.Comparator;

import kotlin.Triple;
import kotlin.comparisons.ComparisonsKt;

/** Kind 3: files newest first. Kind 4: (offset, shift, score) candidates by score, highest first. */
public final class IndexComparator implements Comparator {
    public final int kind;

    public IndexComparator(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object a, Object b) {
        switch (this.kind) {
            case 3:
                // b is passed before a, which reverses the natural order and gives descending
                // lastModified or score.
                return ComparisonsKt.compareValues(((File) b).lastModified(), ((File) a).lastModified());
            default:
                return ComparisonsKt.compareValues((Comparable) ((Triple) b).getThird(), (Comparable) ((Triple) a).getThird());
        }
    }
}
