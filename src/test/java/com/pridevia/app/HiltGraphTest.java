/*
 * Checks that the app's Hilt graph and the platform bridge share their objects. The first test
 * reads the generated application component's providers and asserts that each returns the same
 * object that the bridge singleton and the application hold. The second builds a view model
 * through an activity's Hilt factory and checks that it works on the bridge's surface.
 * HostActivity supplies the activity-level component and factory that ViewModelProvider needs, so
 * no screen of the app is launched.
 */
package com.pridevia.app;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.activity.ComponentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.pridevia.app.bridge.PlatformBridge;
import com.pridevia.app.ui.director.DirectorViewModel;
import com.pridevia.core.domain.entity.CompositingLayer;
import com.pridevia.core.domain.entity.LayerRect;
import com.pridevia.core.domain.entity.Rotation;
import com.pridevia.core.domain.entity.VideoSource;

import dagger.hilt.android.internal.lifecycle.DefaultViewModelFactories;
import dagger.hilt.android.internal.managers.ActivityComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = PrideViaApp.class)
public class HiltGraphTest {

    /** An activity wired to Hilt the way GeneratedComponentActivity is, without Main5Activity's inject(). */
    public static class HostActivity extends ComponentActivity implements GeneratedComponentManagerHolder {
        private final ActivityComponentManager manager = new ActivityComponentManager(this);

        @Override
        public ActivityComponentManager componentManager() {
            return manager;
        }

        @Override
        public Object generatedComponent() {
            return manager.generatedComponent();
        }

        @Override
        public ViewModelProvider.Factory getDefaultViewModelProviderFactory() {
            // Wrapping the default factory is what makes ViewModelProvider(this) build Hilt view
            // models from the graph; without it only the plain default factory would be used.
            return DefaultViewModelFactories.getActivityFactory(this, super.getDefaultViewModelProviderFactory());
        }
    }

    @Test
    public void appStartStoresTheGraphsBridge() {
        PrideViaApp app = (PrideViaApp) RuntimeEnvironment.getApplication();
        ApplicationComponentImpl graph = (ApplicationComponentImpl) app.generatedComponent();
        PlatformBridge bridge = PlatformBridge.getInstance();
        // Each assertSame checks identity: the graph's provider and the bridge must hand out one
        // instance, so a second object made by either side fails here.
        assertSame(graph.platformBridgeProvider.get(), bridge);
        assertSame(app.platformBridge, bridge);
        assertSame(graph.platformSurfaceProvider.get(), bridge.getPlatformSurface());
        assertSame(graph.recordingProvider.get(), bridge.getPlatformRecording());
        assertSame(graph.videoEngineProvider.get(), bridge.getVideoEngine());
        assertSame(graph.actionCameraProvider.get(), bridge.getActionCamera());
        assertSame(graph.templateRepositoryProvider.get(), bridge.getTemplateRepository());
    }

    @Test
    public void activityFactoryBuildsDirectorViewModelOnTheGraphsSurface() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).create().get();
        DirectorViewModel viewModel = new ViewModelProvider(activity).get(DirectorViewModel.class);
        assertSame(PlatformBridge.getInstance().getPlatformSurface(), viewModel.getPlatformSurface());
        // The activity's ViewModelStore keeps the first view model, so a second lookup on the same
        // activity must return that same instance.
        assertSame(viewModel, new ViewModelProvider(activity).get(DirectorViewModel.class));
        // An empty handle is filled in by AndroidPlatformSurface.addLayer.
        CompositingLayer added = viewModel.addLayer(new CompositingLayer("", new VideoSource.Image("i", "img", ""),
                LayerRect.Companion.getFULL(), Rotation.R0, 1f, true, false));
        assertTrue(added.getHandle().startsWith("layer_"));
    }
}
