/*
 * Launches each overlay editor activity through Robolectric with and without an input config,
 * presses its OK view, and checks the config returned in the result intent. It also checks that
 * each editor's position in LayerType matches its class and request code. A second test works the
 * score editor directly: it switches templates, raises a trial score in a dialog, nudges the
 * position and checks what is kept.
 */
package com.pridevia.app.overlaylayer.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import com.pridevia.app.overlaylayer.bean.LayerElementType;
import com.pridevia.app.overlaylayer.bean.LayerTextElement;
import com.pridevia.app.overlaylayer.config.CustomerTitleConfig;
import com.pridevia.app.overlaylayer.config.ImageLayerConfig;
import com.pridevia.app.overlaylayer.config.LayerConfig;
import com.pridevia.app.overlaylayer.config.ScoreConfig;
import com.pridevia.app.overlaylayer.config.ScoreType;
import com.pridevia.app.overlaylayer.config.TextLayerConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.Serializable;

import live.yidaobo.app.R;
import overlay.LayerType;

@RunWith(RobolectricTestRunner.class)
public class OverlayEditorsTest {

    /**
     * Builds the intent with "isLandSpace" false and an optional "data" extra, clicks the OK view,
     * and requires finishing, RESULT_OK and a non-null "data" Serializable. The class name is used
     * as the assertion message to identify the failing editor. The controller is destroyed before
     * returning, so each editor is torn down before the next one starts.
     */
    private static <T extends Activity> Serializable editAndOk(Class<T> cls, LayerConfig in, int okId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("isLandSpace", false);
        if (in != null) intent.putExtra("data", in);
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        T activity = controller.get();
        activity.findViewById(okId).performClick();
        assertTrue(cls.getSimpleName(), activity.isFinishing());
        assertEquals(cls.getSimpleName(), Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Serializable out = shadowOf(activity).getResultIntent().getSerializableExtra("data");
        assertNotNull(cls.getSimpleName(), out);
        controller.destroy();
        return out;
    }

    @Test
    public void everyEditorReturnsItsConfigWithAndWithoutInput() {
        // The five arrays are parallel, and their index also indexes LayerType.values(), so these
        // lists must follow the enum's declaration order. Request codes run from 1010 upward by
        // that index.
        Class<?>[] classes = {ScoreLayerActivity.class, CustomTitleLayerActivity.class, TimeLayerActivity.class,
                TextLayerActivity.class, TagLayerActivity.class};
        int[] okIds = {R.id.ol_score_edit_ok_text, R.id.ol_ct_ok_text, R.id.ol_time_ok_text, R.id.ol_editor_ok_text, R.id.ol_tag_ok_text};
        Class<?>[] outTypes = {ScoreConfig.class, CustomerTitleConfig.class, TextLayerConfig.class, TextLayerConfig.class, ImageLayerConfig.class};
        LayerConfig[] inputs = {scoreTemplates().get(1), utils.AppUtils.getConfigList(RuntimeEnvironment.getApplication()).get(1), timeConfig(), new TextLayerConfig(), new ImageLayerConfig()};
        for (int i = 0; i < classes.length; i++) {
            @SuppressWarnings("unchecked") Class<? extends Activity> cls = (Class<? extends Activity>) classes[i];
            assertEquals(cls, LayerType.values()[i].getEditorClass());
            assertEquals(1010 + i, LayerType.values()[i].getRequestCode());
            // The first pass, with no input, checks that each editor builds a default config of
            // the expected type on its own.
            assertTrue(outTypes[i].isInstance(editAndOk(cls, null, okIds[i])));
            LayerConfig in = inputs[i];
            // The x scale of 0.25 must come back within 0.02, which allows for small adjustments
            // the editor makes. The exact class check keeps the float opacity to plain
            // ImageLayerConfig inputs.
            in.setXScale(0.25f);
            if (in instanceof TextLayerConfig) ((TextLayerConfig) in).setAlpha(200);
            if (in.getClass() == ImageLayerConfig.class) ((ImageLayerConfig) in).setAlpha(0.8f);
            LayerConfig out = (LayerConfig) editAndOk(cls, in, okIds[i]);
            assertEquals(cls.getSimpleName(), 0.25f, out.getXScale(), 0.02f);
            assertTrue(cls.getSimpleName(), out.getDisplay());
            // White text and the opacity come back as they went in.
            if (out instanceof TextLayerConfig) {
                // Every text-based result comes back white, with the 200 alpha it was given.
                assertEquals(cls.getSimpleName(), android.graphics.Color.WHITE, ((TextLayerConfig) out).getTextColor());
                assertEquals(cls.getSimpleName(), 200, ((TextLayerConfig) out).getAlpha());
            }
            if (out.getClass() == ImageLayerConfig.class) assertEquals(0.8f, ((ImageLayerConfig) out).getAlpha(), 0.01f);
        }
    }

    private static TextLayerConfig timeConfig() {
        TextLayerConfig config = new TextLayerConfig();
        config.setTextFormat("HH:mm:ss");
        return config;
    }

    private static java.util.List<ScoreConfig> scoreTemplates() {
        return ScoreTemplatesKt.scoreTemplates();
    }

    @Test
    public void scoreEditorSwitchesTemplateKeepsTeamNamesAndTriesScores() {
        // The home team name "Reds" is set on the soccer template at index 0, and the test then
        // switches to the template at index 1.
        ScoreConfig soccer = scoreTemplates().get(0);
        ((LayerTextElement) soccer.getElementByType(LayerElementType.TYPE_SCORE_MAIN)).setText("Reds");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScoreLayerActivity.class).putExtra("data", soccer);
        ScoreLayerActivity activity = Robolectric.buildActivity(ScoreLayerActivity.class, intent).setup().get();
        RecyclerView templates = activity.findViewById(R.id.ol_score_templates);
        // Idling lets the template list bind its rows before the holder at position 1 is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        templates.findViewHolderForAdapterPosition(1).itemView.performClick();
        TextView tryScore = activity.findViewById(R.id.ol_score_edit_try);
        tryScore.performClick();
        // The trial score dialog's home plus button raises the shown score to "1-0".
        ShadowDialog.getLatestDialog().findViewById(R.id.ol_score_main_plus).performClick();
        assertEquals("1-0", tryScore.getText().toString());
        // The right d-pad press moves the layer, which is checked at the end as the soccer
        // template's x scale plus 0.003.
        activity.findViewById(R.id.ol_score_edit_dpad_right).performClick();
        activity.findViewById(R.id.ol_score_edit_ok_text).performClick();
        ScoreConfig out = (ScoreConfig) shadowOf(activity).getResultIntent().getSerializableExtra("data");
        // The result takes the new template's type and countdown but keeps the team name typed on
        // the old one, both in the config and in the name field.
        assertEquals(ScoreType.TYPE_BASKETBALL, out.getType());
        assertEquals("Reds", ((LayerTextElement) out.getElementByType(LayerElementType.TYPE_SCORE_MAIN)).getText());
        assertEquals("Reds", ((TextView) activity.findViewById(R.id.ol_score_edit_main_name)).getText().toString());
        assertEquals(630_000L, out.getCountDownTime());
        assertEquals(soccer.getXScale() + 0.003f, out.getXScale(), 1e-5f);
    }
}
