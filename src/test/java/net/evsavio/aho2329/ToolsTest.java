/*
 * Robolectric tests that feed touches and key events through a Device into the static Tools input
 * state, then call Tools.process_start once per frame before reading results. They cover a
 * button's push-and-release cycle, touch-to-buffer coordinate scaling, held d-pad keys, and Select
 * scrolling limits.
 */
package net.evsavio.aho2329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.MotionEvent;

import net.evsavio.Tools.Button;
import net.evsavio.Tools.Select;
import net.evsavio.Tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Tools' touch buttons and coordinates, and Select's scrolling. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTest {
	private Device device;

	@Before
	public void start() {
		device = new Device();
		// Tools keeps its buttons in static state, so each test starts with every button released
		// to stop state leaking between tests.
		Tools.release_all_button();
	}

	private void frame(int action, int x, int y) {
		device.touch(action, x, y);
		// Input is only read after process_start, so every assertion comes after at least one
		// frame.
		Tools.process_start();
	}

	@Test
	public void aTapInsideAButtonPushesItForOneFrameAndSlidingOffCancels() {
		Button button = Tools.m_button[0] = new Button();
		button.set_position(100, 100);
		button.set_size(80, 40);
		frame(MotionEvent.ACTION_DOWN, 120, 110);
		assertTrue(Tools.check_pushing_button(0));
		assertFalse(Tools.check_push_button(0));
		frame(MotionEvent.ACTION_UP, 120, 110);
		assertTrue(Tools.check_push_button(0));
		// A frame with no new touch clears the push, so check_push_button is true for one frame
		// only.
		Tools.process_start();
		assertFalse(Tools.check_push_button(0));

		frame(MotionEvent.ACTION_DOWN, 120, 110);
		// Moving off the button while held cancels it, so the later release pushes nothing.
		frame(MotionEvent.ACTION_MOVE, 300, 300);
		assertFalse(Tools.check_pushing_button(0));
		frame(MotionEvent.ACTION_UP, 300, 300);
		assertFalse(Tools.check_push_button(0));
	}

	@Test
	public void touchCoordinatesScaleBothWaysByTheSmallerZoom() {
		int w = Tools.ACTUAL_SCREEN_WIDTH, h = Tools.ACTUAL_SCREEN_HEIGHT;
		Tools.ACTUAL_SCREEN_WIDTH = 1080;
		Tools.ACTUAL_SCREEN_HEIGHT = 1920;
		try {
			// Both axes share one factor, 1080/480 = 2.25: 1000 / 2.25 truncates to 444, and 720 *
			// 2.25 gives 1620 rather than the full 1920 height.
			assertEquals(444, Tools.convert_to_buffer_point_x(1000));
			assertEquals(444, Tools.convert_to_buffer_point_y(1000));
			assertEquals(1080, Tools.convert_to_actual_point_x(480));
			assertEquals(1620, Tools.convert_to_actual_point_y(720));
		} finally {
			// These statics are shared by all tests, so the finally block restores them even if an
			// assertion fails.
			Tools.ACTUAL_SCREEN_WIDTH = w;
			Tools.ACTUAL_SCREEN_HEIGHT = h;
		}
	}

	@Test
	public void aHeldKeyStaysPressedUntilItIsReleased() {
		device.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		Tools.process_start();
		// The second frame has no new key event, so it shows that stick_x stays at -1 while the
		// key is held.
		Tools.process_start();
		assertEquals(-1, Tools.stick_x());
		device.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		Tools.process_start();
		assertEquals(0, Tools.stick_x());
	}

	@Test
	public void aScrolledSelectStopsAtItsEnds() {
		new Select(2); // a smaller Select before it leaves its size alone
		Select select = new Select();
		select.set_size(400, 100);
		select.set_scroll(true);
		select.set_button_size(400, 32);
		for (int i = 0; i < 3; i++) select.add_item("item" + i);
		frame(MotionEvent.ACTION_DOWN, 200, 300);
		select.run();
		frame(MotionEvent.ACTION_MOVE, 200, 400);
		select.run();
		// Dragging down 100 moves the list only 16, where the scroll stops at its top end.
		assertEquals(16, select.get_scroll_position_y());
		frame(MotionEvent.ACTION_MOVE, 200, 0);
		select.run();
		assertEquals(-45, select.get_scroll_position_y());
		// The first item's button moves with the scroll offset, from 40 to -5.
		assertEquals(40 - 45, Tools.m_button[0].m_y);
		frame(MotionEvent.ACTION_UP, 200, 0);
		assertEquals("a drag picks nothing", -1, select.run());
	}
}
