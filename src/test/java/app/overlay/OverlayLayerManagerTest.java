/*
 * Exercises the overlay layer manager under Robolectric through a real RecyclerView and the
 * dialogs it opens. The tests cover adding, dragging, hiding and deleting rows, the score dialog's
 * buttons and clock, and rendering layers through the bridge into a compositing surface.
 * Persistence is checked by what a second manager reads back. setUp wires the manager, adapter and
 * list together, and row idles the main looper before each lookup.
 */
package app.overlay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pridevia.app.overlaylayer.adapter.MainLayerAdapter;
import com.pridevia.app.overlaylayer.bean.LayerElementType;
import com.pridevia.app.overlaylayer.bean.LayerTextElement;
import com.pridevia.app.overlaylayer.config.LayerConfig;
import com.pridevia.app.overlaylayer.config.ScoreConfig;
import com.pridevia.app.overlaylayer.config.TextLayerConfig;
import com.pridevia.app.overlaylayer.editor.ScoreLayerActivity;
import com.pridevia.app.overlaylayer.editor.ScoreTemplatesKt;
import com.pridevia.app.overlaylayer.widget.DiaplayLayerViewGroup;
import com.pridevia.app.platform.AndroidActionCamera;
import com.pridevia.app.platform.AndroidCameraInput;
import com.pridevia.app.platform.AndroidMediaPlayer;
import com.pridevia.app.platform.AndroidPlatformSurface;
import com.pridevia.app.platform.AndroidPlatformSurfaceTest;
import com.pridevia.app.platform.AndroidUsbCamera;
import com.pridevia.app.platform.VideoEngine;
import com.pridevia.core.domain.entity.CompositingLayer;
import com.pridevia.core.domain.entity.LayerRect;
import com.pridevia.core.domain.entity.Rotation;
import com.pridevia.core.domain.entity.VideoSource;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;
import java.util.Locale;

import live.yidaobo.app.R;

@RunWith(RobolectricTestRunner.class)
public class OverlayLayerManagerTest {
    private Activity activity;
    private OverlayLayerManager manager;
    private RecyclerView list;

    @Before
    public void setUp() {
        // Fixes the default locale before anything is built, so texts such as 0.60kg and 10:27 are
        // compared in one format on every machine.
        Locale.setDefault(Locale.US);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new OverlayLayerManager(activity);
        MainLayerAdapter adapter = new MainLayerAdapter();
        // The adapter shows the manager's own layerConfigs list, so the rows reflect the manager's
        // changes.
        adapter.setDatas(manager.layerConfigs);
        adapter.setOnActionClickListener(new OverlayActionListener(manager));
        manager.adapter = adapter;
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // The list must be the content view so it is measured and laid out; otherwise
        // findViewHolderForAdapterPosition finds nothing.
        activity.setContentView(list);
    }

    private RecyclerView.ViewHolder row(int position) {
        // Runs queued main-looper work, such as layout after a data change, before the view holder
        // is looked up. The result is null for a row that is not laid out.
        shadowOf(Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position);
    }

    private static TextLayerConfig text(String value) {
        TextLayerConfig config = new TextLayerConfig();
        config.setValue(value);
        return config;
    }

    @Test
    public void addsReordersTogglesDeletesAndReadsBackAfterRestart() {
        // Three rows A, B, C. The drag swaps the first two to give B, A, C, clicking the first row
        // (now B) hides it, and the delete button on the third row removes C.
        manager.addLayer(text("A"));
        manager.addLayer(text("B"));
        manager.addLayer(text("C"));
        LayerSwipeCallback drag = new LayerSwipeCallback(manager);
        new ItemTouchHelper(drag).attachToRecyclerView(list);
        assertTrue(drag.onMove(list, row(0), row(1)));
        drag.clearView(list, row(1));
        row(0).itemView.performClick();
        row(2).itemView.findViewById(R.id.ol_iv_delete).performClick();
        // The trailing row opens the chooser, whose first entry starts the score editor for 1010.
        row(2).itemView.performClick();
        RecyclerView choices = ShadowDialog.getLatestDialog().findViewById(R.id.ol_rv_choose);
        // Dialog contents are not laid out on their own here. The chooser list is measured and
        // laid out by hand so a view holder exists at position 0.
        choices.measure(0, 0);
        choices.layout(0, 0, 300, 600);
        choices.findViewHolderForAdapterPosition(0).itemView.performClick();
        assertEquals(ScoreLayerActivity.class.getName(),
                shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // A second manager on the same activity reads what the first stored under
        // layer_configs_json, so this checks saved state rather than the list in memory.
        OverlayLayerManager restarted = new OverlayLayerManager(activity);
        String json = restarted.getPrefsProvider().getValue().getString("layer_configs_json", null);
        List<LayerConfig> saved = restarted.getGson().fromJson(json, new LayerListTypeToken().getType());
        // Two entries remain: C was deleted, and opening the score editor adds nothing. B comes
        // first and hidden, and A second and still shown.
        assertEquals(2, saved.size());
        assertEquals("B", saved.get(0).getValue());
        assertFalse(saved.get(0).getDisplay());
        assertEquals("A", saved.get(1).getValue());
        assertTrue(saved.get(1).getDisplay());
    }

    private static String textOf(ScoreConfig config, LayerElementType type) {
        return ((LayerTextElement) config.getElementByType(type)).getText();
    }

    /**
     * Adds the template as the last row and clicks that row's modify button, returning the dialog
     * it opens.
     */
    private Dialog openScoreDialog(ScoreConfig template) {
        manager.addLayer(template);
        row(manager.layerConfigs.size() - 1).itemView.findViewById(R.id.ol_iv_modify).performClick();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void scoreDialogCountsBySportAndRunsTheGameClock() {
        Dialog dialog = openScoreDialog(ScoreTemplatesKt.scoreTemplates().get(1));
        ScoreConfig basketball = (ScoreConfig) manager.layerConfigs.get(0);
        // Home goes 0 + 1 + 3 = 4. Visitors go 0 + 2 - 1 - 1 - 1, which must stop at 0 rather than
        // reach -1, giving 4-0.
        int[] clicks = {R.id.ol_score_main_plus, R.id.ol_score_main_plus3, R.id.ol_score_visit_plus2,
                R.id.ol_score_visit_minus, R.id.ol_score_visit_minus, R.id.ol_score_visit_minus};
        for (int id : clicks) dialog.findViewById(id).performClick();
        assertEquals("4-0", textOf(basketball, LayerElementType.TYPE_SCORE_SCORE));
        assertEquals("4", ((TextView) dialog.findViewById(R.id.ol_score_main_value)).getText().toString());

        dialog.findViewById(R.id.ol_score_start).performClick();
        // Advances the looper clock by three seconds while the game clock runs, so keep time is
        // 3000 ms and the time text reads 10:27.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(basketball.isStartKeepTime());
        assertEquals(3000L, basketball.getKeepTime());
        assertEquals("10:27", textOf(basketball, LayerElementType.TYPE_SCORE_TIME));
        // The second click stops the clock: after three more seconds, keep time is still 3000.
        dialog.findViewById(R.id.ol_score_start).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(3000L, basketball.getKeepTime());
        dialog.dismiss();

        Dialog fishing = openScoreDialog(ScoreTemplatesKt.scoreTemplates().get(6));
        // The fishing config is at index 1 because the basketball layer added first stays at index
        // 0.
        ScoreConfig gofish = (ScoreConfig) manager.layerConfigs.get(1);
        // Weights add 0.5 + 0.1 for 0.60kg, shown with two decimals; the visitor minus at zero
        // leaves 0.00kg.
        fishing.findViewById(R.id.ol_score_main_plus_point5).performClick();
        fishing.findViewById(R.id.ol_score_main_plus_point1).performClick();
        fishing.findViewById(R.id.ol_score_visit_minus).performClick();
        assertEquals("0.60kg", textOf(gofish, LayerElementType.TYPE_SCORE_MAIN_SCORE));
        assertEquals("0.00kg", textOf(gofish, LayerElementType.TYPE_SCORE_VISIT_SCORE));
    }

    @Test
    public void bridgeRendersTheLayersIntoTheSurfaceImageLayer() throws Exception {
        VideoEngine engine = new VideoEngine();
        engine.prepare(320, 180, 30, 1_000_000);
        AndroidPlatformSurface surface = new AndroidPlatformSurface(activity, new AndroidUsbCamera(activity),
                new AndroidCameraInput(activity), new AndroidMediaPlayer(activity), new AndroidActionCamera(activity));
        surface.init(engine.getVideoCore(), 320, 180);
        surface.setupCompositing();
        OverlayLayerBridge bridge = new OverlayLayerBridge(manager, new DiaplayLayerViewGroup(activity), surface, 320, 180);
        // The bridge draws into an image layer registered as overlay_scoreboard with a 1 by 1
        // placeholder bitmap, and its id goes to bridge.layerId.
        bridge.layerId = surface.addImageLayerBitmap(new CompositingLayer("overlay_scoreboard",
                new VideoSource.Image("overlay_scoreboard", "score", ""), LayerRect.Companion.getFULL(), Rotation.R0, 1f, true, false),
                Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        // Setting the callback before addLayer is what makes adding LIVE render through the
        // bridge.
        manager.callback = bridge::renderToGl;
        manager.addLayer(text("LIVE"));
        DiaplayLayerViewGroup offscreen = (DiaplayLayerViewGroup) bridge.lazyView.getValue();
        // The lazily made offscreen group takes the bridge's 320 by 180 size and holds one child,
        // the LIVE text layer.
        assertEquals(320, offscreen.getWidth());
        assertEquals(180, offscreen.getHeight());
        assertEquals(1, offscreen.getChildCount());
        // The layer reaches the surface asynchronously, so the test polls for it, and after
        // release it polls until no layers remain.
        AndroidPlatformSurfaceTest.waitFor("overlay layer", () -> surface.getLayerInfo("overlay_scoreboard") != null);
        bridge.release();
        AndroidPlatformSurfaceTest.waitFor("layer removal", () -> surface.getLayerCount() == 0);
        surface.release();
        engine.release();
    }
}
