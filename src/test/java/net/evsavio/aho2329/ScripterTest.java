/*
 * Runs Scripter on data0 by hand: a frame is Tools.process_start followed by scripter.draw, and a
 * tap sends down and up at a screen buffer point, offset by half a pixel, then runs two frames.
 * The checks read the static message and, by reflection, the image fields.
 */
package net.evsavio.aho2329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

import net.evsavio.Tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Scripter, run by a caller on data0. */
@RunWith(RobolectricTestRunner.class)
public class ScripterTest {
	/**
	 * The canvas is only a drawing target; nothing reads its pixels.
	 */
	private final Canvas canvas = new Canvas(Bitmap.createBitmap(480, 720, Bitmap.Config.ARGB_8888));
	private final Scripter scripter = new Scripter();

	private void frames(int n) {
		for (int i = 0; i < n; i++) {
			Tools.process_start();
			scripter.draw(canvas);
		}
	}

	private void tap(int x, int y) {
		for (int action : new int[] { MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP }) {
			Tools.onTouchEvent(MotionEvent.obtain(0, 0, action,
					Tools.convert_to_actual_point_x(x) + 0.5f, Tools.convert_to_actual_point_y(y) + 0.5f, 0));
		}
		// Both events are queued before these frames, and two frames let Scripter see the tap and
		// act on it.
		frames(2);
	}

	@Before
	public void start() {
		Context context = RuntimeEnvironment.getApplication();
		Tools.init(new View(context), context, true);
		Scripter.m_script_current_line = 0; // as a new process starts
		scripter.init(context);
		frames(3);
	}

	@Test
	public void scriptAdvancesOnAAndBAndChoicesJumpToTheirLabels() {
		assertEquals("グイーレの街にようこそ。", Scripter.m_show_message);
		assertNotNull(Device.get(Scripter.class, "m_background_image"));
		tap(440, 600); // A
		assertEquals("モヒカンダ「わしがモヒカンダだ。」", Scripter.m_show_message);
		assertNotNull(Device.get(Scripter.class, "m_character_image"));
		// B opens the choice; the taps at y 104 and 56 land on its items.
		tap(360, 600); // B: the choice
		tap(240, 104); // 先へ進む
		assertEquals("モヒカンダ「ここが荒野だ。」", Scripter.m_show_message);
		tap(440, 600);
		// Choosing はじめから goes back to the first message.
		tap(240, 56); // はじめから
		assertEquals("グイーレの街にようこそ。", Scripter.m_show_message);
	}

	@Test
	public void theScriptsEndKeepsItsLastMessage() {
		// data0 up to its first message and the command after it
		Scripter.m_script_data = Arrays.copyOf(Scripter.m_script_data, 6);
		// The second tap goes past the last entry, which must neither throw nor clear the message
		// and character.
		tap(440, 600);
		tap(440, 600);
		assertEquals("グイーレの街にようこそ。", Scripter.m_show_message);
		assertNotNull(Device.get(Scripter.class, "m_character_image"));
	}
}
