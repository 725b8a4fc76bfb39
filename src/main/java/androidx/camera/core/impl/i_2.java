/*
 * Lets one class serve as three UseCaseAttachState filters, choosing the static predicate by
 * filterType.
 */
package androidx.camera.core.impl;

public final class i_2 implements UseCaseAttachState.AttachStateFilter {

    public final int filterType;

    public i_2(int filterType) {
        this.filterType = filterType;
    }

    @Override
    public final boolean filter(UseCaseAttachState.UseCaseAttachInfo info) {
        // Values other than 0 and 1, such as 2 or -1, all use UseCaseAttachState.a.
        switch (this.filterType) {
            case 0:
                return UseCaseAttachState.b(info);
            case 1:
                return UseCaseAttachState.c(info);
            default:
                return UseCaseAttachState.a(info);
        }
    }
}
