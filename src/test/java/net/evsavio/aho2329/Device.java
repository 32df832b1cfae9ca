package net.evsavio.aho2329;

import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import net.evsavio.Tools.Tools;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the device's part for the game in Robolectric: it starts the launcher activity, gives
 * MainView the surface callbacks a window gives, and sends touches in screen buffer coordinates.
 */
class Device {
	final Aho2329Activity activity;
	final MainView view;

	Device() {
		// a device plays every track; Robolectric needs to be told each one is media
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		activity = Robolectric.buildActivity(Aho2329Activity.class).setup().get();
		view = (MainView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The window creates the surface and sizes it, or destroys it. */
	void surface(boolean created) {
		SurfaceHolder holder = view.getHolder();
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			if (created) {
				callback.surfaceCreated(holder);
				callback.surfaceChanged(holder, PixelFormat.RGB_565, Tools.ACTUAL_SCREEN_WIDTH, Tools.ACTUAL_SCREEN_HEIGHT);
			} else {
				callback.surfaceDestroyed(holder);
			}
		}
	}

	/** A touch at (x,y) of the 480x720 screen buffer, scaled to the device as Tools scales it back. */
	void touch(int action, int x, int y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action,
				Tools.convert_to_actual_point_x(x) + 0.5f, Tools.convert_to_actual_point_y(y) + 0.5f, 0));
	}
}
