// Stand-in for the native game engine EngineGameProject, which is not in this project: a Robolectric
// shadow of GameLib.call that records what the app sends and answers its polls with what a caller set.
package com.brivobex.onezero;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GameLib.class)
public class ShadowGameLib {
	public static final List<int[]> calls = new ArrayList<>();
	public static int endRequest, adsRequest, storeRequest;

	@Implementation
	public static synchronized int call(int messageId, int w, int x, int y) {
		calls.add(new int[] {messageId, w, x, y});
		if (messageId == 7) return endRequest;
		if (messageId == 9 && w == 0) return adsRequest;
		if (messageId == 9 && w == 3) return storeRequest;
		if (messageId == 20 && w == 0) adsRequest = 0;
		if (messageId == 20 && w == 3) storeRequest = 0;
		return 0;
	}

	// Robolectric calls no resetter of a shadow outside its own, so each test clears it.
	public static synchronized void reset() {
		calls.clear();
		endRequest = adsRequest = storeRequest = 0;
	}
}
