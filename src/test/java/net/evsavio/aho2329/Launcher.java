package net.evsavio.aho2329;

import android.graphics.Bitmap;
import android.view.MotionEvent;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game with Robolectric as its host; runs by name only:
 * mvn -B test -Dtest=Launcher -Dtaps="x,y[,ms] ...". MainView's own game thread runs; each tap
 * (screen buffer coordinates) is a touch down and up, followed by a wait (1000 ms, or ms), and
 * the screen buffer is then written to target/screens/NN.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		Device device = new Device();
		// Unlike Device.start(), this starts MainView's own game thread.
		device.surface(true);
		File dir = new File("target/screens");
		dir.mkdirs();
		// Gives the thread time to reach the title before the first screen is saved.
		Thread.sleep(1500);
		int n = 0;
		save(device, new File(dir, String.format("%02d.png", n++)));
		for (String tap : System.getProperty("taps", "").trim().split("\\s+")) {
			// A missing or blank taps property splits into one empty string, which is skipped.
			if (tap.isEmpty()) continue;
			String[] p = tap.split(",");
			int x = Integer.parseInt(p[0]), y = Integer.parseInt(p[1]);
			device.touch(MotionEvent.ACTION_DOWN, x, y);
			// The touch stays down for 100 ms before the up.
			Thread.sleep(100);
			device.touch(MotionEvent.ACTION_UP, x, y);
			Thread.sleep(p.length > 2 ? Integer.parseInt(p[2]) : 1000);
			save(device, new File(dir, String.format("%02d.png", n++)));
		}
		device.surface(false);
	}

	/** Copies the buffer just after a frame ends (its buttons drawn), while the game thread sleeps. */
	private static void save(Device device, File file) throws Exception {
		int count = Aho.count;
		while (Aho.count == count) Thread.sleep(1);
		Thread.sleep(8);
		// Copied so the thread can go on drawing into the buffer while the PNG is written.
		Bitmap frame = device.view.screen_buffer.copy(Bitmap.Config.ARGB_8888, false);
		try (FileOutputStream out = new FileOutputStream(file)) {
			frame.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("wrote " + file);
	}
}
