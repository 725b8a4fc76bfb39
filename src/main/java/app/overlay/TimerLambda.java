/*
 * Zero-argument callback whose kind picks an action. Kinds 0 to 2 start, stop or query the
 * ScoreKeepTimeTimer that OverlayLayerManager's configCache keeps for one ScoreConfig, keyed by
 * its id, and the start and stop kinds also refresh the views. Other kinds treat the manager field
 * as a producer of CreationExtras and fall back to an activity's default extras. invoke delegates
 * to runAction for every kind.
 */
package app.overlay;

import androidx.activity.ComponentActivity;

import com.pridevia.app.overlaylayer.config.ScoreConfig;
import com.pridevia.app.overlaylayer.timer.ScoreKeepTimeTimer;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import androidx.lifecycle.viewmodel.CreationExtras;

public final class TimerLambda extends Lambda implements Function0 {
    public final Object config;
    public final int kind;
    /**
     * Kinds 0 to 2 read this field as an OverlayLayerManager, and other kinds read it as a
     * Function0.
     */
    public final Object manager;

    public TimerLambda(OverlayLayerManager overlayLayerManager, int kind, Object config) {
        super(0);
        this.kind = kind;
        this.manager = overlayLayerManager;
        this.config = config;
    }

    public final Object runAction() {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                OverlayLayerManager overlayManager = (OverlayLayerManager) this.manager;
                overlayManager.getClass();
                Intrinsics.checkNotNullParameter((ScoreConfig) this.config, "config");
                ScoreKeepTimeTimer scoreKeepTimeTimer = (ScoreKeepTimeTimer) overlayManager.configCache.get(((ScoreConfig) this.config).getId());
                // A timer is created only on the first start for this id and then reused, so
                // repeated starts act on the same instance. Its tick callback refreshes the views.
                if (scoreKeepTimeTimer == null) {
                    scoreKeepTimeTimer = new ScoreKeepTimeTimer((ScoreConfig) this.config, tickedConfig -> {
                        overlayManager.refreshViews();
                        return Unit.INSTANCE;
                    });
                    overlayManager.configCache.put(((ScoreConfig) this.config).getId(), scoreKeepTimeTimer);
                }
                scoreKeepTimeTimer.start();
                overlayManager.refreshViews();
                return unit;
            }
            case 1: {
                OverlayLayerManager overlayManager = (OverlayLayerManager) this.manager;
                overlayManager.getClass();
                Intrinsics.checkNotNullParameter((ScoreConfig) this.config, "config");
                ScoreKeepTimeTimer scoreKeepTimeTimer = (ScoreKeepTimeTimer) overlayManager.configCache.get(((ScoreConfig) this.config).getId());
                // Stop leaves the timer in the cache, so a later start finds the same instance
                // again. When no timer exists yet, only the refresh runs.
                if (scoreKeepTimeTimer != null) {
                    scoreKeepTimeTimer.stop();
                }
                overlayManager.refreshViews();
                return unit;
            }
            case 2: {
                OverlayLayerManager overlayManager = (OverlayLayerManager) this.manager;
                overlayManager.getClass();
                Intrinsics.checkNotNullParameter((ScoreConfig) this.config, "config");
                ScoreKeepTimeTimer scoreKeepTimeTimer = (ScoreKeepTimeTimer) overlayManager.configCache.get(((ScoreConfig) this.config).getId());
                // A missing timer counts as not running, so a layer that was never started reports
                // false.
                return Boolean.valueOf(scoreKeepTimeTimer != null && scoreKeepTimeTimer.isRunning());
            }
            default: {
                Function0 extrasProducer = (Function0) this.manager;
                // A null producer, or a producer that returns null, both fall back to the
                // activity's default creation extras.
                CreationExtras extras = extrasProducer != null ? (CreationExtras) extrasProducer.invoke() : null;
                return extras == null ? ((ComponentActivity) this.config).getDefaultViewModelCreationExtras() : extras;
            }
        }
    }

    @Override
    public final Object invoke() {
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            default:
                return runAction();
        }
    }
}
