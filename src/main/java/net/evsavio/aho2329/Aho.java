/*
 * Holds the game's shared static state and drives each frame. draw runs game_data_init when
 * need_init is set, calls the handler for the current task, then draws the moving message on top
 * and steps count through 0 to 255. Tasks change by setting task together with task_init, and each
 * handler clears task_init on its next call to do its one-time setup. game_data_init loads the
 * mecha, pilot and face tables and selects TASK_PREPARE. task_prepare then builds map sprites from
 * the loaded mecha and moves on to the title.
 */
package net.evsavio.aho2329;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import net.evsavio.Tools.Tools;

class Aho {

	/**
	 * The play area is 480 by 480 pixels and a text cell is 12 by 24.
	 */
	static final int GAME_SIZE_X = 480;
	static final int GAME_SIZE_Y = 480;
	static final int FONT_SIZE_X = 12;
	static final int FONT_SIZE_Y = 24;

	static final boolean debug_mode = false;

	static final boolean SKIP_ADV = false;
	static final boolean SKIP_TITLE = false;

	static Canvas m_canvas;

	/**
	 * Slots from IMAGE_MAP_MECA (100) hold one map sprite per mecha; with MECA_MAX at 150 they
	 * reach at most slot 249.
	 */
	static Bitmap[] image = new Bitmap[256];

	static boolean need_init;

	static final int TASK_PREPARE = 0;
	static final int TASK_TITLE = 1;
	static final int TASK_AVG = 2;
	static final int TASK_SLG = 3;
	static final int TASK_BATTLE = 4;
	static final int TASK_ENDING = 5;
	/**
	 * Selects which handler draw calls; it is set together with task_init so the new handler
	 * performs its setup once.
	 */
	static int task;
	static boolean task_init;
	/**
	 * Frame counter that wraps from 255 back to 0.
	 */
	static int count;

	static final int ATK_FREQ_MAX = 8;
	
	
	static boolean music_f;
	static int stop_game;

	static int task2;
	static boolean task2_init;

	static boolean load_suspend_data;



	static int meca_image_convert_count;

	static String move_mes_str;
	static boolean move_mes_f;
	static int move_mes_x;
	static int move_mes_y;
	static int move_mes_count;


	static String version;

	/**
	 * Only raises need_init, so the loading happens on the first draw call.
	 */
	static void init(Context context) {
		need_init = true;
	}

	static void process() {

	}

	

	static final int IMAGE_BACKGROUND = 0;
	static final int IMAGE_MAPCHIP = 2;
	static final int IMAGE_BATTLE_UNIT = 3;
	static final int IMAGE_BATTLE_PILOT = 5;
	static final int IMAGE_EFFECT = 7;
	static final int IMAGE_ROBOT0 = 10;
	static final int IMAGE_ROBOT1 = 11;
	static final int IMAGE_GAME_PARTS = 12;
	static final int IMAGE_EXPLOSION_ON_FIELD = 13;
	static final int IMAGE_BATTLE_BACKGROUND0 = 14;
	static final int IMAGE_BATTLE_BACKGROUND1 = 15;

	static final int IMAGE_MAP_MECA = 100;

	private static final int IMAGE_TMP = 255;

	static final int MAP_SIZE_X_MAX = 40;
	static final int MAP_SIZE_Y_MAX = 40;
	static final int MAP_CHIP_SIZE = 48;

	static final int UNIT_MAX = 128; // ユニット最大数
	static final int MECA_MAX = 150; // 機体最大数
	static final int EFFECT_MAX = 128; // エフェクト最大数
	static final int PILOT_MAX = 128; // パイロット最大数
	private static final int MENU_MAX = 50;

	static final int AVG_FLAG_MAX = 256;
	static final int LEVEL_MAX = 99;
	static final int FACE_MAX = 128;
	static final int CHANGE_MECA_MAX = 64; // 変更した機体の数
	static int meca_max;// 機体の数

	private static final int FONT_NORMAL = 0;
	private static final int FONT_BIG = 1;

	static final int SAVE_DATA_VERSION = 1;
	static final int PLAY_DATA_MAX = 8;
	static final int PLAY_DATA_SUSPEND = 100;
	static final int PLAY_DATA_TMP = 999;

	static UNIT[][] unit = new UNIT[2][UNIT_MAX];// 全ユニットのデータ。0=ﾌﾟﾚｲﾔｰ、1=敵側

	static MECA[] meca = new MECA[MECA_MAX];
	static PILOT[] pilot = new PILOT[PILOT_MAX];

	static int selling_meca_max;// 販売されている機体の数
	static int ending_type;
	static String[] pilot_meca_backup = new String[PILOT_MAX];// パイロットのもともとの機体名

	static int[][] player_color = new int[2][2]; // [player 0 or 1][ally
													// 0 or 1]
													// 自分味軍のカラー、敵軍のカラーという順序で
	static int[][] player_hp_color = new int[2][2]; // [player 0 or 1][ally
													// 0 or 1]
													// 自分味軍のカラー、敵軍のカラーという順序で

	static int[] pl_control = new int[2]; // [player 0 or 1]
											// 0なら自動、1ならプレイヤー操作
											// [0]が自軍
	// pl_control[0] = 0はオートで戦闘、1は自分で操作


	static String tmp_str;
	
	/**
	 * Lines of the current scenario file, replaced by AVG whenever it loads another file.
	 */
	static String[] scen_data;
	
	// 顔グラフィックの名前とファイル名
	static String[] face_name = new String[FACE_MAX];
	static String[] face_fname = new String[FACE_MAX];

	// シナリオ選択
	static String[] scenario_name = new String[2];




	private static void game_data_init() {
		version = "1.10";

		Tools.stop_music();
		Tools.release_all_button();

		Ahoutil.clear_message();

		// パラメータ一部初期化
		music_f = true;

		// プレイヤーコントロール　　0=オートバトル、1=プレイヤー操作
		pl_control[0] = 0;
		pl_control[1] = 1;

		// プレイヤーカラー 1P 青 2P赤
		player_color[0][0] = Color.rgb(0, 0, 160);
		player_color[1][0] = Color.rgb(160, 0, 0);
		// 敵軍カラー 1P 青 2P赤
		player_color[0][1] = Color.rgb(0, 0, 80);
		player_color[1][1] = Color.rgb(80, 0, 0);

		// プレイヤーHPバーの色
		player_hp_color[0][0] = Color.rgb(0, 200, 255);
		player_hp_color[1][0] = Color.rgb(255, 80, 80);
		// 敵軍のHPバーの色
		player_hp_color[0][1] = Color.rgb(0, 0, 120);
		player_hp_color[1][1] = Color.rgb(120, 0, 0);


		Aho.task = TASK_PREPARE;
		Aho.task_init = true;

		game_data_load();// 機体ファイルの読み込み

		read_pilot();
		read_face();




		scenario_name[0] = "モヒレンジャー";
		scenario_name[1] = "セリア";

		PL.reading_line = 0;

	}

	static void draw(Canvas canvas) {

		m_canvas = canvas;

		// Init runs inside the frame, so a game-over reset requested by AVG takes effect before
		// the task dispatch below.
		if (need_init == true) {
			game_data_init();// 主にユーザーデータの初期化

			need_init = false;
		}

		//タスクにしたがって処理を変化させる
		switch (task) {
		case TASK_PREPARE:
			task_prepare();
			break;
		case TASK_TITLE:
			Title.task_title(canvas);
			break;
		case TASK_AVG:
			AVG.task_avg(canvas);
			break;
		case TASK_SLG:
			Slg.task_slg(canvas);
			break;
		case TASK_BATTLE:
			Battle.task_battle(canvas);
			break;
		case TASK_ENDING:
			Ending.task_ending(canvas);
			break;		}

		// 動くメッセージの描画
		Ahoutil.draw_message();
		Ahoutil.draw_move_mes(canvas);

		count++;
		if (count > 255) {
			count = 0;
		}
		
	}

	private static void game_data_load() {

		meca_max = 0;
		int mc = 0;

		String[] meca_data = Tools.read_text("mecadata.dat");
		// タブを取り除く

		for (int i = 0; i < meca_data.length; i++) {
			if (i == 0) {
				selling_meca_max = Tools.atoi(meca_data[0]);
			} else {
				try {
					meca_data[i] = meca_data[i].replace("\t", "");
					// 読み込み終了
					if (meca_data[i].equals("end")) {
						break;
					} else {
						String[] divided_line = meca_data[i].split(",");
						// A wrong field count is only traced; with fewer fields the indexing below
						// throws and is caught, while extra fields are ignored.
						if (divided_line.length != 13) {
							Tools.trace("error in this line.num="
									+ divided_line.length);
						}
						meca[mc] = new MECA();
						meca[mc].kind_name = divided_line[0];
						meca[mc].name = divided_line[1];
						meca[mc].hp = Tools.atoi(divided_line[2]);
						meca[mc].ap[0] = Tools.atoi(divided_line[3]);
						meca[mc].ap[1] = Tools.atoi(divided_line[4]);
						meca[mc].anime[0] = Tools.atoi(divided_line[5]);
						meca[mc].anime[1] = Tools.atoi(divided_line[6]);
						meca[mc].df = Tools.atoi(divided_line[7]);
						meca[mc].av = Tools.atoi(divided_line[8]);
						meca[mc].sp = Tools.atoi(divided_line[9]);
						meca[mc].tp = Tools.atoi(divided_line[10]);
						meca[mc].repair = Tools.atoi(divided_line[11]);
						meca[mc].fname = divided_line[12];

						Tools.trace("fname=" + meca[mc].fname);

						float f_tmp;

						// The stronger attack counts fully and the weaker at half, then the sum is
						// halved and scaled by 1.2: ap 40 and 20 give (40 + 10) / 2 * 1.2 = 30.
						if (meca[mc].ap[0] > meca[mc].ap[1]) {
							f_tmp = meca[mc].ap[0] + meca[mc].ap[1] / 2.0f;
						} else {
							f_tmp = meca[mc].ap[1] + meca[mc].ap[0] / 2.0f;

						}

						f_tmp = (float) (f_tmp / 2.0f * 1.2);

						// Power grows as defence and avoidance approach 100: hp 1000, df 50 and av
						// 20 with the 30 above give 1000 / 50 * 30 / 80 * 100 = 750.
						meca[mc].power = (int) (meca[mc].hp
								/ (100f - meca[mc].df) * f_tmp
								/ (100f - meca[mc].av) * 100f); // 戦闘能力作成

						// 戦闘能力から値段を決める
						meca[mc].money = (int) (meca[mc].power
								* (meca[mc].power / 1400f + 1f)
								* (meca[mc].sp + 1) / 6f)
								* (meca[mc].repair * 2 + 1);

						// 特殊機体なら値段を上げる
						if (meca[mc].tp == 1) {
							meca[mc].money = (int) (meca[mc].money * 1.2);
						}
						if (meca[mc].tp == 2) {
							meca[mc].money = (int) (meca[mc].money * 1.5);
						}

						mc++;
					} // if end = end
				} catch (Exception e) {
					Tools.trace("exception in mecadata");
				}
			} // if
		} // for
		Tools.trace("all mecadata analysed");

		meca_max = mc; // データの終点ナンバーと考えてよい

	}

	/**
	 * Scales each mecha's "<fname>.bmp" into a 48 by 96 ARGB_4444 bitmap at image[100 + i], all
	 * within one call, then hands over to the title task.
	 */
	private static void task_prepare() {

		if (task_init == true) {
			task_init = false;

			meca_image_convert_count = 0;
		}

		meca_image_convert_count++;

		int i;

		for (i = 0; i < meca_max; i++) {

			Bitmap tmp_img = Tools.read_image(meca[i].fname + ".bmp");

			image[i + IMAGE_MAP_MECA] = Bitmap.createBitmap(
					Aho.MAP_CHIP_SIZE, Aho.MAP_CHIP_SIZE * 2,
					Bitmap.Config.ARGB_4444);
			Canvas tmp_canvas = new Canvas(image[i + IMAGE_MAP_MECA]);

			// 一応全消しする
			tmp_canvas.drawColor(Color.argb(0, 0, 0, 0));

			Tools.draw_image(tmp_canvas, tmp_img, 0, 0, Aho.MAP_CHIP_SIZE,
					Aho.MAP_CHIP_SIZE * 2, 0, 0, tmp_img.getWidth(),
					tmp_img.getHeight(), null);

		}

		// Asks the runtime to reclaim the full-size source bitmaps, which are no longer
		// referenced.
		System.gc();

		// Ends equal to meca_max, the number of sprites built.
		meca_image_convert_count = i;

		task = TASK_TITLE;// タイトル画面に遷移
		task_init = true;

	}
	


	/**
	 * Each line of pilot.dat is "no,name,lv,meca,fname"; the first field is the array index, so
	 * lines may come in any order, and a first field of "end" stops reading. The starting level is
	 * also copied into PL.lv.
	 */
	private static void read_pilot() {
		String[] pilot_data = Tools.read_text("pilot.dat");

		for (int i = 0; i < pilot_data.length; i++) {

			pilot_data[i] = pilot_data[i].replace("\t", "");

			String[] divided_line = pilot_data[i].split(",");

			// 読み込み終了
			if (divided_line[0].equals("end")) {
				break;
			} else {

				int no = Tools.atoi(divided_line[0]);

				pilot[no] = new PILOT();

				pilot[no].name = divided_line[1];

				int lv = Tools.atoi(divided_line[2]);

				pilot[no].meca = divided_line[3];
				pilot[no].fname = divided_line[4];
				pilot[no].lv = lv;
				PL.lv[no] = lv;

				// パイロットの元の機体名のバックアップ
				pilot_meca_backup[no] = new String(pilot[no].meca);

			}// if
		}// for
	}

	/**
	 * Face entries take the index of their line in face.dat, so face_name[i] and face_fname[i]
	 * pair up in file order for AVG's check_face.
	 */
	private static void read_face() {
		
		String[] face_data = Tools.read_text("face.dat");
		
		for (int i = 0; i < face_data.length; i++) {

			face_data[i] = face_data[i].replace("\t", "");

			String[] divided_line = face_data[i].split(",");

			// 読み込み終了
			if (divided_line[0].equals("end")) {
				break;
			} else {
				face_name[i] = divided_line[0];
				face_fname[i] = divided_line[1];
			}
		}
	}



}
