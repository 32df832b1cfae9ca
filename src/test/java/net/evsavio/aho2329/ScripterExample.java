/*
 * Runs Scripter as a caller would, without MainView: Tools.init with the virtual buttons, then
 * each frame processes input, lets the scripter draw on a 480x720 bitmap, and draws the buttons
 * over it. The bitmap is written after frame 3 and after frame 7, before and after one A tap.
 */
package net.evsavio.aho2329;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import java.io.FileOutputStream;

import net.evsavio.Tools.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The README's example: Scripter run by a caller; runs by name only. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScripterExample {
	@Test
	public void run() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Tools.init(new View(context), context, true); // with the virtual buttons, A and B
		Scripter scripter = new Scripter();
		scripter.init(context);
		Bitmap screen = Bitmap.createBitmap(480, 720, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(screen);
		for (int frame = 0; frame < 8; frame++) {
			// Down in frame 4 and up in frame 5, so the press spans one processed frame.
			if (frame == 4) tap(MotionEvent.ACTION_DOWN); // A, at (440,600) of the screen buffer
			if (frame == 5) tap(MotionEvent.ACTION_UP);
			Tools.process_start();
			scripter.draw(canvas);
			Tools.draw_button(canvas);
			// frame / 4 names the files: 3 gives scripter0.png and 7 gives scripter1.png.
			if (frame == 3 || frame == 7) {
				try (FileOutputStream out = new FileOutputStream("target/scripter" + frame / 4 + ".png")) {
					screen.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
			}
		}
	}

	private static void tap(int action) {
		Tools.onTouchEvent(MotionEvent.obtain(0, 0, action,
				Tools.convert_to_actual_point_x(440), Tools.convert_to_actual_point_y(600), 0));
	}
}
