/*
 * Runs a line-based script from data0.dat as a visual-novel scene, with draw both advancing the
 * script and painting the background, character, message window and text. Scenes step from init to
 * loading to analysis, one per frame, through next_scene. In the analysis scene, analysis_script
 * executes commands until it reaches a message or a choice. It then waits for the A or B button,
 * or for the Select to return an item whose label becomes the next jump target. All state is
 * static, so every instance shares one script position.
 */
package net.evsavio.aho2329;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import net.evsavio.Tools.Select;
import net.evsavio.Tools.Tools;

//スクリプト実行クラス
public class Scripter
{
	private final static int SCENE_INIT = 0;
	private final static int SCENE_LOAD_SCRIPT = 1;
	private final static int SCENE_ANALYSIS_SCRIPT = 2;
	private static Bitmap m_background_image;
	private static Bitmap m_character_image;
	////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////
	private static Context m_context;
	////////////////////////////////////////////////////////////////////////
	///////////////////////////////////////////////////////////////////////
	static String m_show_message;
	//メッセージを格納

	///////////////////////////////////////////////////////////////////////
	//ラベルを探すための文字列
	private static String m_search_label;
	///////////////////////////////////////////////////////////////////////

	///////////////////////////////////////////////////////////////////////
	//スクリプトの各種データ
	//スクリプトのデータ本体
	static String[] m_script_data;
	//現在読み込んで処理するスクリプトのライン
	static int m_script_current_line;
	//次の行を読み込む必要があるか
	static boolean m_need_read_script_line;
	/**
	 * Current scene; changes go through next_scene and take effect at the end of draw.
	 */
	private static int scene;
	private static boolean scene_init;
	/**
	 * -1 means no scene change is pending.
	 */
	private static int next_scene = -1;
	private static boolean m_background_f = false;
	private static boolean m_character_f = false;

	///////////////////////////////////////////////////////////////////////
	//セレクトの処理
	private static final int MENU_MAX = 16;

	/**
	 * m_menu_label and m_menu_text are parallel, so the index the Select returns picks the label
	 * to jump to; MENU_MAX caps one select at 16 pairs.
	 */
	private static String[] m_menu_label = new String[MENU_MAX];
	private static String[] m_menu_text = new String[MENU_MAX];
	private static int m_menu_number;
	private static Select m_select;
	private static boolean m_selecting_f = false;

	//使い始める人は必ずこれを実行すること
	public void init(Context con)
	{
		// The context stored here is what the play_music, set_background and show_character
		// commands use to look up resources.
		m_context = con;
		scene = SCENE_INIT;
		scene_init = true;

	}

	public void process()
	{

	}

	public void draw(Canvas canvas)
	{
		switch (scene)
		{
		case SCENE_INIT:
		{
			// Requested here and applied at the end of this draw, so loading happens on the next
			// frame.
			change_scene(SCENE_LOAD_SCRIPT);
		}
			break;
		case SCENE_LOAD_SCRIPT:
		{
			//スクリプトデータの読み込み data0.datを読み込む
			m_script_data = Tools.read_text("data0.dat");
			//スクリプトを読み込むようにする
			m_need_read_script_line = true;
			// Setting the read flag first makes the first analysis frame run the script at once
			// from m_script_current_line.
			change_scene(SCENE_ANALYSIS_SCRIPT);
		}
			break;
		case SCENE_ANALYSIS_SCRIPT:
		{
			if (m_need_read_script_line)
			{
				// 一度読み込んだらフラグをリセット
				m_need_read_script_line = false;
				analysis_script();
			}
			// While a choice is open, only the Select decides when the script moves on; the A and B
			// buttons are ignored.
			if (m_selecting_f == true)
			{
				//セレクト中はボタンで移動してボタンで確定
				int result = m_select.run();
				// -1 means no item is chosen yet; any other value indexes the menu arrays.
				if (result != -1)
				{
					//　確定した
					m_selecting_f = false;
					// Dropping the finished Select lets the next select command build a fresh one.
					m_select.release();
					m_select = null;
					//選択した項目のラベルを次に探すラベルにする
					m_search_label = new String(m_menu_label[result]);
					//選んだその瞬間からトークを進める
					m_need_read_script_line = true;
				}
			}
			else if (Tools.check_push_button(Tools.BUTTON_A)
					|| Tools.check_push_button(Tools.BUTTON_B))
			{
				// A or B only requests the next batch; the line pointer has already moved past the
				// shown message.
				m_need_read_script_line = true;
			}
			//画像の描画
			//メッセージ枠の表示
			Paint paint = new Paint();
			// Drawing goes back to front: this full-buffer fill, then the background, the
			// character at x 100, the half-transparent window and the text on top.
			paint.setColor(Color.argb(255, 0, 0, 80));
			Tools.draw_rect(canvas, 0, 0, Tools.SCREEN_BUFFER_WIDTH,
					Tools.SCREEN_BUFFER_HEIGHT, paint);
			//背景の書き込み
			if (m_background_f == true && m_background_image != null)
			{
				canvas.drawBitmap(m_background_image, 0.0f, 0.0f, null);
			}
			//立ち絵の書き込み
			if (m_character_f == true && m_character_image != null)
			{
				canvas.drawBitmap(m_character_image, 100.0f, 0.0f, null);
			}
			// The window spans x 8 to width minus 8 and y 400 to 472; the text uses the same box,
			// so it wraps to the window width.
			final int MESSAGE_WINDOW_X = 8;
			final int MESSAGE_WINDOW_Y = 400;
			final int MESSAGE_WINDOW_SIZE_Y = 72;
			paint.setColor(Color.argb(128, 0, 0, 128));
			Tools.draw_rect(canvas, MESSAGE_WINDOW_X, MESSAGE_WINDOW_Y,
					Tools.SCREEN_BUFFER_WIDTH - MESSAGE_WINDOW_X * 2,
					MESSAGE_WINDOW_SIZE_Y, paint);
			paint.setColor(Color.argb(255, 255, 255, 255));
			paint.setTextSize(Tools.TEXT_SIZE_NORMAL);
			//メッセージ枠と同じ位置と幅で書き出す
			//描画のペイントはpaintを使う
			Tools.auto_return_message(canvas, m_show_message,
					MESSAGE_WINDOW_X, MESSAGE_WINDOW_Y,
					Tools.SCREEN_BUFFER_WIDTH - MESSAGE_WINDOW_X * 2,
					paint);
		}
			break;
		default:
			break;
		}
		// Pending scene changes apply only here, after the current scene has drawn.
		if (next_scene != -1)
		{
			scene = next_scene;
			scene_init = true;
			next_scene = -1;
		}
	}

	/**
	 * Runs script lines from m_script_current_line until a message or a select stops it or the
	 * script ends, first jumping to m_search_label if one is set.
	 */
	private static void analysis_script()
	{
		///////////////////////////////////////////////////////////////////
		//指定ラベルをサーチするためのもの
		if (m_search_label != null)
		{
			// -1 marks the label as not found; a match leaves the index of the "#label,name" line
			// itself, which then runs below as a no-op command.
			m_script_current_line = -1;
			for (int i = 0; i < m_script_data.length; i++)
			{
				Tools.trace("searching label:" + m_script_data[i]);
				//「#label,ラベル名」の行を探す
				String[] divided_line = m_script_data[i].split(",");
				if (divided_line[0].equals("#label")
						&& divided_line[1].equals(m_search_label))
				{
					m_script_current_line = i;
					break;
				}
			}
			if (m_script_current_line == -1)
			{
				Tools.alert_dialog("script error", "label[" + m_search_label
						+ "] is not found");
				Tools.trace("label[" + m_search_label + "] is not found");
				m_script_current_line = 0;
			}
			// Clearing the target makes the jump happen only once.
			m_search_label = null;
		}
		boolean loop_end_f;
		// Commands run back to back within one frame; only a message or a select ends the batch
		// and waits for input, and the script's end ends it with the last message on screen.
		do
		{
			// Past the last line the loop exits without a new message, so the last text stays on
			// screen and further A or B presses change nothing.
			if (m_script_current_line >= m_script_data.length) break;
			loop_end_f = false;
			String[] divided_line = m_script_data[m_script_current_line]
					.split(",");
			Tools.trace("analysing line="
					+ m_script_data[m_script_current_line]);

			//行をロードして、中身を分析
			try
			{
				// A line shorter than two characters, including an empty one, throws here; the
				// catch traces it and the line is skipped.
				String head_str = divided_line[0].substring(0, 1);
				// Lines starting with // are skipped without any effect.
				if (!divided_line[0].substring(0, 2).equals("//"))
				{
					if (head_str.equals("#"))
					{
						Tools.trace("this is a commmand");
						String command_name = divided_line[0].substring(1);
						Tools.trace("command_name=" + command_name);
						if (command_name.equals("label"))
						{

						}
						else if (command_name.equals("play_music"))
						{
							// getIdentifier maps the name in the second field to a res/raw
							// resource id, or to 0 if there is none.
							int resource_id = m_context.getResources()
									.getIdentifier(divided_line[1], "raw",
											m_context.getPackageName());
							Tools.play_music(resource_id);
						}
						else if (command_name.equals("set_background"))
						{
							m_background_f = true;
							m_background_image = Tools.read_image(m_context,
									divided_line[1]);
						}
						else if (command_name.equals("show_character"))
						{
							m_character_f = true;
							m_character_image = Tools.read_image(m_context,
									divided_line[1]);
						}
						else if (command_name.equals("select"))
						{
							m_selecting_f = true;
							loop_end_f = true;

							m_select = new Select();
							// Fields after the command pair up as label and text:
							// "#select,a,Yes,b,No" splits into 5 fields, giving (5 - 1) / 2 = 2
							// items, a/Yes and b/No; a trailing unpaired field is dropped.
							m_menu_number = 0;
							//ラベルとテキストの組を選択肢として登録
							for (int i = 0; i < (divided_line.length - 1) / 2; i++)
							{
								m_menu_label[i] = divided_line[i * 2 + 1];
								m_menu_text[i] = divided_line[(i * 2 + 1) + 1];
								m_select.add_item(m_menu_text[i]);
								m_menu_number++;
							}
						}

						//未知のコマンドはエラー表示
						else
						{
							Tools.alert_dialog("script error",
									"a unknown command [" + command_name
											+ "] is found");
							Tools.trace("a unknown command -> " + command_name);
						}
					}
					else
					{
						//この時点でコマンドでも無い場合はメッセージとして表示
						Tools.trace("this is drawn message");
						// The whole raw line is shown, commas included, since only its first field
						// was checked.
						m_show_message = m_script_data[m_script_current_line];
						loop_end_f = true;
					}
				}
			}
			catch (Exception e)
			{
				// The line still advances below after an exception, so a bad line never stalls the
				// script.
				Tools.trace("exception! in analysing script. line="
						+ m_script_current_line);
			}

			//まず絶対にコマンドやメッセージを読み込んだらその行は終了
			m_script_current_line++;
		}
		while (loop_end_f == false);
		Tools.trace("analysis_script() end");
	}

	private void change_scene(int new_scene)
	{
		next_scene = new_scene;
	}
}
