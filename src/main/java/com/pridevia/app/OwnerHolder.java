/*
 * Immutable wrapper holding a reference to one MainSurfaceTextureListener.
 */
package com.pridevia.app;

public final class OwnerHolder {
    public final MainSurfaceTextureListener owner;

    public OwnerHolder(MainSurfaceTextureListener owner) {
        this.owner = owner;
    }
}
