/*
 * Tests the GameView that GameActivity places in its content view. It reaches GLSurfaceView's
 * private renderer, config chooser and context factory by reflection and calls them directly,
 * since the tests have no real GL surface. Engine calls are read back from ShadowGameLib, through
 * GameActivityTest.sent and through posted, which rebuilds byte streams from one-byte calls. egl
 * builds an EGL10 proxy that offers Config objects and captures context attributes, so the
 * chooser's pick and the factory's request can be checked.
 */
package com.brivobex.onezero;

import static com.brivobex.onezero.GameActivityTest.sent;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameViewTest {
	GameActivity activity;
	GameView view;

	@Before
	public void launch() {
		// Reset runs before launch, since launch itself clears only the calls list and not the
		// poll answers.
		ShadowGameLib.reset();
		activity = GameActivityTest.launch().get();
		view = (GameView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** A part that GLSurfaceView keeps in a private field: the renderer, the config chooser or the context factory. */
	@SuppressWarnings("unchecked")
	<T> T part(String field) throws Exception {
		// getDeclaredField searches only GLSurfaceView itself, where these fields live, not the
		// GameView subclass.
		Field f = GLSurfaceView.class.getDeclaredField(field);
		f.setAccessible(true);
		return (T) f.get(view);
	}

	/** The bytes that the engine received by call 6 with the given y, checked to come from the last index down. */
	static byte[] posted(int y) {
		List<int[]> posts = new ArrayList<>();
		// Call 6 carries one byte in w and its index in x, and y selects the stream.
		for (int[] c : ShadowGameLib.calls) if (c[0] == 6 && c[3] == y) posts.add(c);
		byte[] bytes = new byte[posts.size()];
		for (int i = 0; i < bytes.length; i++) {
			// The highest index must come first: with three bytes, the calls carry indexes 2, 1, 0
			// in that order.
			assertEquals(bytes.length - 1 - i, posts.get(i)[2]);
			// The byte cast keeps the low eight bits, so a byte sent either sign-extended or
			// unsigned maps back to the same value.
			bytes[posts.get(i)[2]] = (byte) posts.get(i)[1];
		}
		return bytes;
	}

	@Test
	public void surfacePostsDataReportsSizeOnceAndDrawsFrames() throws Exception {
		GLSurfaceView.Renderer renderer = part("mRenderer");
		renderer.onSurfaceCreated(null, null);
		// Creating the surface posts the files directory path as UTF-8 under y -1, and the
		// assets/assets file's bytes under y 0.
		byte[] path = activity.getFilesDir().getAbsolutePath().getBytes(StandardCharsets.UTF_8);
		assertArrayEquals(path, posted(-1));
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/assets")), posted(0));
		renderer.onSurfaceChanged(null, 480, 800);
		assertTrue(sent(1, 480, 800, 0));
		ShadowGameLib.calls.clear();
		// A second size change on the same surface sends nothing; only after a new
		// onSurfaceCreated is the size reported again.
		renderer.onSurfaceChanged(null, 600, 900);
		assertTrue(ShadowGameLib.calls.isEmpty());
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 600, 900);
		assertTrue(sent(1, 600, 900, 0));
		renderer.onDrawFrame(null);
		assertTrue(sent(3, 0, 0, 0));
	}

	/**
	 * Pointer ids 0 and 3 at (10,20) and (30,40), so the second pointer's id differs from its
	 * index 1.
	 */
	static MotionEvent twoPointers(int action) {
		MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		properties[0].id = 0;
		properties[1].id = 3;
		coords[0].x = 10;
		coords[0].y = 20;
		coords[1].x = 30;
		coords[1].y = 40;
		return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesAreForwardedWithFoldedActions() {
		view.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 10, 20, 0));
		// A single move is sent as message 5 with action 2 and its coordinates.
		assertTrue(sent(5, 2, 10, 20));
		ShadowGameLib.calls.clear();
		// Pointer down at index 1 goes out once per pointer: pointer 0 as a move (2), and pointer
		// 3 with action 0 and its id in the upper bits, 3 << 8 = 768.
		view.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
		assertTrue(sent(5, 2, 10, 20));
		assertTrue(sent(5, 3 << 8, 30, 40));
		ShadowGameLib.calls.clear();
		view.onTouchEvent(twoPointers(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)));
		// Pointer up sends the lifted pointer as 1 + (3 << 8) = 769, while the other pointer is
		// still sent as a move, never as an up.
		assertTrue(sent(5, 1 + (3 << 8), 30, 40));
		assertTrue(sent(5, 2, 10, 20));
		assertFalse(sent(5, 1, 10, 20));
	}

	/**
	 * The order matches Config.sizes: sizes[i] answers ATTRIBUTES[i].
	 */
	static final int[] ATTRIBUTES = {EGL10.EGL_DEPTH_SIZE, EGL10.EGL_RED_SIZE, EGL10.EGL_GREEN_SIZE, EGL10.EGL_BLUE_SIZE, EGL10.EGL_ALPHA_SIZE};

	/** A config with its depth, red, green, blue and alpha sizes. */
	static class Config extends EGLConfig {
		final int[] sizes;

		Config(int... sizes) {
			this.sizes = sizes;
		}
	}

	/** An EGL that offers the given configs and keeps the attributes a context is created with. */
	static EGL10 egl(int[][] contextAttributes, Config... configs) {
		// Only three EGL methods get an answer; every other method returns null.
		return (EGL10) Proxy.newProxyInstance(EGL10.class.getClassLoader(), new Class<?>[] {EGL10.class}, (proxy, method, args) -> {
			switch (method.getName()) {
				case "eglChooseConfig":
					// A null array asks only for the count; otherwise the first args[3] configs
					// are copied in, and the count always goes out through args[4].
					if (args[2] != null) System.arraycopy(configs, 0, args[2], 0, (Integer) args[3]);
					((int[]) args[4])[0] = configs.length;
					return true;
				case "eglGetConfigAttrib":
					for (int i = 0; i < ATTRIBUTES.length; i++)
						if (ATTRIBUTES[i] == (Integer) args[2]) ((int[]) args[3])[0] = ((Config) args[1]).sizes[i];
					return true;
				case "eglCreateContext":
					// The list is captured through the one-element array, because the proxy cannot
					// hand it back to the test any other way.
					contextAttributes[0] = (int[]) args[3];
					return null;
				default:
					return null;
			}
		});
	}

	@Test
	public void configChooserTakesFirstDepthRgb565AndFactoryAsksForEs2() throws Exception {
		GLSurfaceView.EGLConfigChooser chooser = part("mEGLConfigChooser");
		Config rgb888 = new Config(16, 8, 8, 8, 0), noDepth = new Config(0, 5, 6, 5, 0), withAlpha = new Config(16, 5, 6, 5, 8);
		Config first = new Config(16, 5, 6, 5, 0), second = new Config(24, 5, 6, 5, 0);
		int[][] attributes = new int[1][];
		// rgb888, noDepth and withAlpha fail on colour, depth and alpha in turn, so the first
		// 16-depth RGB 565 config without alpha is taken, even though second has more depth.
		assertSame(first, chooser.chooseConfig(egl(attributes, rgb888, noDepth, withAlpha, first, second), null));
		assertNull(chooser.chooseConfig(egl(attributes, rgb888, noDepth, withAlpha), null));
		assertNull(chooser.chooseConfig(egl(attributes), null));

		GLSurfaceView.EGLContextFactory factory = part("mEGLContextFactory");
		factory.createContext(egl(attributes), null, null);
		// The list must end in EGL_NONE, which terminates an EGL attribute list.
		assertArrayEquals(new int[] {0x3098, 2, EGL10.EGL_NONE}, attributes[0]);
	}
}
