// Stand-in for the action camera vendor SDK's render surface interface.
package com.evsalor.pancam.customer.surface;

import android.view.Surface;

public interface ICatchISurfaceContext {
    int getSurfaceID();

    Surface getSurface();

    void setViewPort(int x, int y, int w, int h);
}
