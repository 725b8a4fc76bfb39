package app.overlay;

import androidx.activity.p_2;

import com.pridevia.app.overlaylayer.config.ScoreConfig;
import com.pridevia.app.overlaylayer.timer.ScoreKeepTimeTimer;

import functions.NoArgFunction;

import lambdas.LambdaBase;

import lang.Unit;

import util.AppUtils;

import viewmodel.ViewModelExtras;

public final class TimerLambda extends LambdaBase implements NoArgFunction {
    /**
     * The fields are Object so one class serves both the score timer actions and the view model
     * extras fallback.
     */
    public final Object config;
    public final int kind;
    public final Object manager;

    public TimerLambda(OverlayLayerManager overlayLayerManager, int i, Object obj) {
        super(0);
        this.kind = i;
        this.manager = overlayLayerManager;
        this.config = obj;
    }

    public final Object runAction() {
        Unit unit = Unit.INSTANCE;
        switch (this.kind) {
            case 0: {
                OverlayLayerManager overlayManager = (OverlayLayerManager) this.manager;
                overlayManager.getClass();
                AppUtils.checkNotNullParameter((ScoreConfig) this.config, "config");
                ScoreKeepTimeTimer scoreKeepTimeTimer = (ScoreKeepTimeTimer) overlayManager.configCache.get(((ScoreConfig) this.config).getId());
                // Timers are created lazily and cached by config id. Repeated starts reuse one
                // timer instead of stacking new ones.
                if (scoreKeepTimeTimer == null) {
                    scoreKeepTimeTimer = new ScoreKeepTimeTimer((ScoreConfig) this.config, new androidx.fragment.app.i_2(1, overlayManager));
                    overlayManager.configCache.put(((ScoreConfig) this.config).getId(), scoreKeepTimeTimer);
                }
                scoreKeepTimeTimer.start();
                overlayManager.refreshViews();
                return unit;
            }
            case 1: {
                OverlayLayerManager overlayManager = (OverlayLayerManager) this.manager;
                overlayManager.getClass();
                AppUtils.checkNotNullParameter((ScoreConfig) this.config, "config");
                ScoreKeepTimeTimer scoreKeepTimeTimer2 = (ScoreKeepTimeTimer) overlayManager.configCache.get(((ScoreConfig) this.config).getId());
                // Stopping keeps the timer in the cache, so a later start resumes the same
                // instance.
                if (scoreKeepTimeTimer2 != null) {
                    scoreKeepTimeTimer2.stop();
                }
                overlayManager.refreshViews();
                return unit;
            }
            case 2: {
                OverlayLayerManager overlayManager = (OverlayLayerManager) this.manager;
                overlayManager.getClass();
                AppUtils.checkNotNullParameter((ScoreConfig) this.config, "config");
                ScoreKeepTimeTimer scoreKeepTimeTimer3 = (ScoreKeepTimeTimer) overlayManager.configCache.get(((ScoreConfig) this.config).getId());
                // Reports false when no timer was ever created for this config.
                return Boolean.valueOf(scoreKeepTimeTimer3 != null && scoreKeepTimeTimer3.isRunning());
            }
            default: {
                // Here manager is treated as a NoArgFunction and config as p_2. The defaults are
                // used when the producer is null or returns null.
                NoArgFunction extrasProducer = (NoArgFunction) this.manager;
                ViewModelExtras extras = extrasProducer != null ? (ViewModelExtras) extrasProducer.invoke() : null;
                return extras == null ? ((p_2) this.config).getDefaultViewModelCreationExtras() : extras;
            }
        }
    }

    @Override
    public final Object invoke() {
        // Every kind goes through runAction; the branch is chosen there.
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            default:
                return runAction();
        }
    }
}
