/*
 * Stand-in for CameraX's PreviewView (the camera can't run here): a plain view that offers the
 * surface provider Preview is given; nothing is drawn into it.
 */
package androidx.camera.view

import android.content.Context
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    val surfaceProvider = object : Preview.SurfaceProvider {}
}
