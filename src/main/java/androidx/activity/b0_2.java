/*
 * Routes a back press to the most recent eligible entry in a list, or to a fallback runnable, and
 * keeps a platform back callback registered only while some entry has its a flag set. a() handles
 * a back press, c() rescans the entries, and b() registers or unregisters the platform callback.
 * The flags g and f remember the last scan result and the registration state, so c() and b() act
 * only on changes.
 */
package androidx.activity;

import android.os.Build;
import android.window.OnBackInvokedCallback;
import android.window.OnBackInvokedDispatcher;

import androidx.fragment.app.l0_2;
import androidx.fragment.app.t0_2;

import collections.DequeList;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

public final class b0_2 {
    /**
     * Entry chosen ahead of time for the next a() call; a() clears it whether or not it is used.
     */
    public l0_2 c;
    /**
     * Platform dispatcher; until it is set, b() does nothing.
     */
    public OnBackInvokedDispatcher e;
    /**
     * True while d is registered with e, so b() neither registers twice nor unregisters a callback
     * that is not registered.
     */
    public boolean f;
    /**
     * Result of the last c() scan, telling whether any entry had a set.
     */
    public boolean g;
    /**
     * Runs from a() when no entry is selected; it may be null.
     */
    public final Runnable a;
    public final DequeList b;
    /**
     * Stays null below API 33, which makes b() do nothing.
     */
    public OnBackInvokedCallback d;

    public b0_2(Runnable backPressedFallback) {
        this.a = backPressedFallback;
        this.b = new DequeList();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // API 34 and above get a callback built from four handlers, while API 33 gets one
            // built from a single handler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                this.d = x_2.a.a(
                        new s_2(this, 0),
                        new s_2(this, 1),
                        new t_2(this, 0),
                        new t_2(this, 1));
            } else {
                this.d = v_2.a.a(new t_2(this, 2));
            }
        }
    }

    public final void a() {
        l0_2 selected = this.c;
        if (selected == null) {
            // falls back to the most recently added enabled callback
            List registeredCallbacks = this.b;
            // Iterating backwards from size() visits the newest entry first; with entries [X set,
            // Y unset], Y is skipped and X is chosen.
            ListIterator it = registeredCallbacks.listIterator(registeredCallbacks.size());
            while (it.hasPrevious()) {
                l0_2 candidate = (l0_2) it.previous();
                if (candidate.a) {
                    selected = candidate;
                    break;
                }
            }
        }
        // Cleared before acting, so a preset selection applies to one back press only.
        this.c = null;
        if (selected != null) {
            t0_2 fragmentManager = selected.d;
            // The rest is decided by selected.d: after y(true), its g.a() runs when its h.a is
            // false, and P() runs otherwise.
            fragmentManager.y(true);
            if (!fragmentManager.h.a) {
                fragmentManager.g.a();
                return;
            }

            fragmentManager.P();
            return;
        }
        // Reached only when no entry was preset and no entry has a set.
        Runnable runnable = this.a;
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void b(boolean hasEnabled) {
        OnBackInvokedDispatcher dispatcher = this.e;
        if (dispatcher != null) {
            OnBackInvokedCallback callback = this.d;

            if (callback != null) {
                v_2 registrar = v_2.a;
                // Example: with f false and hasEnabled true, the callback is registered with 0 and
                // f becomes true; a second call with true then does nothing.
                if (hasEnabled && !this.f) {
                    registrar.b(dispatcher, 0, callback);
                    this.f = true;
                } else if (!hasEnabled && this.f) {
                    registrar.c(dispatcher, callback);
                    this.f = false;
                }
            }
        }
    }

    public final void c() {
        boolean wasEnabled = this.g;
        boolean hasEnabled = false;
        DequeList registeredCallbacks = this.b;
        // An empty list skips the scan and leaves hasEnabled false.
        if (!(registeredCallbacks instanceof Collection) || !registeredCallbacks.isEmpty()) {
            Iterator it = registeredCallbacks.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                boolean isEnabled = ((l0_2) it.next()).a;
                // The scan stops at the first set entry, since one is enough for the result.
                if (isEnabled) {
                    hasEnabled = true;
                    break;
                }
            }
        }

        this.g = hasEnabled;
        // b() runs only when the result flips, and only on API 33 and above.
        if (hasEnabled != wasEnabled && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            this.b(hasEnabled);
        }
    }
}
