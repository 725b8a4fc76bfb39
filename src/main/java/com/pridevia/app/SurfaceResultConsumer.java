/*
 * Consumer passed to SurfaceRequest.provideSurface; it receives the request's Result and only
 * casts it.
 */
package com.pridevia.app;

import androidx.camera.core.SurfaceRequest;

public final class SurfaceResultConsumer implements androidx.core.util.Consumer {
    @Override
    public final void accept(Object obj) {
        SurfaceRequest.Result result = (SurfaceRequest.Result) obj;
    }
}
