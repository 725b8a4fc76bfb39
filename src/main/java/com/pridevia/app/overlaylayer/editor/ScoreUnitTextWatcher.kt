/*
 * Keeps a score layer's unit in step with typing: after each edit the text is stored in
 * config.unit, copied into gfVisitUnit, and the activity's preview is redrawn.
 */
package com.pridevia.app.overlaylayer.editor

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import com.pridevia.app.overlaylayer.config.ScoreConfig

class ScoreUnitTextWatcher(private var config: ScoreConfig, private var gfVisitUnit: EditText, private var activity: ScoreLayerActivity) :
    TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable?) {
        config.unit = s.toString()
        gfVisitUnit.setText(s.toString())
        activity.refreshPreview()
    }
}
