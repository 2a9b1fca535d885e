/*
 * Stand-in for the OpenGL side of the EasyWebCam plug-in's native library, which is not part of
 * this project. A Robolectric shadow of NativeGL (see StandInNatInterface): there is no GL here, so
 * the stand-in owns no external texture and gives 0.
 */
package standin;

import com.MineRix.EasyWebCam.NativeGL;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeGL.class)
public class StandInNativeGL {
    @Implementation
    protected static int getExternalTexture() {
        return 0;
    }
}
