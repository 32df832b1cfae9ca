/*
 * Runs the scenario screen. Each frame, task_avg does its one-time setup on Aho.task_init and
 * advances the script when need_read_next_line is set. It then routes input to the choice menu or
 * the advance button, and draws the background, map and character. read_next_line executes lines
 * of Aho.scen_data from PL.reading_line until one needs the player (dialogue, select, game_over)
 * or hands control to another task (ending, slg). Jumps are queued in next_label and
 * need_search_label and resolved at the start of the next loop pass. All state is static and
 * persists across frames and task switches.
 */
package net.evsavio.aho2329;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import net.evsavio.Tools.Button;
import net.evsavio.Tools.Select;
import net.evsavio.Tools.Tools;

class AVG {
	/**
	 * Count of choices from the last select; str_menu and str_menu_label are parallel, indexed by
	 * the number m_select.run returns.
	 */
	static int menu_number;
	static String[] str_menu = new String[16];
	static String[] str_menu_label = new String[16];
	static private Select m_select;

	/**
	 * Asks task_avg to execute script lines on its next pass; it is cleared after each advance.
	 */
	static boolean need_read_next_line;
	static String now_message;
	static boolean cg_f;
	static boolean character_f;
	static boolean select_f;
	static boolean show_map;
	static boolean show_map_init;
	static boolean show_map_x;
	static boolean show_map_y;
	static boolean game_over_f;
	static String cg_file_name;
	static String character_file_name;

	/**
	 * Reloading and label search both happen at the start of each pass of read_next_line's loop.
	 */
	static boolean need_load_new_file;
	static boolean need_search_label;
	static String next_label;

	private static final int IMAGE_BACKGROUND = 0;
	/**
	 * Upper limit on comma fields per script line, and the size of part_str and part_int.
	 */
	private static final int PART_MAX = 30;

	private static int button_next;

	private static Bitmap[] image = new Bitmap[64];

	static void task_avg(Canvas canvas) {
		if (Aho.task_init == true) {
			Aho.task_init = false;

			// Full 480-pixel width, five font rows (120 pixels) high, anchored to the bottom of
			// the screen buffer.
			Tools.release_all_button();
			button_next = Tools.search_blank_button();
			Tools.m_button[button_next] = new Button();
			Tools.m_button[button_next].set_size(Aho.GAME_SIZE_X,
					Aho.FONT_SIZE_Y * 5);
			Tools.m_button[button_next].set_position(0,
					Tools.SCREEN_BUFFER_HEIGHT - Aho.FONT_SIZE_Y * 5);
			Tools.m_button[button_next].set_label("進む");

			// Done on every entry, so a CG set before another task ran is shown again when the
			// script resumes.
			load_scenario_data(PL.scen_file);
			need_read_next_line = true;
			if (cg_file_name != null && !cg_file_name.equals("")) {
				image[IMAGE_BACKGROUND] = Tools.read_image(cg_file_name);
			}

			Ahoutil.clear_message();

			// Slg.winner of 1 ends the game: the script stays put, the next advance press requests
			// a full reinit, and winner is reset so this runs once.
			if (Slg.winner == 1) {
				Ahoutil.set_move_mes("ＧＡＭＥ　ＯＶＥＲ");
				need_read_next_line = false;
				game_over_f = true;
				Slg.winner = 0;
				cg_f = false;
				character_f = false;
				Tools.stop_music();
				PL.now_music = "";
			}

		}

		// 次の命令に進む
		if (need_read_next_line == true) {
			read_next_line();
			need_read_next_line = false;
			Ahoutil.set_message(now_message);
		}

		// While a menu is open the advance button is ignored; a choice of 0 or more queues a jump
		// to its label, which is read on the next frame.
		if (select_f == true) {
			int tmp = m_select.run();
			if (tmp >= 0) {
				need_search_label = true;
				need_read_next_line = true;
				next_label = new String(str_menu_label[tmp]);
				select_f = false;
				m_select.release();
			}
		} else if (Tools.check_push_button(button_next) == true) {
			// need_init makes Aho.draw rerun game_data_init, which restarts from TASK_PREPARE;
			// returning here skips this frame's drawing.
			if (game_over_f == true) {
				game_over_f = false;
				Aho.need_init = true;
				return;
			}

			need_read_next_line = true;
		}

		draw_background(canvas);

		if (show_map == true) {
			Slg.show_map_from_avg(canvas);
		}

		// Centred on the game width: a 200-pixel image gives x = (480 - 200) / 2 = 140.
		if (character_f == true && image[1] != null) {
			int size_x = image[1].getWidth();
			Tools.draw_image(canvas, image[1],
					(Aho.GAME_SIZE_X - size_x) / 2, 0, null);
		}

		Tools.trace("all end");

	}

	static void draw_background(Canvas canvas) {
		if (cg_f == true) {
			Tools.draw_image(
					canvas,
					image[IMAGE_BACKGROUND],
					Tools.SCREEN_BUFFER_WIDTH / 2
							- image[IMAGE_BACKGROUND].getWidth() / 2, 0, null);
		}
	}

	
	/**
	 * Each pass runs one line and then increments PL.reading_line. Example: "play_music,bgm"
	 * followed by a dialogue line plays the music, loops, and stops after the dialogue with
	 * reading_line past it.
	 */
	private static void read_next_line() {
		String[] part_str = new String[PART_MAX];
		int[] part_int = new int[PART_MAX];
		need_read_next_line = false;
		int loop_end = 0;

		do {
			if (need_load_new_file) {
				load_scenario_data(PL.scen_file);
			}
			// Scans from the first line and stops at a line "end"; if the label is missing,
			// need_search_label stays set and reading_line is unchanged.
			if (need_search_label) {
				int found_next_label = 0;
				String tmp_str = "label," + next_label;
				for (int i = 0; i < Aho.scen_data.length; i++) {
					if (tmp_str.equals(Aho.scen_data[i])) {
						need_search_label = false;
						PL.reading_line = i;
						found_next_label = 1;
						break;
					} else {
						if (Aho.scen_data[i].equals("end")) {
							break;
						}
					} // if tmp_str end
				}
			} // search label

			// Reset so a short line sees its missing fields as empty rather than the previous
			// line's values.
			for (int i = 0; i < PART_MAX; i++) {
				part_str[i] = "";
			}

			Tools.trace("now line="
					+ Aho.scen_data[PL.reading_line]);

			String[] tmp_str = Aho.scen_data[PL.reading_line]
					.split(",");
			for (int i = 0; i < tmp_str.length; i++) {
				part_str[i] = new String(tmp_str[i]);
			}
			for (int i = 0; i < PART_MAX; i++) {
				part_int[i] = Tools.atoi(part_str[i]);
			}

			command_end: {
				if (part_str[0].equals("")) {

				} else if (part_str[0].equals("load_cg")) {
					// CGのロード load_cg,<file_name>
					cg_file_name = new String(part_str[1]);
					image[IMAGE_BACKGROUND] = Tools.read_image(cg_file_name);
					cg_f = true;
					show_map = false;
				} else if (part_str[0].equals("cg_off")) {
					// CGの表示をやめる
					cg_f = false;
				} else if (part_str[0].equals("cg_on")) {
					cg_f = true;
					image[IMAGE_BACKGROUND] = Tools.read_image(cg_file_name);

				} else if (part_str[0].equals("show_character")) {
					// 	show_character,<file_name>

					character_file_name = new String(part_str[1]);

					image[1] = Tools.read_image(character_file_name);
					character_f = true;
				} else if (part_str[0].equals("clear_screen")) {
					// 画面のクリア
					character_f = false;
					cg_f = false;
				} else if (part_str[0].equals("clear_character")) {
					character_f = false;
				} else if (part_str[0].equals("play_music")) {
					// 音楽を流す play_music,<name>
					PL.now_music = part_str[1];
					// A result of -1 means no such resource and nothing plays, yet PL.now_music
					// still records the requested name.
					int res_id = Tools.search_resource(part_str[1]);
					if (res_id != -1) {
						Tools.play_music(res_id);
					}
				} else if (part_str[0].equals("stop_music")) {
					// 音楽をとめる
					Tools.stop_music();
					PL.now_music = "";

				} else if (part_str[0].equals("set_flag")) {
					// フラグをセット set_flag,<No.>,(=)(+)(-),<num>
					if (part_str[2].equals("=")) {
						PL.flag[part_int[1]] = part_int[3];
					} else if (part_str[2].equals("+")) {
						PL.flag[part_int[1]] += part_int[3];
					} else if (part_str[2].equals("-")) {
						PL.flag[part_int[1]] -= part_int[3];
					}
				} else if (part_str[0].equals("change_meca")) {
					// Takes the first slot whose pilot number is 0 and replaces that pilot's
					// current mecha; when all CHANGE_MECA_MAX slots are used, nothing changes.
					for (int i = 0; i < Aho.CHANGE_MECA_MAX; i++) {
						if (PL.change_meca_pilot[i] == 0) {
							// 新規
							PL.change_meca_pilot[i] = part_int[1];
							PL.change_meca_name[i] = new String(
									part_str[2]);

							Aho.pilot[PL.change_meca_pilot[i]].meca = new String(
									PL.change_meca_name[i]);

							break;
						}
					}
				} else if (part_str[0].equals("check_flag")) {
					// フラグをチェック check_flag,<No.>,(=)(>)(<),<num>,<next_label>
					int tmp = 0;
					// Example: "check_flag,5,>,10,win" with PL.flag[5] at 12 queues label win; the
					// loop continues, so the search runs on the next pass.
					if (part_str[2].equals("=")
							&& PL.flag[part_int[1]] == part_int[3]) {
						tmp = 1;
					}
					if (part_str[2].equals(">")
							&& PL.flag[part_int[1]] > part_int[3]) {
						tmp = 1;
					}
					if (part_str[2].equals("<")
							&& PL.flag[part_int[1]] < part_int[3]) {
						tmp = 1;
					}
					if (tmp == 1) {
						next_label = new String(part_str[4]);
						need_search_label = true;
					}
				} else if (part_str[0].equals("go_to")
						|| part_str[0].equals("goto")) {
					// 指定のラベルに移動
					next_label = new String(part_str[1]);
					need_search_label = true;
				} else if (part_str[0].equals("load_data_file")) {
					// 指定のデータファイルを読み込む。
					PL.scen_file = new String(part_str[1]);
					need_load_new_file = true;
					next_label = new String(part_str[2]);
					need_search_label = true;
				} else if (part_str[0].equals("game_over")) {
					// The message is emptied so only the moving game-over text shows; task_avg
					// handles the next button press.
					loop_end = 1;
					// As a lost battle does: the next press asks for a full reinit.
					now_message = "";
					Ahoutil.set_move_mes("ＧＡＭＥ　ＯＶＥＲ");
					game_over_f = true;
				} else if (part_str[0].equals("ending")) {
					loop_end = 1;
					// ここがタスクが変わる場所
					Aho.task = Aho.TASK_ENDING;
					Aho.task_init = true;
					Aho.ending_type = part_int[2];
				} else if (part_str[0].equals("select")) {
					// 選択肢を選ばせる
					select_f = true;
					loop_end = 1;

					m_select = new Select();
					m_select.set_title("");

					// Fields alternate label and text: "select,yes_l,Yes,no_l,No" puts labels at
					// index 2k+1 and texts at 2k+2, giving two items; the first empty label field
					// ends the list.
					menu_number = 0;
					while (true) {
						int tmp = menu_number * 2 + 1;
						if (tmp < part_str.length && part_str[tmp] != null
								&& !part_str[tmp].equals("")) {
							str_menu_label[menu_number] = new String(
									part_str[tmp]);
							str_menu[menu_number] = new String(
									part_str[tmp + 1]);

							m_select.add_item(part_str[tmp + 1]);
							menu_number++;
						} else {
							break;
						}
					}

					// 表示位置調整
					m_select.set_position(100, 100);

				} else if (part_str[0].equals("label")
						|| part_str[0].equals("//")) {
					// ラベル行・コメント行は何もしない

				} else if (part_str[0].equals("show_map")) {
					// マップの表示
					show_map = true;
					show_map_init = true;
					cg_f = false;
					Slg.map_name = new String(part_str[1]);
				} else if (part_str[0].equals("hide_map")) {
					// マップの非表示
					show_map = false;
				} else if (part_str[0].equals("slg")) {
					// SLGモードにする
					Aho.task = Aho.TASK_SLG;
					Aho.task_init = true;
					loop_end = 1;
					Slg.map_name = new String(part_str[1]);
				} else if (part_str[0].equals("wait_key")) {
					// メッセージを空にする
					now_message = "";
				} else {
					// セリフの解釈
					now_message = new String(
							Aho.scen_data[PL.reading_line]);
					loop_end = 1;

					String face_str = check_face(now_message);
					if (face_str != null) {
						character_file_name = new String(face_str);

						image[1] = Tools.read_image(character_file_name);
						character_f = true;
					}

				}
			} // command_end

			// Runs after a jump too, so the found label line is executed as a no-op and passed
			// over.
			PL.reading_line++;

		} while (loop_end != 1);

		Tools.trace("analysing line end");
		
	}

	/**
	 * Returns the picture file of the first face whose name plus 「 starts the message, else null:
	 * face_name[2] "taro" matches "taro「hi」" and yields face_fname[2].
	 */
	private static String check_face(String message) {
		int search_number = -1;
		for (int i = 0; i < Aho.FACE_MAX; i++) {
			String tmp_str = Aho.face_name[i] + "「";
			if (message.length() >= tmp_str.length()) {
				String tmp_str2 = message.substring(0, tmp_str.length());
				if (tmp_str.equals(tmp_str2)) {
					search_number = i;
					break;
				}
			}
		}

		if (search_number == -1) {
			return null;
		} else {
			return new String(Aho.face_fname[search_number]);
		}

	}

	// シナリオファイルの読み込み
	private static void load_scenario_data(String filename) {
		// Replaces the whole script but leaves PL.reading_line as it is.
		Aho.scen_data = Tools.read_text(filename);
	}

}
