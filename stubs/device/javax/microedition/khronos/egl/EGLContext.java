// Stand-in for the device's EGLContext, put before android-all on the test classpath: android-all's
// starts the native EGL binding, which only a device has, as soon as EGL10 is touched.
package javax.microedition.khronos.egl;

/**
 * Lacks getEGL and getGL, unlike the real class.
 */
public abstract class EGLContext {
}
