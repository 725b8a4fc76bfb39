package velrevel.glue;

import com.pridevia.app.velrevel.VelreVelActivity;

import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityComponent;
import dagger.hilt.codegen.OriginatingElement;
import dagger.hilt.internal.GeneratedEntryPoint;

/**
 * Hilt entry point on the activity component of VelreVelActivity; it declares no accessors.
 */
@InstallIn({ActivityComponent.class})
@OriginatingElement(topLevelClass=VelreVelActivity.class)
@GeneratedEntryPoint
public interface VelreVelEntryPoint {
}
