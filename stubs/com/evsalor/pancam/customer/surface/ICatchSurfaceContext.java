// Stand-in for the action camera vendor SDK's render surface: a Surface with an id and a viewport.
package com.evsalor.pancam.customer.surface;

import android.graphics.Rect;
import android.view.Surface;

import java.util.concurrent.atomic.AtomicInteger;

public class ICatchSurfaceContext implements ICatchISurfaceContext {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private final Surface surface;
    private final int surfaceID = NEXT_ID.getAndIncrement();
    private final Rect viewPort = new Rect();

    public ICatchSurfaceContext(Surface surface) {
        this.surface = surface;
    }

    @Override
    public int getSurfaceID() {
        return surfaceID;
    }

    @Override
    public Surface getSurface() {
        return surface;
    }

    @Override
    public void setViewPort(int x, int y, int w, int h) {
        viewPort.set(x, y, x + w, y + h);
    }

    public Rect getViewPort() {
        return new Rect(viewPort);
    }
}
