/*
 * Checks the foreground service lifecycle under Robolectric with the app's own application class.
 * After create and a start command, the service must hold the very PlatformBridge platform surface
 * and be in the foreground with NOTIFICATION_ID. Destroying it alone must end the foreground state
 * and remove the notification.
 */
package com.pridevia.app.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.pridevia.app.PrideViaApp;
import com.pridevia.app.bridge.PlatformBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowService;

@RunWith(RobolectricTestRunner.class)
@Config(application = PrideViaApp.class)
public class LiveForegroundServiceTest {

    @Test
    public void runsInTheForegroundWithTheInjectedSurfaceUntilStopped() {
        // startCommand(0, 1) passes flags 0 and start id 1, as if the system had started the
        // service once.
        ServiceController<LiveForegroundService> controller =
                Robolectric.buildService(LiveForegroundService.class).create().startCommand(0, 1);
        LiveForegroundService service = controller.get();
        ShadowService shadow = shadowOf(service);
        // assertSame requires the identical surface instance, not an equal one, so the service
        // shares the bridge's surface.
        assertSame(PlatformBridge.getInstance().getPlatformSurface(), service.platformSurface);
        assertEquals(LiveForegroundService.NOTIFICATION_ID, shadow.getLastForegroundNotificationId());
        assertFalse(shadow.isForegroundStopped());

        // Only destroy is called, so leaving the foreground and removing the notification must
        // happen in the service's own teardown.
        controller.destroy();
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadow.getNotificationShouldRemoved());
    }
}
