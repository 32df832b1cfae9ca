/*
 * Runs the title screen as a per-frame state machine. task_title stores the canvas, resets the
 * sub-state when Aho.task_init is set, then calls one handler chosen by Aho.task2. Each handler
 * does its setup once while Aho.task2_init is true, then draws and polls its menu on every later
 * call. A handler moves to another screen by setting Aho.task2 and task2_init, so that the next
 * handler rebuilds its own menu. The title screen is left by setting Aho.task and task_init, which
 * goes to the map task for suspend data and to the scenario task otherwise.
 */
package net.evsavio.aho2329;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import net.evsavio.Tools.Button;
import net.evsavio.Tools.Select;
import net.evsavio.Tools.Tools;

class Title {

	/**
	 * Replaced on every call of task_title, so handlers always draw onto the current frame's
	 * canvas.
	 */
	private static Canvas m_canvas;
	private static Select m_select;
	/**
	 * Set to true on the continue path and false on the new-game path; task2_select_play_file uses
	 * it to lock empty slots and to load a slot instead of starting one.
	 */
	private static boolean load_mode = false;

	private static int readme_page_max;
	private static int button_back;
	private static int current_page;
	private static Bitmap m_title_image;
	/**
	 * Text lines of the readme, where each "pageend" or "allend" line ends one page.
	 */
	private static String readme_data[];

	// task2 definitions
	final static private int TASK2_LOGO = 0;
	final static private int TASK2_TITLE = 1;
	final static private int TASK2_SELECT_PLAY_MODE = 2;
	final static private int TASK2_SELECT_PLAY_FILE = 3;
	final static private int TASK2_SELECT_SUSPEND_DATA = 4;
	final static private int TASK2_SELECT_SCENARIO = 5;
	final static private int TASK2_ABOUT_THE_GAME = 6;

	static void task_title(Canvas canvas) {

		m_canvas = canvas;

		// Entering the title task always restarts at the logo state with load_mode cleared,
		// whichever state it was left in.
		if (Aho.task_init) {
			Tools.stop_music();
			Tools.release_all_button();
			Aho.task_init = false;
			Aho.task2 = TASK2_LOGO;
			Aho.task2_init = true;
			load_mode = false;
		}

		switch (Aho.task2) {
		case TASK2_LOGO:
			task2_logo();
			break;
		case TASK2_TITLE:
			task2_title();
			break;
		case TASK2_SELECT_PLAY_MODE:
			task2_selct_play_mode();
			break;
		case TASK2_SELECT_PLAY_FILE:
			task2_select_play_file();
			break;
		case TASK2_SELECT_SUSPEND_DATA:
			task2_select_suspend_data();
			break;
		case TASK2_SELECT_SCENARIO:
			task2_select_scenario();
			break;
		case TASK2_ABOUT_THE_GAME:
			task2_about_the_game();
			break;
		}

	}

	/**
	 * Draws nothing and moves on to TASK2_TITLE on its first call.
	 */
	static void task2_logo() {
		if (Aho.task2_init) {
			Aho.task2_init = false;
		}

		// forward
		Aho.task2 = TASK2_TITLE;
		Aho.task2_init = true;
	}

	static void task2_title() {
		if (Aho.task2_init) {
			Aho.task2_init = false;
			Tools.release_all_button();
			// The image is loaded once per visit and reused as the backdrop of the play-mode and
			// scenario screens.
			m_title_image = Tools.read_image(null, "title.bmp");
		}

		// Moves on immediately, so the title image shows for one frame before the mode menu takes
		// over.
		Aho.task2 = TASK2_SELECT_PLAY_MODE;
		Aho.task2_init = true;
		Tools.draw_image(m_canvas, m_title_image, 0, 0, null);
	}

	private static void task2_selct_play_mode() {
		if (Aho.task2_init) {
			Tools.release_all_button();
			Aho.task2_init = false;

			m_select = new Select();
			m_select.set_button_size(240, 64);
			m_select.set_position(120, 484);
			m_select.add_item("初めからプレイ");
			m_select.add_item("続きからプレイ");
			m_select.add_item("ゲーム説明を見る");
		}
		Tools.draw_image(m_canvas, m_title_image, 0, 0, null);
		// The result is the index of the chosen item; any value outside 0 to 2 falls through the
		// switch and keeps the menu up.
		int selected = m_select.run();
		switch (selected) {
		case 0: // new game
			// forward
			Aho.task2 = TASK2_SELECT_SCENARIO;
			Aho.task2_init = true;
			load_mode = false;
			m_select.release();
			m_select = null;
			break;
		case 1: // continue game
			Aho.task2 = TASK2_SELECT_PLAY_FILE;
			Aho.task2_init = true;
			load_mode = true;
			m_select.release();
			m_select = null;

			// プレイファイル視認用暫定この時点でセーブ
			Ahoutil.save_play_file(Aho.PLAY_DATA_TMP);
			boolean read = Ahoutil.load_play_file(Aho.PLAY_DATA_SUSPEND);
			if (read == true) {
				Aho.task2 = TASK2_SELECT_SUSPEND_DATA;
				Aho.task2_init = true;
			} else {
				Ahoutil.load_play_file(Aho.PLAY_DATA_TMP);
			}
			break;
		case 2:// readme
			Aho.task2 = TASK2_ABOUT_THE_GAME;
			Aho.task2_init = true;
			break;
		}
	}

	static void task2_select_suspend_data() {

		if (Aho.task2_init) {
			Aho.task2_init = false;
			Tools.release_all_button();

			m_select = new Select();
			m_select.set_button_size(400, 80);

			m_select.add_item("中断データから再開する");
			m_select.add_item("通常のロードを行う");
			m_select.add_item("戻る");
			Ahoutil.each_set_message(0, "前回、ミッション途中で中断されました。");
			Ahoutil.each_set_message(1, "中断データから再開しますか？");
			Ahoutil.each_set_message(2, "※　通常のロードでプレイすると、");
			Ahoutil.each_set_message(3, "　　中断データは削除されます。");
		}

		int selected = m_select.run();
		if (selected >= 0) {
			Ahoutil.clear_message();
			m_select.release();
			m_select = null;
			if (selected == 0) {
				// Resume leaves the title task for the map task with the suspend flag set.
				Aho.task = Aho.TASK_SLG;
				Aho.task_init = true;
				Aho.load_suspend_data = true;

			} else if (selected == 1) {
				// A normal load goes to the file list with load_mode still true, so only filled
				// slots can be picked.
				Aho.task2 = TASK2_SELECT_PLAY_FILE;
				Aho.task2_init = true;
			} else if (selected == 2) {
				Aho.task2 = TASK2_SELECT_PLAY_MODE;
				Aho.task2_init = true;
			}
			return;
		}

	}

	static void task2_select_play_file() {

		// initialize
		if (Aho.task2_init) {

			Tools.release_all_button();
			Tools.trace("task2_select_play_file() init");
			Aho.task2_init = false;
			Ahoutil.delete_softkey(-1);
			Ahoutil.set_softkey(0, "戻る");

			m_select = new Select();
			m_select.set_button_size(400, 48);
			m_select.set_title("プレイファイルを選んでください");

			// select item save
			Ahoutil.save_play_file(Aho.PLAY_DATA_TMP);

			// Each slot is loaded into PL only to read its label, and the saved temporary data is
			// restored after the loop; for example, an empty first slot shows "FILE1 空き".
			for (int i = 0; i < Aho.PLAY_DATA_MAX; i++) {

				boolean read = Ahoutil.load_play_file(i);

				String item_name;
				if (read == true) {
					item_name = Aho.scenario_name[PL.scenario]
							+ " 進行度" + PL.reading_line;
				} else {
					item_name = "空き";
				}

				m_select.add_item("FILE" + (i + 1) + " " + item_name);

				// Only in load mode are empty slots disabled; a new game may overwrite any slot.
				if (load_mode == true) {
					m_select.set_selectable(i, read);
				}
			}
			// load scratch
			Ahoutil.load_play_file(Aho.PLAY_DATA_TMP);

			m_select.set_position(200, 32);
		}

		String str;
		if (load_mode == true) {
			str = "ロード";
		} else {
			str = "使用";
		}
		str += "するファイルを選んでください";

		Tools.center_draw_text(m_canvas, str, 240, 0, null);

		int selected = m_select.run();

		if (selected >= 0) {
			m_select.release();
			m_select = null;

			if (load_mode == false) {

				// A new game records the chosen slot and clears all CHANGE_MECA_MAX exchange
				// entries before set_pilot_meca runs.
				PL.file = selected;
				for (int i = 0; i < Aho.CHANGE_MECA_MAX; i++) {
					PL.change_meca_pilot[i] = 0;
					PL.change_meca_name[i] = "";
				}

				Ahoutil.set_pilot_meca();
			} else {
				// Loading fills PL from the slot; music restarts only when PL.now_music resolves
				// to a resource index other than -1.
				boolean result = Ahoutil.load_play_file(selected);
				if (result == true) {
					int index = Tools
							.search_resource(PL.now_music);
					if (index != -1) {
						Tools.play_music(index);
					}
				}
			}
			// Both paths continue in the scenario task.
			Aho.task = Aho.TASK_AVG;
			Aho.task_init = true;
			return;
		} else {
			// The back softkey is checked only on frames where no file was chosen.
			boolean pushed = Ahoutil.check_softkey(0);
			if (pushed == true) {
				Aho.task2 = TASK2_SELECT_PLAY_MODE;
				Aho.task2_init = true;
				return;
			}
		}

	}

	static void task2_select_scenario() {
		final String info_str[] = {
				"グイーレの英雄モヒレンジャー。英雄は英雄としてあり続けられるのか？",
				"ファルダのエースパイロット、セリアと仲間達の物語。", };

		if (Aho.task2_init) {
			Aho.task2_init = false;

			m_select = new Select();
			m_select.set_title("主人公を選んでください");
			// The loop lists only the first scenario name, so selected can only be 0 here.
			for (int i = 0; i < 1; i++) {
				m_select.add_item(Aho.scenario_name[i]);
			}
			m_select.set_position(200, 100);
		}

		Tools.draw_image(m_canvas, m_title_image, 0, 0, null);
		int selected = m_select.run();
		if (selected >= 0) {
			m_select.release();
			m_select = null;
			PL.scenario = selected;

			// forward
			Aho.task2 = TASK2_SELECT_PLAY_FILE;
			Aho.task2_init = true;
			// The scenario file name comes from the index; for example, scenario 0 gives "scen0".
			PL.scen_file = "scen" + PL.scenario;

		} else if (selected == -2) {
			Aho.task2 = TASK2_SELECT_PLAY_MODE;
			Aho.task2_init = true;
		}
	}

	private static void task2_about_the_game() {

		if (Aho.task2_init == true) {
			Aho.task2_init = false;
			Tools.release_all_button();

			readme_data = Tools.read_text("readme");

			// check max pages
			readme_page_max = 0;
			// Pages are counted by their end markers; for example, two "pageend" lines and one
			// "allend" line give 3 pages.
			for (int i = 0; i < readme_data.length; i++) {
				if (readme_data[i].equals("pageend")
						|| readme_data[i].equals("allend")) {
					readme_page_max++;
				}
			}

			// softkey
			Ahoutil.delete_softkey(-1);
			Ahoutil.set_softkey(0, "前ページ");
			Ahoutil.set_softkey(1, "次ページ");

			current_page = 0;

			// タイトル画面に戻るボタン
			button_back = Tools.search_blank_button();
			if (button_back != -1) {
				Tools.m_button[button_back] = new Button();
				Tools.m_button[button_back].set_size(
						Tools.SCREEN_BUFFER_WIDTH, 64);
				Tools.m_button[button_back].set_position(0, 0);
				Tools.m_button[button_back].set_label("タイトルに戻る");
			}

		}

		// Previous and next are clamped so that current_page stays between 0 and readme_page_max -
		// 1.
		if (Ahoutil.check_softkey(0)) {
			current_page--;
			if (current_page < 0) {
				current_page = 0;
			}
		}
		if (Ahoutil.check_softkey(1)) {
			current_page++;
			if (current_page >= readme_page_max) {
				current_page = readme_page_max - 1;
			}
		}

		int now_page = 0;
		int y = 64;
		Paint paint = Tools.default_text_paint();

		// Every frame walks all the lines and counts markers to find the current page, then draws
		// only that page's lines. The text starts at y = 64, just below the 64-pixel back button,
		// and each call returns the y of the next line.
		for (int i = 0; i < readme_data.length; i++) {
			String str = readme_data[i];
			if (str.equals("pageend") || str.equals("allend")) {
				now_page++;
				continue;
			}
			if (now_page == current_page) {
				y = Tools.auto_return_message(m_canvas, str, 0, y,
						Tools.SCREEN_BUFFER_WIDTH, paint);
			}

		}

		paint = Tools.default_text_paint();
		// The page number is shown from 1; for example, index 0 of 3 pages reads "PAGE 1/3".
		Tools.draw_text(m_canvas, "PAGE " + (current_page + 1) + "/"
				+ readme_page_max, 320, Tools.SCREEN_BUFFER_HEIGHT - 120
				- Tools.font_height(paint), paint);
		if (Tools.check_push_button(button_back)) {
			// Going back through TASK2_TITLE reloads the title image before the mode menu is
			// rebuilt.
			Aho.task2 = TASK2_TITLE;
			Aho.task2_init = true;
		}
	}

}
