// Stand-in for the action camera vendor SDK's bitmap image type.
package com.evsalor.pancam.customer.type;

import android.graphics.Bitmap;

public class ICatchGLImage {
    private final Bitmap picture;

    public ICatchGLImage(Bitmap picture) {
        this.picture = picture;
    }

    public Bitmap getPicture() {
        return picture;
    }
}
