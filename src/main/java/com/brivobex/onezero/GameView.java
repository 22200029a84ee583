/*
 * Renders through a GLSurfaceView set to an OpenGL ES 2 context and an RGB565 config with depth.
 * Drawing, surface sizing and touches are all passed to the native engine through GameLib.call. On
 * surface creation, the renderer posts the app files path and the bytes of the "assets" asset to
 * the engine. It then flags the next size change, so the engine gets its size call only after that
 * data.
 */
package com.brivobex.onezero;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.MotionEvent;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.opengles.GL10;

class GameView extends GLSurfaceView  {
	public GameView(Context context) {
		super(context);
		setEGLContextFactory(new ContextFactory());
		setEGLConfigChooser(new ConfigChooser());
		setRenderer(new Renderer(context));
	}

	private static class Renderer implements GLSurfaceView.Renderer {
		/**
		 * True from posting the data until the next onSurfaceChanged sends the size, so each
		 * surface creation posts the data again and is followed by exactly one size call.
		 */
		boolean creationFlag;
		/**
		 * Static, so it holds the context of the most recently built renderer.
		 */
		private static Context appContext;

		Renderer(Context context) {
			creationFlag = false;
			appContext = context;
		}

		public void onDrawFrame(GL10 gl) {
			GameLib.call(3, 0, 0, 0);
		}

		public void onSurfaceChanged(GL10 gl, int wSurf, int hSurf) {
			Log.println(Log.ASSERT,"EngineGame","onSurfaceChanged");
			if(creationFlag){
				GameLib.call(1, wSurf, hSurf, 0);
				creationFlag=false;
			}
		}

		public void onSurfaceCreated(GL10 gl, EGLConfig config) {
			int it,length,size;
			byte[] buffer=null;
			if(!creationFlag){
				String appPath=appContext.getFilesDir().getAbsolutePath();
				length=0;
				try{
					buffer = appPath.getBytes("UTF-8");
					length=appPath.length();
				}catch(UnsupportedEncodingException e){
				}
				// Bytes go last to first, each with its index; -1 as the last argument marks path
				// bytes and 0 marks asset bytes.
				for(it=length; it > 0; ){
					it--;
					// post character
					GameLib.call(6,buffer[it],it,-1);
				}
				// attempt to load assets file
				try(InputStream is = appContext.getAssets().open("assets")){
					size = is.available( );
					if( size > 0 ){
						buffer = new byte [size];
						is.read(buffer);
						Log.println(Log.ASSERT,"EngineGame","Assets loaded");
					}
				}catch(Throwable t){
					size = 0;
				}
				if( size > 0 ){
					for(it=size; it > 0; ){
						it--;
						// post character
						GameLib.call(6,buffer[it],it,0);
					}
					
					Log.println(Log.ASSERT,"EngineGame","STUFF posted!");
				}
				creationFlag=true;
			}
		}
	}
	
	private static class ContextFactory implements GLSurfaceView.EGLContextFactory {
		private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
			public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig eglConfig) {
				// Requests client version 2, i.e. an OpenGL ES 2 context.
				int[] attrib_list = {EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
				return egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, attrib_list);
			}
			public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
				egl.eglDestroyContext(display, context);
			}
	}
	
	private static class ConfigChooser implements GLSurfaceView.EGLConfigChooser  {
		private static int EGL_OPENGL_ES2_BIT = 4;

		public ConfigChooser() {
			// Minimum 4 bits per colour channel with ES 2 rendering; the exact 565 format is
			// picked later from the matches.
			mConfigAttribs =
					new int[] {
							EGL10.EGL_RED_SIZE, 4,
							EGL10.EGL_GREEN_SIZE, 4,
							EGL10.EGL_BLUE_SIZE, 4,
							EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
							EGL10.EGL_NONE
					};
		}

		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display)  {
			int[] num_config = new int[1];
			// The first query only counts matches; the second fills an array of that size. It
			// returns null when nothing matches.
			egl.eglChooseConfig(display, mConfigAttribs, null, 0, num_config);
			int numConfigs = num_config[0];
			if (numConfigs <= 0) {
				return null;
			}
			EGLConfig[] configs = new EGLConfig[numConfigs];
			egl.eglChooseConfig(display, mConfigAttribs, configs, num_config[0], num_config);
			return chooseConfig(egl, display, configs);
		}

		// Picks the first RGB565 config without alpha that has a depth buffer
		public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
			for (EGLConfig config : configs) {
				int d = findConfigAttrib(egl, display, config,
						EGL10.EGL_DEPTH_SIZE, 0);
				int r = findConfigAttrib(egl, display, config,
						EGL10.EGL_RED_SIZE, 0);
				int g = findConfigAttrib(egl, display, config,
						EGL10.EGL_GREEN_SIZE, 0);
				int b = findConfigAttrib(egl, display, config,
						EGL10.EGL_BLUE_SIZE, 0);
				int a = findConfigAttrib(egl, display, config,
						EGL10.EGL_ALPHA_SIZE, 0);
				// A config whose depth query fails counts as depth 0 and is skipped; with no
				// 5/6/5/0 match the result is null.
				if (d >= mDepthSize) {
					if ((r == 5) && (g == 6)
							&& (b == 5) && (a == 0)) {
						return config;
					}
				}
			}
			return null;
		}

		private int findConfigAttrib(EGL10 egl, EGLDisplay display,
				EGLConfig config, int attribute, int defaultValue) {

			// mValue is one reused buffer, so each query overwrites the previous result.
			if (egl.eglGetConfigAttrib(display, config, attribute, mValue)) {
				return mValue[0];
			}
			return defaultValue;
		}

		private  int mConfigAttribs[];
		private  int mDepthSize=1;
		private int[] mValue=new int[1];
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent ev) {
		int action = ev.getAction() & MotionEvent.ACTION_MASK;
		int pointerCount = ev.getPointerCount();

		// Maps pointer actions onto the basic ones: POINTER_DOWN (5) becomes 0 (DOWN) and
		// POINTER_UP (6) becomes 1 (UP); MOVE 2 and CANCEL 3 stay. The pointer id goes above bit
		// 8, so pointer id 1 lifting sends 1 + 256 = 257.
		int engineAction = action % 5;

		if (pointerCount == 1){
			// single touch
			GameLib.call(5,engineAction + (ev.getPointerId(0) << 8), (int) ev.getX(0),(int) ev.getY(0));
		}else if (pointerCount == 2){
			// POINTER_DOWN and POINTER_UP go to the pointer at the action index; the other one moves (2).
			int index = ev.getActionIndex();
			// Example: a second finger going down (action 5, index 1) sends pointer 0 as MOVE and
			// pointer 1 as 0, DOWN.
			GameLib.call(5,(action >= MotionEvent.ACTION_POINTER_DOWN && index != 0 ? MotionEvent.ACTION_MOVE : engineAction) + (ev.getPointerId(0) << 8), (int) ev.getX(0),(int) ev.getY(0));
			GameLib.call(5,(action >= MotionEvent.ACTION_POINTER_DOWN && index != 1 ? MotionEvent.ACTION_MOVE : engineAction) + (ev.getPointerId(1) << 8), (int) ev.getX(1),(int) ev.getY(1));
		}
		// With three or more pointers nothing is sent, yet the event is still consumed.
		return true;
	}
}
