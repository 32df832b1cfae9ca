/*
 * Drives the game through Device from its title and checks each job reached from there: loading
 * the data, the guide pages, a new game, loading a numbered play file or the suspend file, the
 * ending, the back key, and pause and resume. Each test starts from a new Device whose start()
 * resets the statics another test may have left and runs frames up to the title, so the title
 * buttons exist before the first tap. Buttons are found by their Japanese labels, so renaming a
 * label makes Device.tap fail with "no button".
 */
package net.evsavio.aho2329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;

import net.evsavio.Tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The jobs around the title: start, guide, new game, continue, ending, quit, pause and resume. */
@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private Device device;

	@Before
	public void start() {
		device = new Device().start();
	}

	@Test
	public void startLoadsTheDataAndShowsTheTitle() {
		assertEquals(Aho.TASK_TITLE, Aho.task);
		// These counts, names and file names come from the game data read at start, so they change
		// when the data files change.
		assertEquals(22, Aho.meca_max);
		assertEquals(10, Aho.selling_meca_max);
		assertEquals("gullgart", Aho.meca[10].fname);
		assertEquals("兵士", Aho.pilot[0].name);
		assertEquals("mohi_red", Aho.pilot[1].fname);
		assertEquals("モヒカンダ", Aho.face_name[2]);
		assertEquals("face's CRLF lines lose their CR", "mohi_red", Aho.face_fname[0]);
		for (int i = 0; i < Aho.meca_max; i++) {
			// Each map meca image must be 48 wide, the cell width Device.tapCell assumes, and 96
			// tall, twice that.
			assertEquals(48, Aho.image[Aho.IMAGE_MAP_MECA + i].getWidth());
			assertEquals(96, Aho.image[Aho.IMAGE_MAP_MECA + i].getHeight());
		}
		assertNotNull(Device.button("初めからプレイ"));
		assertNotNull(Device.button("続きからプレイ"));
		assertNotNull(Device.button("ゲーム説明を見る"));
	}

	@Test
	public void guidePagesStopAtTheFirstAndLastPage() {
		device.tap("ゲーム説明を見る");
		assertEquals(3, Device.get(Title.class, "readme_page_max"));
		// Tapping the previous page on page 0 must leave current_page at 0, and three next taps
		// from page 0 must stop at 2, the last of readme_page_max's 3 pages, so both ends are
		// clamped.
		device.tap("前ページ");
		assertEquals(0, Device.get(Title.class, "current_page"));
		for (int i = 0; i < 3; i++) device.tap("次ページ");
		assertEquals(2, Device.get(Title.class, "current_page"));
		device.tap("タイトルに戻る");
		// The extra frames let the title build its buttons again before the lookup.
		device.frames(2);
		assertNotNull(Device.button("初めからプレイ"));
	}

	@Test
	public void newGameAsksForTheProtagonistAndAFile() {
		device.tap("初めからプレイ");
		// Ten frames pass with no tap, so the protagonist choice must still be waiting and not
		// move on by itself.
		device.frames(10);
		assertNotNull("the choice waits", Device.button("モヒレンジャー"));
		device.tap("モヒレンジャー");
		assertNotNull(Device.button("戻る"));
		// The label FILE3 gives PL.file 2: slots count from 0 inside while the labels count from
		// 1.
		device.tap("FILE3 空き");
		assertEquals(Aho.TASK_AVG, Aho.task);
		assertEquals(2, PL.file);
		assertEquals("scen0", PL.scen_file);
		assertEquals("西暦2329年、グイーレの街。", AVG.now_message);
	}

	@Test
	public void continueLoadsOnlyUsedFilesAndResumesTheMusic() {
		device.tap("続きからプレイ");
		device.tap("FILE1 空き");
		// An empty slot can't be loaded, so the task stays at the title; slot 3 saved below then
		// shows as FILE4.
		assertEquals("an empty file can't be loaded", Aho.TASK_TITLE, Aho.task);
		device.tap("戻る");
		PL.scenario = 0;
		PL.scen_file = "scen0";
		PL.reading_line = 4;
		PL.now_music = "music1";
		Ahoutil.save_play_file(3);
		// reading_line is cleared after the save so the message checked below can only come from
		// the loaded file.
		PL.reading_line = 0;
		device.tap("続きからプレイ");
		device.tap("FILE4 モヒレンジャー 進行度4");
		assertEquals(Aho.TASK_AVG, Aho.task);
		assertEquals("モヒカンダ「モヒレンジャー、出動だ！ハゲ軍団が攻めてきた。」", AVG.now_message);
		// Loading restores now_music, and the music resumes: the last track is the music1 resource
		// and the player is running.
		assertEquals(R.raw.music1, Device.get(Tools.class, "m_last_music"));
		assertTrue(((MediaPlayer) Device.get(Tools.class, "media_player")).isPlaying());
	}

	@Test
	public void continueOffersTheSuspendedBattle() {
		device.slg("map0_0");
		device.tapCell(1, 1);
		device.tapCell(0, 1);
		Slg.turn = 1;
		Ahoutil.save_play_file(100); // as the start of each later phase saves it
		// need_init with five frames takes the game back to the title, where the continue button
		// is needed next.
		Aho.need_init = true;
		device.frames(5);
		device.tap("続きからプレイ");
		// With a suspend file present, continue first offers a normal load, a resume from the
		// suspend file, or back.
		assertNotNull(Device.button("通常のロードを行う"));
		assertNotNull(Device.button("戻る"));
		device.tap("中断データから再開する");
		assertEquals(Aho.TASK_SLG, Aho.task);
		assertEquals(1, Slg.turn);
		// The unit stands at (0,1), where the tap before the save moved it, so the suspend file
		// brings back map positions.
		assertEquals(0, Aho.unit[0][0].x);
		assertEquals(1, Aho.unit[0][0].y);
	}

	@Test
	public void endingScrollsAndATouchRestartsAtTheTitle() {
		device.scenarioAfter("play_music,ending0");
		device.tap("進む");
		assertEquals(Aho.TASK_ENDING, Aho.task);
		// The ending gets at most 2000 frames to reach stop_f 1; a longer scroll fails the
		// assertion below.
		for (int i = 0; i < 2000 && Ending.stop_f == 0; i++) device.frames(1);
		assertEquals(1, Ending.stop_f);
		// Any touch will do; (240,300) lies inside the 480x720 screen buffer.
		device.tap(240, 300);
		device.frames(3);
		assertEquals(Aho.TASK_TITLE, Aho.task);
	}

	@Test
	public void backAsksBeforeClosing() {
		// The negative button comes first, so the activity is not yet finishing when the positive
		// round runs and must finish it.
		for (int which : new int[] { DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE }) {
			device.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
			device.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("終了確認", shadowOf(dialog).getTitle());
			dialog.getButton(which).performClick();
			// Idling the main looper runs the work the click posted before isFinishing is read.
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(which == DialogInterface.BUTTON_POSITIVE, device.activity.isFinishing());
		}
	}

	@Test
	public void pauseStopsTheMusicAndResumeRestartsItAndTheSurfaceRunsTheThread() {
		device.newGame();
		assertNotNull(Device.get(Tools.class, "media_player"));
		// Pause releases the media player to null; resume makes a new one and plays music0 again,
		// the track the new game started.
		device.controller.pause();
		assertNull(Device.get(Tools.class, "media_player"));
		device.controller.resume();
		assertEquals(R.raw.music0, Device.get(Tools.class, "m_last_music"));
		assertTrue(((MediaPlayer) Device.get(Tools.class, "media_player")).isPlaying());

		// Creating the surface starts MainView's thread, and destroying it must leave that thread
		// ended by the time the callbacks return; a second create starts a new one, and the last
		// destroy keeps it from outliving the test.
		device.surface(true);
		Thread thread = (Thread) Device.get(device.view, "thread");
		assertTrue(thread.isAlive());
		device.surface(false);
		assertFalse(thread.isAlive());
		device.surface(true);
		assertTrue(((Thread) Device.get(device.view, "thread")).isAlive());
		device.surface(false);
	}
}
