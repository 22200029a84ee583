/*
 * Loads the native engine once, records whether that worked, and exposes its single entry point.
 */
package com.brivobex.onezero;

public class GameLib{
	public static boolean libraryOk = true;
	
	static {
		try{
			System.loadLibrary("EngineGameProject");
		}catch (UnsatisfiedLinkError e){
			libraryOk = false;
		}
	}
	
	public static native int call(int messageId, int w, int x, int y);

}
