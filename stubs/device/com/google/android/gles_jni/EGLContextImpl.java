// Stand-in for the device's EGLContextImpl, which EGL10 makes for EGL_NO_CONTEXT: android-all's
// starts the native GL binding, which only a device has.
package com.google.android.gles_jni;

import javax.microedition.khronos.egl.EGLContext;

public class EGLContextImpl extends EGLContext {
	/**
	 * Ignores the handle, unlike the device class.
	 */
	public EGLContextImpl(long context) {
	}
}
