package net.evsavio.aho2329;

import android.graphics.PixelFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.ViewGroup;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import net.evsavio.Tools.Button;
import net.evsavio.Tools.Tools;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;

/**
 * Plays the device's part for the game in Robolectric: it starts the launcher activity, gives
 * MainView the surface callbacks a window gives, and sends touches in screen buffer coordinates.
 * The tests run MainView.main_loop() frame by frame themselves.
 */
class Device {
	final ActivityController<Aho2329Activity> controller;
	final Aho2329Activity activity;
	final MainView view;

	Device() {
		// a device plays every track; Robolectric needs to be told each one is media
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		controller = Robolectric.buildActivity(Aho2329Activity.class).setup();
		activity = controller.get();
		// MainView is the first child of the activity's content view.
		view = (MainView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
	}

	/** The window creates the surface and sizes it, or destroys it. */
	void surface(boolean created) {
		SurfaceHolder holder = view.getHolder();
		// Robolectric's holder keeps the callbacks MainView registered; each is called as a window
		// would call it.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView.FakeSurfaceHolder) holder).getCallbacks()) {
			if (created) {
				callback.surfaceCreated(holder);
				// surfaceChanged follows surfaceCreated, as on a device, with the actual screen
				// size.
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

	// ---- frame by frame, for the tests: the surface is sized, and no game thread runs ----

	/** Sizes the surface (the screen buffer) and runs the game up to its title. */
	Device start() {
		// the statics that a new process starts with and that another test may have left
		AVG.game_over_f = false;
		AVG.select_f = false;
		Slg.winner = 0;
		// Only the size is set and no surface is created, so no game thread starts; frames run by
		// hand.
		view.surfaceChanged(view.getHolder(), PixelFormat.RGB_565, Tools.ACTUAL_SCREEN_WIDTH, Tools.ACTUAL_SCREEN_HEIGHT);
		frames(5);
		return this;
	}

	void frames(int n) {
		for (int i = 0; i < n; i++) view.main_loop();
	}

	/** A tap: down in one frame, up in the next, then a frame that sees it. */
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		frames(1);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(2);
	}

	void tap(String label) {
		Button b = button(label);
		if (b == null) throw new AssertionError("no button " + label);
		// Taps the centre of the button.
		tap(b.m_x + b.m_width / 2, b.m_y + b.m_height / 2);
	}

	static Button button(String label) {
		// The first button with exactly this label; empty slots are skipped.
		for (Button b : Tools.m_button) if (b != null && label.equals(b.m_label_str)) return b;
		return null;
	}

	/** A tap on map cell (x,y) as Slg draws it. */
	void tapCell(int x, int y) {
		// Cells are 48 pixels; +24 taps the centre of the cell, moved by the map's scroll offset.
		tap((int) get(Slg.class, "map_offset_x") + x * 48 + 24, (int) get(Slg.class, "map_offset_y") + y * 48 + 24);
	}

	void newGame() {
		tap("初めからプレイ");
		tap("モヒレンジャー");
		tap("FILE1 空き");
	}

	/** Goes on in scen0 from the line after `line`, as the scenario does after a battle. */
	void scenarioAfter(String line) {
		PL.scen_file = "scen0";
		PL.reading_line = Arrays.asList(Tools.read_text("scen0")).indexOf(line) + 1;
		Aho.task = Aho.TASK_AVG;
		Aho.task_init = true;
		frames(2);
	}

	/** A map battle, as the scenario line slg,map starts it. */
	void slg(String map) {
		PL.scen_file = "scen0";
		Slg.map_name = map;
		Aho.task = Aho.TASK_SLG;
		Aho.task_init = true;
		frames(2);
	}

	/** Runs frames until the game's task is task (at most max frames). */
	void until(int task, int max) {
		// Runs no frame if the task is already the one asked for.
		for (int i = 0; i < max && Aho.task != task; i++) frames(1);
		if (Aho.task != task) throw new AssertionError("task " + Aho.task + ", not " + task);
	}

	/** A static field of c, or a field of the object c. */
	static Object get(Object c, String name) {
		try {
			// getDeclaredField finds only fields declared on that class itself, not inherited
			// ones.
			Field f = (c instanceof Class ? (Class<?>) c : c.getClass()).getDeclaredField(name);
			f.setAccessible(true);
			return f.get(c instanceof Class ? null : c);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static void set(Class<?> c, String name, Object value) {
		try {
			Field f = c.getDeclaredField(name);
			f.setAccessible(true);
			// A null receiver: only static fields can be set this way.
			f.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Object call(Class<?> c, String name, Object... args) {
		for (Method m : c.getDeclaredMethods()) {
			// Matched by name and argument count only; the first match is invoked with a null
			// target, so it has to be static.
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				try {
					m.setAccessible(true);
					return m.invoke(null, args);
				} catch (ReflectiveOperationException e) {
					// An exception thrown inside the method arrives wrapped and fails the test as
					// an AssertionError.
					throw new AssertionError(e);
				}
			}
		}
		throw new AssertionError("no method " + name);
	}
}
