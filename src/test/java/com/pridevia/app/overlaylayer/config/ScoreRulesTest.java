/*
 * Exercises the Kotlin rule objects behind score overlays: clock stepping and capping, decimal
 * count stepping, count-mode value and unit display, and basketball combined-score syncing and
 * default migration. It also covers per-sport placements and text shrinking to a box. Each case
 * builds a ScoreConfig, registers text elements on it with the text helper, and reads back what a
 * rule wrote. The default locale is reset before every test because one case switches it, and
 * Locale.setDefault outlives a single test.
 */
package com.pridevia.app.overlaylayer.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.pridevia.app.overlaylayer.bean.LayerElement;
import com.pridevia.app.overlaylayer.bean.LayerElementType;
import com.pridevia.app.overlaylayer.bean.LayerTextElement;
import com.pridevia.app.overlaylayer.widget.TextFitRules;
import java.util.Locale;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Score counting, score template style, text size and text fitting rules. */
@RunWith(RobolectricTestRunner.class)
public class ScoreRulesTest {
    /**
     * Kotlin object singletons, reached from Java through INSTANCE.
     */
    private final ScoreCountRules count = ScoreCountRules.INSTANCE;
    private final ScoreTemplateStyleRules style = ScoreTemplateStyleRules.INSTANCE;

    @Before
    public void setLocale() {
        Locale.setDefault(Locale.US);
    }

    /**
     * The id is the type's ordinal plus 10, so elements of different types never share an id
     * within one config. addOrUpdateElement stores the element in the config, so the rules find it
     * by type.
     */
    private static LayerTextElement text(ScoreConfig config, LayerElementType type, String value, float size) {
        LayerTextElement element = new LayerTextElement();
        element.setId(type.ordinal() + 10);
        element.setType(type);
        element.setText(value);
        element.setTextSize(size);
        config.addOrUpdateElement(element);
        return element;
    }

    @Test
    public void gameClockStepsAndCaps() {
        // Asserted cases: (500, 60,000, DESC, true) gives 0, not a negative time. (-5, ASC, true)
        // gives 1,000. (59,500, 60,000, DESC, false) stops at the 60,000 cap. (99,000, 0, ASC,
        // false) gives 100,000, so a zero limit applies no cap there.
        assertEquals(0L, count.nextKeepTime(500, 60_000, CountDownType.TYPE_DESC, true));
        assertEquals(2_000L, count.nextKeepTime(-5, 60_000, CountDownType.TYPE_ASC, true) + 1_000);
        assertEquals(60_000L, count.nextKeepTime(59_500, 60_000, CountDownType.TYPE_DESC, false));
        assertEquals(100_000L, count.nextKeepTime(99_000, 0, CountDownType.TYPE_ASC, false));

        ScoreConfig config = new ScoreConfig();
        config.setCountDownType(CountDownType.TYPE_DESC);
        config.setCountDownTime(90_000);
        // With keep time unset, a descending clock shows the full 90,000 countdown. Once keep time
        // is 30,000, that value is shown instead.
        assertEquals(90_000L, count.displayTimeMillis(config));
        config.setKeepTime(30_000);
        assertEquals(30_000L, count.displayTimeMillis(config));
        // A negative selection resets both the countdown time and the keep time to 0.
        count.applySelectedCountTime(config, -1);
        assertEquals(0L, config.getCountDownTime());
        assertEquals(0L, config.getKeepTime());
    }

    @Test
    public void countValueStepsRoundToTheUnit() {
        // Stepping 2.5 by 0.05 reads "2.6", and by 0.01 reads "2.51". Whole units drop the
        // decimal, so 2.7 up by 1 reads "3" and 0.5 down by 1 reads "0". Text that is not a number
        // reads "1" after one step up.
        assertEquals("2.6", count.nextCountValue("2.5", 1, 0.05f));
        assertEquals("2.51", count.nextCountValue("2.5", 1, 0.01f));
        assertEquals("3", count.nextCountValue("2.7", 1, 1f));
        assertEquals("0", count.nextCountValue("0.5", -1, 1f));
        assertEquals("1", count.nextCountValue("abc", 1, 1f));
        // Under a comma locale the value is still written so that the next step reads it.
        Locale.setDefault(Locale.GERMANY);
        // Two 0.1 steps from 2.5 end at "2.7" only if the first result is written with a '.' that
        // the second call can parse under a comma-decimal locale.
        assertEquals("2.7", count.nextCountValue(count.nextCountValue("2.5", 1, 0.1f), 1, 0.1f));
    }

    @Test
    public void countModeShowsValueWithUnitOnce() {
        ScoreConfig config = new ScoreConfig();
        config.setType(ScoreType.TYPE_COUNT);
        LayerTextElement unit = text(config, LayerElementType.TYPE_SCORE_VISIT, "km", 20f);
        // Creates the value element with id 4, x scale 0.56 and COUNT_TEXT_SIZE. The second call
        // returns the same object instead of adding another element.
        LayerTextElement value = count.ensureCountValueElement(config);
        assertEquals(4, value.getId());
        assertEquals(0.560f, value.getXScale(), 0f);
        assertEquals(ScoreCountRules.COUNT_TEXT_SIZE, value.getTextSize(), 0f);
        assertSame(value, count.ensureCountValueElement(config));

        value.setText(" ");
        // A blank value shows as "0" and is joined to the unit on the unit element. The value
        // element itself shows empty, so the number appears only once.
        assertEquals("0km", count.displayTextForCountElement(config, unit));
        value.setText("12");
        assertEquals("", count.displayTextForCountElement(config, value));
        // Soccer joins the two scores with '-', while count mode has no popup text.
        assertEquals("12-3", count.popupScoreText("12", "3", ScoreType.TYPE_SOCCER));
        assertEquals("", count.popupScoreText("12", "3", ScoreType.TYPE_COUNT));

        // Only count scores take the frame-derived minimum size.
        assertEquals(26f, ScoreLayerTextSizeRules.INSTANCE.displayTextSize(config, unit, 40f), 0.001f);
        config.setType(ScoreType.TYPE_SOCCER);
        assertEquals(20f, ScoreLayerTextSizeRules.INSTANCE.displayTextSize(config, unit, 40f), 0f);
        assertEquals("12", count.displayTextForCountElement(config, value));
    }

    @Test
    public void basketballCombinedScoreAndMigration() {
        ScoreConfig config = new ScoreConfig();
        config.setType(ScoreType.TYPE_BASKETBALL);
        LayerTextElement home = text(config, LayerElementType.TYPE_SCORE_MAIN_SCORE, "12", 66f);
        text(config, LayerElementType.TYPE_SCORE_VISIT_SCORE, "9", 66f);
        LayerTextElement combined = text(config, LayerElementType.TYPE_SCORE_SCORE, "", 78f);
        // Writes "home-visitor", here "12-9", into the combined element and hides the separate
        // home score.
        style.syncBasketballCombinedScore(config);
        assertEquals("12-9", combined.getText());
        assertFalse(home.isVisible());

        LayerTextElement team = text(config, LayerElementType.TYPE_SCORE_MAIN, "A", 56f);
        team.setYScale(0.33f);
        team.setHeightScale(0.36f);
        LayerTextElement edited = text(config, LayerElementType.TYPE_SCORE_VISIT, "B", 40f);
        LayerElement tag = text(config, LayerElementType.TYEP_SCORE_VISIT_TAG, "", 10f);
        tag.setXScale(0.93f);
        // The team element at 56 with y 0.33 and height 0.36 becomes 85, 0.26 and 0.46. The
        // visitor name already at 40 keeps 40, and the tag at x 0.93 moves to 0.90.
        style.applyBasketballDefaultMigration(config);
        assertEquals(85f, team.getTextSize(), 0f);
        assertEquals(0.26f, team.getYScale(), 0f);
        assertEquals(0.46f, team.getHeightScale(), 0f);
        assertEquals(40f, edited.getTextSize(), 0f);
        assertEquals(0.90f, tag.getXScale(), 0f);

        ScoreConfig soccer = new ScoreConfig();
        LayerTextElement soccerTeam = text(soccer, LayerElementType.TYPE_SCORE_MAIN, "A", 56f);
        // A new ScoreConfig with no type set keeps 56, so the migration only touches basketball
        // configs.
        style.applyBasketballDefaultMigration(soccer);
        assertEquals(56f, soccerTeam.getTextSize(), 0f);

        // Index 0 and index 5 map to the two label strings shown.
        assertEquals("第1节", style.basketballTitleLabel(0));
        assertEquals("TO 2", style.basketballTitleLabel(5));
        LayerElement placed = new LayerElement();
        // The baseball placement for the second home score hides the element. A null placement
        // then leaves it hidden rather than resetting it to visible.
        style.applyPlacement(placed, style.baseballPlacement(LayerElementType.TYPE_SCORE_MAIN_SCORE_SECOND));
        assertFalse(placed.isVisible());
        style.applyPlacement(placed, null);
        assertFalse(placed.isVisible());
        assertTrue(style.badmintonPlacement(LayerElementType.TYPE_SCORE_MAIN).getVisible());
    }

    @Test
    public void textFitsItsBoxWithinTheMinimum() {
        TextFitRules fit = TextFitRules.INSTANCE;
        // The traces match scaling by box over measured size on the tighter axis: 20·150/200 = 15
        // and 20·20/40 = 10. 20·10/1000 would be 0.2 but stops at the minimum 8. Text that already
        // fits, or measures 0 wide, keeps 20. A start size of 6, below the minimum, comes back as
        // 6.
        assertEquals(15f, fit.fittedTextSize(20f, 200f, 10f, 150f, 100f, 8f), 0.001f);
        assertEquals(10f, fit.fittedTextSize(20f, 100f, 40f, 500f, 20f, 8f), 0.001f);
        assertEquals(8f, fit.fittedTextSize(20f, 1000f, 10f, 10f, 100f, 8f), 0f);
        assertEquals(20f, fit.fittedTextSize(20f, 10f, 10f, 500f, 500f, 8f), 0f);
        assertEquals(20f, fit.fittedTextSize(20f, 0f, 10f, 5f, 500f, 8f), 0f);
        assertEquals(6f, fit.fittedTextSize(6f, 1000f, 10f, 10f, 100f, 8f), 0f);
    }
}
