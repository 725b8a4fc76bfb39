/*
 * Stores a template in the older pixel-based JSON form under the "mode" preferences file, then
 * reads templates through AndroidTemplateRepository. It checks that the result is a LayerTemplate
 * with normalized rects and a typed video source, and that the old entry is removed. The Gson
 * instance registers VideoSourceTypeAdapter so VideoSource values can be read and written.
 */
package com.pridevia.app.data.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;
import com.google.gson.GsonBuilder;
import com.pridevia.core.domain.entity.LayerRect;
import com.pridevia.core.domain.entity.LayerTemplate;
import com.pridevia.core.domain.entity.VideoSource;
import com.pridevia.core.domain.serialization.VideoSourceTypeAdapter;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AndroidTemplateRepositoryTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final com.google.gson.Gson gson = new GsonBuilder().registerTypeAdapter(VideoSource.class, new VideoSourceTypeAdapter()).create();

    /**
     * Registers the application with the blankj Utils library, which its SPUtils helpers rely on,
     * and then builds the repository.
     */
    private AndroidTemplateRepository repository() {
        Utils.init(app);
        return new AndroidTemplateRepository(app, gson);
    }

    @Test
    public void migratesLegacyPixelTemplatesToNormalizedRects() {
        // Worked migration: width 1000 and "heith" 500 give landscape. The first layer maps x
        // 250/1000 = 0.25, y 0, w 500/1000 = 0.5 and h 250/500 = 0.5, and its Type value becomes a
        // Video source. The second entry carries only x and is dropped, leaving one layer.
        SPUtils.getInstance("mode").put("old", "{\"name\":\"legacy\",\"width\":1000,\"heith\":500,"
                + "\"list\":[{\"Type\":\"视频\",\"x\":250,\"y\":0,\"w\":500,\"h\":250},{\"x\":1}]}");
        LayerTemplate migrated = repository().getTemplates().getValue().get(0);
        assertEquals("legacy", migrated.getName());
        assertEquals(LayerTemplate.Orientation.LANDSCAPE, migrated.getOrientation());
        assertEquals(new LayerRect(0.25f, 0f, 0.5f, 0.5f), migrated.getLayers().get(0).getRect());
        assertTrue(migrated.getLayers().get(0).getSource() instanceof VideoSource.Video);
        assertEquals(1, migrated.getLayers().size());
        // The whole preferences file is empty afterwards, so the legacy entry cannot be migrated a
        // second time.
        assertTrue(SPUtils.getInstance("mode").getAll().isEmpty());
    }
}
