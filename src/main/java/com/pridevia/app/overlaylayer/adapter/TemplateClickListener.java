/*
 * Handles template item clicks for two adapters. Which constructor is used fixes kind, and onClick
 * picks the handler from kind. The first constructor sets kind 0 and CustomTitleTemplateAdapter.
 * The second sets kind 1 and ScoreTemplateAdapter, and stores its ScoreConfig in the
 * CustomerTitleConfig field.
 */
package com.pridevia.app.overlaylayer.adapter;

import android.view.View;

import androidx.recyclerview.widget.m0_2;

import com.pridevia.app.overlaylayer.config.CustomerTitleConfig;
import com.pridevia.app.overlaylayer.config.ScoreConfig;

/**
 * Template item click listener; kind 0 dispatches to CustomTitleTemplateAdapter, any other kind to ScoreTemplateAdapter.
 */
public final class TemplateClickListener implements View.OnClickListener {
    public final int position;
    public final m0_2 adapter;
    /**
     * In kind 1 this field holds a ScoreConfig. The assignment compiles only because ScoreConfig
     * is assignable to CustomerTitleConfig.
     */
    public final CustomerTitleConfig config;

    public TemplateClickListener(CustomTitleTemplateAdapter adapter, CustomerTitleConfig config, int position) {
        this.kind = 0;
        this.adapter = adapter;
        this.config = config;
        this.position = position;
    }

    @Override
    public final void onClick(View view) {
        // The two handlers take their arguments in different orders, config then position against
        // position then config. Keep them as written when editing either handler.
        switch (kind) {
            case 0:
                CustomTitleTemplateAdapter.handleItemClick((CustomTitleTemplateAdapter) adapter, config, position, view);
                return;
            default:
                // The cast back to ScoreConfig holds only because kind 1 is set by the constructor
                // that receives a ScoreConfig.
                ScoreTemplateAdapter.onTemplateClick((ScoreTemplateAdapter) adapter, position, (ScoreConfig) config, view);
                return;
        }
    }

    public final int kind;
    /**
     * The position comes before the config here, unlike the first constructor. Callers choose the
     * kind by the argument types they pass.
     */
    public TemplateClickListener(ScoreTemplateAdapter adapter, int position, ScoreConfig config) {
        this.kind = 1;
        this.adapter = adapter;
        this.position = position;
        this.config = config;
    }
}
