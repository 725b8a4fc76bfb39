/*
 * Routes a click on any of the score-adjust dialog's step buttons to one of fourteen static
 * handlers in ScoreAdjustDialog. The constructor captures eight values the handlers need (edit,
 * delete and read-only flags, the two AdjustRange bounds, the dialog and its title and value
 * views) plus an integer selector. onClick switches on that selector and passes all eight values,
 * followed by the clicked view, to the chosen handler. One class can therefore serve every step
 * button, with each button getting its own instance.
 */
package com.pridevia.app.overlaylayer.dialog;

import android.view.View;
import android.widget.TextView;

import model.AdjustRange;

/**
 * Holds no mutable state; the handler chosen and the arguments it receives are fixed when the
 * listener is built.
 */
public final class ScoreAdjustDialogClickListener implements View.OnClickListener {

    /**
     * Stores each argument as given, with no null or range checks. The selector is not validated,
     * so any value outside 0 to 12 silently selects the default handler rather than failing here.
     */
    public ScoreAdjustDialogClickListener(boolean allowEdit, boolean allowDelete, AdjustRange rangeMin, AdjustRange rangeMax, ScoreAdjustDialog dialog, TextView titleView, TextView valueView, boolean readOnly, int subClassSelector) {
        this.subClassSelector = subClassSelector;
        this.allowEdit = allowEdit;
        this.allowDelete = allowDelete;
        this.rangeMin = rangeMin;
        this.rangeMax = rangeMax;
        this.dialog = dialog;
        this.titleView = titleView;
        this.valueView = valueView;
        this.readOnly = readOnly;
    }

    @Override
    public void onClick(final View v) {
        // Each selector maps to exactly one handler, and the numbers are not in name order. For
        // example, 3 calls mainPlusPointFive and 4 calls visitMinusPointOne. Every branch ends
        // with return, so only one handler runs per click.
        switch (this.subClassSelector) {
            case 0: {
                ScoreAdjustDialog.visitPlusThree(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            case 1: {
                ScoreAdjustDialog.mainMinusPointOne(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            case 2: {
                ScoreAdjustDialog.mainPlusPointOne(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            case 3: {
                ScoreAdjustDialog.mainPlusPointFive(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            case 4: {
                ScoreAdjustDialog.visitMinusPointOne(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            case 5: {
                ScoreAdjustDialog.visitPlusPointOne(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            case 6: {
                ScoreAdjustDialog.visitPlusPointFive(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            case 7: {
                ScoreAdjustDialog.mainMinusOne(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            case 8: {
                ScoreAdjustDialog.mainPlusOne(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            case 9: {
                ScoreAdjustDialog.mainPlusTwo(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            case 10: {
                ScoreAdjustDialog.mainPlusThree(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            case 11: {
                ScoreAdjustDialog.visitMinusOne(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            case 12: {
                ScoreAdjustDialog.visitPlusOne(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
                return;
            }
            // Catches selector 13 and also any unexpected value, such as 14 or -1, so all of them
            // call visitPlusTwo.
            default: {
                ScoreAdjustDialog.visitPlusTwo(this.allowEdit, this.allowDelete, this.rangeMin, this.rangeMax, this.dialog, this.titleView, this.valueView, this.readOnly, v);
            }
        }
    }

    /**
     * The fields are public and final, so other code can read the captured values but never
     * reassign them after construction.
     */
    public final boolean allowEdit;
    public final boolean allowDelete;
    public final AdjustRange rangeMin;
    public final AdjustRange rangeMax;
    public final ScoreAdjustDialog dialog;
    public final TextView titleView;
    public final TextView valueView;
    public final boolean readOnly;
    /**
     * Chooses the branch in onClick. Callers must keep their numbering consistent with the switch
     * cases above.
     */
    public final int subClassSelector;
}
