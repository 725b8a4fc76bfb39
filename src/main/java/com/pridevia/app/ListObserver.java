/*
 * Observer that casts each emitted value to List and does nothing further with it.
 */
package com.pridevia.app;

import androidx.lifecycle.Observer;

import java.util.List;

public final class ListObserver implements Observer {
    @Override
    public final void onChanged(Object value) {
        List list = (List) value;
    }
}
