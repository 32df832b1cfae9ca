/*
 * Static helper hub for an Android game that draws into a fixed 480x720 buffer and scales input to
 * match it. init must run first: it stores the view and context, reads the display size, creates
 * the SoundPool and can lay out six on-screen buttons. UI callbacks (onTouchEvent, onKeyDown,
 * onKeyUp, dispatchKeyEvent) write only the unsync_ fields. process_start, called once per frame,
 * copies those fields into the frame fields that check_*, stick_x and stick_y read, so every query
 * returns the same answer for the whole frame. The rest covers files, raw resources, images, text,
 * dialogs, music and sound effects.
 */
package net.evsavio.Tools;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class Tools
{
	// バッファサイズ（描画するときのサイズ）
	public static       int SCREEN_BUFFER_WIDTH   = 480;
	/**
	 * Buffer size in game coordinates, used for the button layout and for the zoom factor. Change
	 * it before init, because init uses it to choose the layout branch.
	 */
	public static       int SCREEN_BUFFER_HEIGHT  = 720;
	
	// 実際のウィンドウサイズ
	public static       int ACTUAL_SCREEN_WIDTH   = 0;
	/**
	 * Stays 0 until init fills it. Until then the zoom factor is 0, and converting a touch to
	 * buffer coordinates divides by zero.
	 */
	public static       int ACTUAL_SCREEN_HEIGHT  = 0;
	
	// 初期化値
	private static View m_main_view = null;
	private static Context m_context = null;
	private static Activity m_activity = null;	
	
	/*
	=====================================================
		デバッグ用に入っている機能
	=====================================================
	*/	
	public static       boolean   m_debug_mode_f = false; // デバッグモード設定（trueでtraceがログを出力する）
	
	/*
	=====================================================
		初期化
	=====================================================
	*/
	public static void init(View main_view, Context context, boolean use_virtual_button_f)
	{
		m_main_view = main_view;
		m_context = context;
		
		// 端末サイズ取得
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		@SuppressWarnings("deprecation")
		Display disp = wm.getDefaultDisplay();
		ACTUAL_SCREEN_WIDTH  = disp.getWidth();
		ACTUAL_SCREEN_HEIGHT = disp.getHeight();

		trace("ACTUAL_SCREEN_WIDTH by view= " + ACTUAL_SCREEN_WIDTH);
		trace("ACTUAL_SCREEN_HEIGHT by view= " + ACTUAL_SCREEN_HEIGHT);
		trace("ACTUAL_SCREEN_HEIGHT by view(minus status bar)= " + ACTUAL_SCREEN_HEIGHT);
		
		// Eight simultaneous streams on the music stream. read_sound, play_sound and release all
		// use this pool, so they need init first.
		sound_pool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
		
		if(use_virtual_button_f == true)
		{
			int i = 0;
			
			// ボタン設定（歩く・アクション）
			for(i = BUTTON_UP; i <= BUTTON_B; i++)
			{
				m_button[i] = new Button();
				m_button[i].set_size(80, 80);
			}
			
			// バッファの大きさにあわせる
			if(SCREEN_BUFFER_WIDTH < SCREEN_BUFFER_HEIGHT)
			{
				m_button[BUTTON_UP].set_position(0, 480);
				m_button[BUTTON_DOWN].set_position(0, 640);
				m_button[BUTTON_LEFT].set_position(0, 480);
				m_button[BUTTON_RIGHT].set_position(160, 480);
				m_button[BUTTON_A].set_position(400, 480);
				m_button[BUTTON_B].set_position(320, 480);
				
				m_button[BUTTON_UP].set_size(240, 80);
				m_button[BUTTON_DOWN].set_size(240, 80);
				m_button[BUTTON_LEFT].set_size(80, 240);
				m_button[BUTTON_RIGHT].set_size(80, 240);
				m_button[BUTTON_A].set_size(80, 240);
				m_button[BUTTON_B].set_size(80, 240);
			}
			else // BUTTON_UP, ... の順に配置する
			{
				// Builds a 60-pixel cross along the bottom edge. With a 720x480 buffer, UP sits at
				// (60,300), LEFT at (0,360), RIGHT at (120,360), DOWN at (60,420), B at (600,360)
				// and A at (660,360).
				int w = 60;
				int h = 60;
				m_button[BUTTON_UP].set_position(  w, SCREEN_BUFFER_HEIGHT - h*3);
				m_button[BUTTON_DOWN].set_position(w, SCREEN_BUFFER_HEIGHT - h*1);
				m_button[BUTTON_LEFT].set_position(0, SCREEN_BUFFER_HEIGHT - h*2);
				m_button[BUTTON_RIGHT].set_position(w*2, SCREEN_BUFFER_HEIGHT - h*2);
				m_button[BUTTON_A].set_position(SCREEN_BUFFER_WIDTH-w, SCREEN_BUFFER_HEIGHT - h*2);
				m_button[BUTTON_B].set_position(SCREEN_BUFFER_WIDTH-w*2, SCREEN_BUFFER_HEIGHT - h*2);
				
				m_button[BUTTON_UP].set_size(w, h);
				m_button[BUTTON_DOWN].set_size(w, h);
				m_button[BUTTON_LEFT].set_size(w, h);
				m_button[BUTTON_RIGHT].set_size(w, h);
				m_button[BUTTON_A].set_size(w, h);
				m_button[BUTTON_B].set_size(w, h);				
			}
			
			m_button[BUTTON_UP].set_label("UP");
			m_button[BUTTON_DOWN].set_label("DOWN");
			m_button[BUTTON_LEFT].set_label("LEFT");
			m_button[BUTTON_RIGHT].set_label("RIGHT");
			m_button[BUTTON_A].set_label("A");
			m_button[BUTTON_B].set_label("B");
		}
	}
	
	/*
	=====================================================
		ファイル関連
	=====================================================
	*/	
	// ファイルを書き込む
	public static boolean write_file(String file_name, byte[] w)
	{
		boolean ret_val = false;
		OutputStream outputStream = null;
		
		try
		{
			// Writes to app-private internal storage and replaces any file of the same name. It
			// returns true only if both the write and the close succeed. A null array throws
			// inside the try and returns false.
			outputStream = m_context.openFileOutput(file_name, Context.MODE_PRIVATE);
			outputStream.write(w, 0, w.length);
			outputStream.close();
			ret_val = true;
		}
		catch(Exception e)
		{
			if(outputStream != null) try{ outputStream.close(); } catch(Exception e2){}
		}
		return ret_val;
	}
	
	// データを一気に読み込む
	public static byte[] read_file(String file_name)
	{
		byte[] ret_v = null;
		byte[] tmp_buffer = new byte[1024];
		InputStream in = null;
		ByteArrayOutputStream out = null;
		
		trace("read_file:file name=" + file_name);
		
		try
		{
			// 読み込み準備
			in = m_context.openFileInput(file_name);
			out = new ByteArrayOutputStream();
			
			
			// 読み込みループ
			for( ; ; )
			{
				int size = in.read(tmp_buffer);
				trace("reading ... size=" + size + " bytes");
				// read returns -1 at end of stream. A size of 0 or less ends the loop.
				if(size > 0)
				{
					out.write(tmp_buffer, 0, size); // 出力ストリームへ追加
				}
				else
				{
					break;
				}
			}
			
			// バイナリデータ取得
			ret_v = out.toByteArray();
		}
		catch(Exception e)
		{
			trace("exception in read_file");
			ret_v = null;
		}
		
		// 後始末
		try
		{
			if(in != null) in.close();
			if(out != null) out.close();
		}
		catch(Exception e){}		
		
		
		return ret_v;
	}
	
	// リソースを探す（dat, txt, wav, mid の拡張子は取り除かれる）
	// 見つからなければ0
	public static int search_resource(String file_name)
	{
		int ret_v = 0;
		// replace removes every occurrence, not only a suffix, so "bgm.mid" becomes "bgm" and
		// "a.dat.txt" becomes "a". The remaining name is looked up under res/raw.
		String str_file_name = file_name.replace(".dat", "");
		str_file_name = str_file_name.replace(".txt", "");
		str_file_name = str_file_name.replace(".wav", "");
		str_file_name = str_file_name.replace(".mid", "");
		
		// getIdentifier returns 0 when no such raw resource exists. That 0 is the not-found value.
		int resId = m_context.getResources().getIdentifier(str_file_name, "raw", m_context.getPackageName());
		trace("resId=" + resId);
		
		ret_v = resId;
		return ret_v;
	}
	
	// テキストファイルを一気に読み込んで、1行ずつ分割する
	public static String[] read_text(String file_name)
	{
		String[] ret_str_array = null;
		
		// 拡張子"txt", "dat"を取り除く
		String str_file_name = file_name.replace(".dat", "");
		str_file_name = str_file_name.replace(".txt", "");
		
		// バッファ作成
		byte[] tmp_buffer = new byte[1024];
		InputStream in = null;
		ByteArrayOutputStream out = null;
		
		trace("read_text:file name=" + str_file_name);
		
		try
		{
			// 読み込み準備(resouceから)
			int resId =m_context.getResources().getIdentifier(str_file_name, "raw", m_context.getPackageName());
			trace("resId=" + resId);
			Resources res = m_context.getResources();
			
			in = res.openRawResource(resId);
			out = new ByteArrayOutputStream();
			
			// 読み込みループ
			for( ; ; )
			{
				int size = in.read(tmp_buffer);
				trace("reading ... size=" + size + " bytes");
				if(size > 0)
				{
					out.write(tmp_buffer, 0, size); // 出力ストリームへ追加
				}
				else
				{
					// 改行分割
					String result_str = new String(out.toByteArray());
					trace("result_str=" + result_str);
					ret_str_array = result_str.split("\n");
					break;
				}
			}
		}
		catch(Exception e)
		{
			trace("exception in read_text");
		}
		
		// 後始末
		try
		{
			if(in != null) in.close();
			if(out != null) out.close();
		}
		catch(Exception e){}
		
		// 改行がrnのテキストだった場合の処置
		if(ret_str_array != null)
		{
			int i = 0;
			for(i = 0; i < ret_str_array.length; i++)
			{
				// Splitting on "\n" leaves the '\r' of CRLF text on each line. For example,
				// "a\r\nb\r\n" becomes ["a\r","b\r"] and then ["a","b"].
				ret_str_array[i] = ret_str_array[i].replace("\r", "");
			}
		}
		
		
		return ret_str_array;
	}	
	
	/*
	=====================================================
		変換関連
	=====================================================
	*/	
	// 文字列を整数値に変換
	public static int atoi(String str)
	{
		int ret_v = 0;
		
		try
		{
			// Null, an empty string, surrounding spaces or out-of-range digits all leave 0. A
			// caller cannot tell "0" apart from a bad input.
			ret_v = Integer.parseInt(str);
		}
		catch(Exception e){}
		
		return ret_v;
	}	
	
	/*
	=====================================================
		ゲーム関連
	=====================================================
	*/	
	// 乱数発生関数（0-(max_rand-1)）
	public static int rand(int max_rand)
	{
		// Math.random is in [0,1), so rand(6) yields 0 to 5. A max_rand of 0 always yields 0.
		int ret_v = (int)(Math.random() * max_rand);
		return ret_v;
	}	
	
	// "矩形"の当たり判定チェック.
	public static boolean check_collision_rect(int x0, int y0, int size_x0, int size_y0,
											   int x1, int y1, int size_x1, int size_y1)
	{
		boolean ret_f = false;
		// Positions are rectangle centres. Two rectangles hit when their centre distance is less
		// than half the summed sizes, and the division truncates (sizes 3 and 4 give 3). For x0=0,
		// x1=5 and widths 10 and 10, 5 < 10 counts as a hit. A distance exactly equal to the
		// half-sum is a miss, so touching edges do not count.
		if(Math.abs(x0 - x1) < (size_x0 + size_x1) / 2 &&
		   Math.abs(y0 - y1) < (size_y0 + size_y1) / 2)
		{
			ret_f = true;
		}
		return ret_f;
	}
	
	/*
	=====================================================
		解放処理
	=====================================================
	*/	
	public static void release()
	{
		// sound_pool is created only by init, so calling release before init throws.
		sound_pool.release();
		release_all_button();
	}
	
	// ボタン解放
	public static void release_all_button()
	{
		int i = 0;
		for(i = 0; i < BUTTON_MAX; i++)
		{
			if(m_button[i] != null)
			{
				// After this, check_push_button and check_pushing_button return false for every
				// slot until new buttons are stored.
				m_button[i] = null;
			}
		}		
	}
	
	/*
	=====================================================
		更新処理
	=====================================================
	*/	
	public static void process_start()
	{
		// ☆☆onTouchEventなのでここも並行に処理する必要あり☆☆
		// キー取得
		m_pushing_key_code = m_unsync_pushing_key_code;
		m_push_key_code = m_unsync_push_key_code;
		m_unsync_push_key_code = -1;
		
		// スクリーンタッチ
		m_touched_screen_f = m_unsync_touched_screen_f;
		m_unsync_touched_screen_f = false;
		
		// タッチ配列構築
		int p = 0;
		m_touchpointer_count = 0;
		// Packs the active slots to the front. If slots 1 and 3 are active, the count is 2, index
		// 0 comes from slot 1 and index 1 comes from slot 3.
		for(p = 0; p < TOUCHPOINTER_MAX; p++)
		{
			if(unsync_touchpointer_f[p] == true)
			{
				m_touchpointer_id[m_touchpointer_count] = unsync_touchpointer_id[p];
				m_touchpointer_x[m_touchpointer_count] = (int)unsync_touchpointer_x[p];
				m_touchpointer_y[m_touchpointer_count] = (int)unsync_touchpointer_y[p];
				m_touchpointer_count++;
			}
		}
		
		// ボタン情報を非同期同期.
		int i = 0;
		for(i = 0; i < BUTTON_MAX; i++)
		{
			// Buttons with selectable_f false keep their previous push_f and pushing_f.
			if(m_button[i] != null && m_button[i].selectable_f == true)
			{
				m_button[i].push_f = false;
				// State 2 means onTouchEvent saw a press and release by the same pointer, both
				// inside this button. It becomes push_f for exactly one frame and then returns to
				// idle 0.
				if(m_button[i].desynchro_state == 2)
				{
					m_button[i].push_f = true;
					m_button[i].desynchro_state = 0;
				}
				
				m_button[i].pushing_f = false;
				for(p = 0; p < TOUCHPOINTER_MAX; p++)
				{
					// Hit test on half-open bounds: x from m_x up to but not including
					// m_x+m_width, and the same for y. Any one active pointer inside is enough to
					// mark the button held.
					if(unsync_touchpointer_f[p] == true &&
					   unsync_touchpointer_x[p] >= m_button[i].m_x &&
					   unsync_touchpointer_x[p] < m_button[i].m_x + m_button[i].m_width &&
					   unsync_touchpointer_y[p] >= m_button[i].m_y &&
					   unsync_touchpointer_y[p] < m_button[i].m_y + m_button[i].m_height)
					{
						m_button[i].pushing_f = true;
						break;
					}
				}
			}
		}
	}
	
	/*
	=====================================================
		描画処理
	=====================================================
	*/
	// 実際のタッチ位置を描く(for debug)
	public static boolean show_touchpointer_f = false;
	/**
	 * Debug overlay drawn from the live unsync arrays, not the frame snapshot. Each active pointer
	 * gets a translucent circle of radius 60 and two one-pixel lines across the whole buffer.
	 */
	public static void draw_touchpointer(Canvas canvas)
	{
		
		if(show_touchpointer_f == true)
		{
		
			int l = 0;
			Paint paint = new Paint();
			
			int[] pointercolor =
			{
				Color.argb(120, 255, 0, 0),
				Color.argb(120, 0, 0, 255),
				Color.argb(120, 0, 255, 0),
				Color.argb(120, 255, 255, 0)
			};
			
			for(l = 0; l < TOUCHPOINTER_MAX; l++)
			{
				if(unsync_touchpointer_f[l] == true)
				{
					paint.setColor(pointercolor[l%4]);
	
					int r = 60;
					paint.setColor(Color.argb(60, 255, 255, 0));	
					canvas.drawCircle(unsync_touchpointer_x[l], unsync_touchpointer_y[l], r, paint);
					
					paint.setColor(Color.argb(128, 0, 0, 255));
					draw_rect(canvas, (int)unsync_touchpointer_x[l], 0, 1, SCREEN_BUFFER_HEIGHT, paint);
					draw_rect(canvas, 0, (int)unsync_touchpointer_y[l], SCREEN_BUFFER_WIDTH, 1, paint);
					
					trace("touchpointer_x=" + (int)unsync_touchpointer_x[l] + " touchpointer_y=" + (int)unsync_touchpointer_y[l]);
					
				}
			}
		}
	}
	
	// ボタン情報を描く
	public static void draw_button(Canvas canvas)
	{
		int i = 0;
		for(i = 0; i < BUTTON_MAX; i++)
		{
			// Skips empty slots and buttons whose owner draws them itself (auto_draw_f false).
			if(m_button[i] != null && m_button[i].auto_draw_f == true)
			{
				m_button[i].draw(canvas);
			}
		}
	}
	
	/*
	=====================================================
		以下、入力装置のエミュレート
	=====================================================
	*/		
	public static final int BUTTON_UP    = 16; // ボタンのスロット位置
	public static final int BUTTON_DOWN  = 17;
	public static final int BUTTON_LEFT  = 18;
	public static final int BUTTON_RIGHT = 19;
	public static final int BUTTON_A     = 20;
	public static final int BUTTON_B     = 21;	
	public static final int BUTTON_MAX   = 64;
	public static Button[] m_button = new Button[BUTTON_MAX];
	/**
	 * Edge query: true only in the frame after a press-and-release completed inside the button. An
	 * index outside 0 to 63 throws.
	 */
	public static boolean check_push_button(int button_number)
	{
		boolean ret = false;
		if(m_button[button_number] != null && m_button[button_number].push_f == true)
		{
			ret = true;
		}
		return ret;
	}
	/**
	 * Level query: true every frame while a pointer lies inside the button.
	 */
	public static boolean check_pushing_button(int button_number)
	{
		boolean ret = false;
		if(m_button[button_number] != null && m_button[button_number].pushing_f == true)
		{
			ret = true;
		}
		return ret;
	}
	/**
	 * True for one frame after any finger-down, whether or not it hits a button.
	 */
	public static boolean check_push_screen()
	{
		return m_touched_screen_f;
	}
	private static boolean m_touched_screen_f = false;
	private static boolean m_unsync_touched_screen_f = false;
	/**
	 * At most five pointers are tracked. A sixth finger-down still arms buttons but gets no slot.
	 */
	private static final int TOUCHPOINTER_MAX = 5;
	public static int m_touchpointer_count = 0;
	public static int[] m_touchpointer_id = new int[TOUCHPOINTER_MAX];
	public static int[] m_touchpointer_x = new int[TOUCHPOINTER_MAX];
	public static int[] m_touchpointer_y = new int[TOUCHPOINTER_MAX];
	
	/**
	 * Written by onTouchEvent and read by process_start and draw_touchpointer. Positions are
	 * already in buffer coordinates.
	 */
	private static boolean[] unsync_touchpointer_f = new boolean[TOUCHPOINTER_MAX];
	private static int[] unsync_touchpointer_id = new int[TOUCHPOINTER_MAX];
	private static float[] unsync_touchpointer_x = new float[TOUCHPOINTER_MAX];
	private static float[] unsync_touchpointer_y = new float[TOUCHPOINTER_MAX];
	/**
	 * Returns the lowest empty slot, or -1 when all 64 are taken. With no virtual buttons, it
	 * returns 0 first.
	 */
	public static int search_blank_button()
	{
		int ret = -1;
		int i = 0;
		for(i = 0; i < BUTTON_MAX; i++)
		{
			if(m_button[i] == null)
			{
				ret = i;
				break;
			}
		}
		return ret;
	}
	
	// キー入力・タッチパネルへの対応
	private static int     m_unsync_pushing_key_code = -1; // 非同期処理でのキー入力
	private static int         m_pushing_key_code = -1; // 押されている（押しっぱなし可能）
	private static int     m_unsync_push_key_code = -1; // 非同期処理でのキー入力
	private static int         m_push_key_code = -1;	    // おされた瞬間
	public static boolean onTouchEvent(MotionEvent event)
	{
		int action = event.getAction();
		int count = event.getPointerCount();
		
		// Pointer index of the pointer that caused a down or up. For ACTION_DOWN and ACTION_MOVE,
		// the index is 0.
		int index = (action & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
		int pointerID = event.getPointerId(index);
		// Converted to buffer coordinates once here, so stored touches and button hit tests both
		// use the game's coordinate space.
		int point_x = convert_to_buffer_point_x((int)(event.getX(index)));
		int point_y = convert_to_buffer_point_y((int)(event.getY(index)));
		
		switch(action & MotionEvent.ACTION_MASK)
		{
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
			{
				// ポインタ表示
				m_unsync_touched_screen_f = true; // 非同期処理
				int array_num = -1;
				int i = 0;
				// Takes the first free slot. If all five are busy, this pointer is not tracked and
				// its move and up events find no slot.
				for(i = 0; i < TOUCHPOINTER_MAX; i++)
				{
					if(unsync_touchpointer_f[i] == false)
					{
						array_num = i;
						break;
					}
				}
				if(array_num != -1)
				{
					unsync_touchpointer_f[array_num] = true;
					unsync_touchpointer_id[array_num] = pointerID;
					unsync_touchpointer_x[array_num] = point_x;
					unsync_touchpointer_y[array_num] = point_y;
				}
				
				// ボタン情報を非同期同期.
				int button_i = 0;
				for(button_i = 0; button_i < BUTTON_MAX; button_i++)
				{
					if(m_button[button_i] != null)
					{
						// Arms only an idle button and remembers which pointer armed it. A second
						// finger on an armed button does not re-arm it.
						if(m_button[button_i].desynchro_state == 0)
						{
							if(m_button[button_i].check_point(point_x, point_y) == true)
							{
								m_button[button_i].desynchro_state = 1;
								m_button[button_i].desynchro_touchid = pointerID;
							}
						}
					}
				}

				break;
			}
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
			{
				// ポインタ表示
				int i = 0;
				for(i = 0; i < TOUCHPOINTER_MAX; i++)
				{
					if(unsync_touchpointer_f[i] == true)
					{
						if(unsync_touchpointer_id[i] == pointerID)
						{
							unsync_touchpointer_f[i] = false;
							unsync_touchpointer_id[i] = -1;
							break;
						}
					}
				}
				
				// ボタン情報を非同期同期.
				int button_i = 0;
				for(button_i = 0; button_i < BUTTON_MAX; button_i++)
				{
					if(m_button[button_i] != null)
					{
						// Only the pointer that armed the button can finish it. A release outside
						// returns it to 0, so sliding off cancels the press. A release inside sets
						// 2 for process_start to consume.
						if(m_button[button_i].desynchro_state == 1)
						{
							if(m_button[button_i].desynchro_touchid == pointerID)
							{
								m_button[button_i].desynchro_state = 0;
								if(m_button[button_i].check_point(point_x, point_y) == true)
								{
									m_button[button_i].desynchro_state = 2;
								}
								m_button[button_i].desynchro_touchid = -1;
							}
						}
					}
				}
				
				break;
			}
			case MotionEvent.ACTION_MOVE:
			{
				int p = 0;
				// A move event carries every pointer, so each one is matched to its slot by
				// pointer ID rather than by index.
				for(p = 0; p < count; p++)
				{
					int tmp_pointerID = event.getPointerId(p);
					int i = 0;
					for(i = 0; i < TOUCHPOINTER_MAX; i++)
					{
						if(unsync_touchpointer_f[i] == true)
						{
							if(unsync_touchpointer_id[i] == tmp_pointerID)
							{
								// ポインタ表示
								float tmp_x = convert_to_buffer_point_x((int)(event.getX(p)));
								float tmp_y = convert_to_buffer_point_y((int)(event.getY(p)));
								unsync_touchpointer_x[i] = tmp_x;
								unsync_touchpointer_y[i] = tmp_y;
							}
						}
					}
				}
				break;
			}
		}
		
		// Always reports the event as consumed.
		return true;
	}
	static boolean check_click(int x, int y, int width, int height)
	{
		boolean ret_f = false;
		
		return ret_f;
	}

	/*
	=====================================================
		アラートダイアログ関連
	=====================================================
	*/
	public static void alert_dialog(String title_str, String message_str)
	{
		// Uses the context given to init. show() must run on the UI thread. The OK button has no
		// listener and only closes the dialog.
		AlertDialog.Builder ad = new AlertDialog.Builder(m_context);
		ad.setTitle(title_str);
		ad.setMessage(message_str);
		ad.setPositiveButton("OK", null);
		ad.show();
	}
	
	public static void yes_no_dialog(String title_str,
										String message_str,
										String yes_str,
										String no_str,
										DialogInterface.OnClickListener onClickListener)
	{
		// Both buttons share one listener. Its which argument (DialogInterface.BUTTON_POSITIVE or
		// BUTTON_NEGATIVE) tells them apart. Null labels default to "Yes" and "No".
		AlertDialog.Builder ad = new AlertDialog.Builder(m_context);
		ad.setTitle(title_str);
		ad.setMessage(message_str);
		if(no_str == null) no_str = "No";
		if(yes_str == null) yes_str = "Yes";
		ad.setPositiveButton(yes_str, onClickListener);
		ad.setNegativeButton(no_str, onClickListener);
		ad.show();
	}
	
	/*
	=====================================================
		デバッグ用CUI関連
	=====================================================
	*/
	public static void trace(String str)
	{
		// Messages are dropped unless m_debug_mode_f is set. Callers still build their strings
		// either way.
		if(m_debug_mode_f == true)
		{
			String tag = "tools";
			Log.d(tag, str);	
		}
	}
	
	/*
	=====================================================
		画像関連
	=====================================================
	*/
	public static Bitmap read_image(String name){ return read_image(null, name); } 
	/**
	 * Strips .jpg, .png and .bmp wherever they occur and looks the name up under res/drawable. A
	 * null context falls back to the one from init. A failed decode is logged and returns null.
	 */
	public static Bitmap read_image(Context context, String name)
	{
		Bitmap ret_bitmap = null;
		String str_file_name = name.replace(".jpg", "");
		str_file_name = str_file_name.replace(".png", "");
		str_file_name = str_file_name.replace(".bmp", "");
		trace("read_image(" + str_file_name + ")");
		
		if(context == null) context = m_context;
		int resID = context.getResources().getIdentifier(str_file_name, "drawable", context.getPackageName());
		ret_bitmap = BitmapFactory.decodeResource(context.getResources(), resID);
		if(ret_bitmap == null)
		{
			trace("read bitmap failed!! file name=" + str_file_name);
		}
		return ret_bitmap;
	}
	/**
	 * A null bitmap is skipped, so a failed read_image draws nothing instead of throwing.
	 */
	public static void draw_image(Canvas canvas, Bitmap bitmap, int x, int y, Paint paint)
	{
		if(bitmap != null)
		{
			canvas.drawBitmap(bitmap, x, y, paint);
		}
	}
	/**
	 * Copies a size_x by size_y region from (src_x,src_y) to (x,y) without scaling.
	 */
	public static void draw_image(Canvas canvas, Bitmap bitmap, int x, int y, int src_x, int src_y, int size_x, int size_y, Paint paint)
	{
		if(bitmap != null)
		{
			Rect src_rect = new Rect(src_x, src_y, src_x+size_x, src_y+size_y);
			Rect dst_rect = new Rect(x, y, x+size_x, y+size_y);
			canvas.drawBitmap(bitmap, src_rect, dst_rect, paint);
		}
	}
	/**
	 * Scales the source region into the destination size. For example, a 32x32 source drawn at
	 * 64x64 doubles in each direction.
	 */
	public static void draw_image(Canvas canvas, Bitmap bitmap, int x, int y, int dst_size_x, int dst_size_y, int src_x, int src_y, int src_size_x, int src_size_y, Paint paint)
	{
		if(bitmap != null)
		{
			Rect src_rect = new Rect(src_x, src_y, src_x+src_size_x, src_y+src_size_y);
			Rect dst_rect = new Rect(x, y, x+dst_size_x, y+dst_size_y);
			canvas.drawBitmap(bitmap, src_rect, dst_rect, paint);
		}
	}
	
	public static void onKeyDown(int keyCode, KeyEvent e)
	{
		// Sets both the held key and the one-shot key that process_start picks up.
		m_unsync_pushing_key_code = keyCode;
		m_unsync_push_key_code = keyCode;
	}
	public static void onKeyUp(int keyCode, KeyEvent e)
	{
		// Clears the held key whichever key went up. Holding LEFT, then pressing and releasing A,
		// leaves no key held.
		m_unsync_pushing_key_code = -1;
	}
	public static void dispatchKeyEvent(KeyEvent e)
	{
		// Same effect as onKeyDown and onKeyUp. Other actions are ignored.
		if(e.getAction() == KeyEvent.ACTION_DOWN)
		{
			m_unsync_pushing_key_code = e.getKeyCode();
			m_unsync_push_key_code = e.getKeyCode();
		}
		else if(e.getAction() == KeyEvent.ACTION_UP)
		{
			m_unsync_pushing_key_code = -1;
		}
	}
	
	
	/**
	 * Digital axis from -1 to 1, from the DPAD keys and the on-screen buttons. Holding the key and
	 * the on-screen button for opposite directions cancels out to 0.
	 */
	public static int stick_x()
	{
		int ret_v = 0;
		if(m_pushing_key_code == KeyEvent.KEYCODE_DPAD_LEFT || check_pushing_button(Tools.BUTTON_LEFT) == true)
		{
			ret_v -= 1;
		}
		
		if(m_pushing_key_code == KeyEvent.KEYCODE_DPAD_RIGHT || check_pushing_button(Tools.BUTTON_RIGHT) == true)
		{
			ret_v += 1;
		}
		return ret_v;
	}
	/**
	 * Up is -1 and down is +1, matching screen y growing downward. Holding both gives 0.
	 */
	public static int stick_y()
	{
		int ret_v = 0;
		if(m_pushing_key_code == KeyEvent.KEYCODE_DPAD_UP || check_pushing_button(Tools.BUTTON_UP) == true)
		{
			ret_v -= 1;
		}
		
		if(m_pushing_key_code == KeyEvent.KEYCODE_DPAD_DOWN || check_pushing_button(Tools.BUTTON_DOWN) == true)
		{
			ret_v += 1;
		}
		return ret_v;
	}
	/**
	 * Key held this frame, or -1 if none.
	 */
	public static int check_pushing_key()
	{
		return m_pushing_key_code;
	}
	/**
	 * Key pressed since the previous frame, or -1 if none.
	 */
	public static int check_push_key()
	{
		return m_push_key_code;
	}
	
	/*
	=====================================================
		音楽関連
	=====================================================
	*/
	private static MediaPlayer media_player = null;
	private static int m_last_music = -1;
	public static void play_music(int resource_id)
	{
		
		try
		{
			// Each call releases any current player and creates a new one, so only one track plays
			// at a time.
			if(media_player != null)
			{
				stop_music();
			}
			
			if(media_player == null)
			{
				// MediaPlayer.create returns null on failure. The following seekTo then throws and
				// the catch only logs it.
				media_player = MediaPlayer.create(m_main_view.getContext(), resource_id);
			}
			
			media_player.seekTo(0);
			media_player.setLooping(true);
			media_player.start();        
			// The main view must implement MediaPlayer.OnCompletionListener. Otherwise this cast
			// throws after playback has started, and m_last_music is not updated.
			media_player.setOnCompletionListener((MediaPlayer.OnCompletionListener) m_main_view);
			m_last_music = resource_id;
		}
		catch(Exception e)
		{
			trace("exception in play_music()");
		}
	}
	public static void restart_music()
	{
		// m_last_music starts at -1, so this does nothing until a track has played. stop_music
		// does not reset it, so a stopped track can be restarted from the beginning.
		if(m_last_music >= 0)
		{
			play_music(m_last_music);
		}
		
	}
	public static void stop_music()
	{
		try
		{
			// Releasing and nulling the player forces the next play_music to create a fresh one.
			if(media_player != null)
			{
				media_player.stop();
				media_player.setOnCompletionListener(null);
				media_player.release();
				media_player = null;
			}	
		}
		catch(Exception e)
		{
			trace("exception in stop_music()");
		}
	}
	
	private static final int SOUND_STORAGE_MAX = 64;
	private static   SoundPool sound_pool = null; 
	@SuppressWarnings("unused")
	private static   int sound_id = 0;
	private static   int m_sound_storage[] = new int[SOUND_STORAGE_MAX];
	/**
	 * storage_id must be 0 to 63. SoundPool loads asynchronously, so a play_sound right after
	 * loading may be silent.
	 */
	public static void read_sound(int storage_id, int resource_id)
	{
		int pool_id = sound_pool.load(m_main_view.getContext(), resource_id, 0);
		
		m_sound_storage[storage_id] = pool_id;
	}	
	public static void play_sound(int storage_id)
	{
		// Full left and right volume, priority 0, no loop and normal rate. A slot that was never
		// loaded still holds 0.
		sound_pool.play(m_sound_storage[storage_id], 1.0f, 1.0f, 0, 0, 1.0f);
	}
	
	/*
	=====================================================
		内部テキスト(アプリのおまけとして)
	=====================================================
	*/	
	public static final int TEXT_SIZE_NORMAL = 24; // 標準テキストサイズ
	
	/*
	=====================================================
		描画処理
	=====================================================
	*/	
	public static void draw_rect(Canvas canvas, int x, int y, int width, int height, Paint paint)
	{
		// 矩形を描く
		canvas.drawRect(x, y, x+width, y+height, paint);
	}	
	/**
	 * Shifts left by half the measured width. "ABCD" measuring 48 centred at 240 starts at x=216.
	 * A null paint uses the default white 24-pixel text.
	 */
	public static void center_draw_text(Canvas canvas, String str, int center_x, int y, Paint paint)
	{
		if(paint == null) paint = default_text_paint();
		int draw_x = center_x - font_width(paint, str) / 2;
		
		draw_text(canvas, str, draw_x, y, paint);
	}
	public static void draw_text(Canvas canvas, String str, int x, int y, Paint paint)
	{
		if(str != null)
		{
			if(paint == null) paint = default_text_paint();
			// Treats y as the top of the text. ascent is negative, so subtracting it moves the
			// baseline down; an ascent of -22 puts the baseline at y+22. A null string draws
			// nothing.
			canvas.drawText(str, x, y - paint.ascent(), paint);
		}
	}
	
	public static Paint default_text_paint()
	{
		Paint paint = new Paint();
		paint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
		paint.setTextSize(TEXT_SIZE_NORMAL);
		return paint;
	}

	/**
	 * Draws one character at a time and wraps when the next character would reach width. It
	 * returns the y just below the last line, so callers can stack messages.
	 */
	public static int auto_return_message(Canvas canvas, String str, int start_x, int start_y, int width, Paint paint)
	{
		float x = 0.0f;
		float y = 0.0f;
		int i = 0;
		
		if(paint == null)
		{
			paint = default_text_paint();
		}
		
		try
		{
			for(i = 0; i < str.length(); i++)
			{
				String one_str = str.substring(i, i+1);
				int one_width = font_width(paint, one_str);
				// With width 100 and characters 24 wide, characters land at x 0, 24, 48 and 72.
				// The next would end at 120, so it wraps and four fit per line.
				if((x + one_width) >= width)
				{
					x = 0.0f;
					y += font_height(paint);
				}
				draw_text(canvas, one_str, (int)x + start_x, (int)y + start_y, paint);
				x += one_width;
			}
			// Counts the final line. An empty string returns start_y plus one line height, and a
			// null string is caught and returns start_y.
			y += font_height(paint);
		}
		catch(Exception e)
		{
			trace("exception in auto_return_message");
		}
		
		return (int)y + start_y;
	}
	


	/*
	=====================================================
		フォント関連
	=====================================================
	*/	
	public static int font_width(Paint paint, String str)
	{
		return (int)(paint.measureText(str));
	}
	public static int font_height(Paint paint)
	{
		// Uses the text size, not the glyph extent. font_ascent_and_descent measures the actual
		// ascent plus descent instead.
		int ret_val = (int)(paint.getTextSize());
		return ret_val;
	}
	public static int font_ascent_and_descent(Paint paint)
	{
		int ret_val = (int)(-paint.ascent() + paint.descent());
		return ret_val;
	}	
	
	
	
	/*
	=====================================================
		アスペクト比を維持した変換
		convert_to_actual_point_x/y:バッファ座標系から、実際のタッチ座標系へ
		convert_to_buffer_point_x/y:実際のタッチ座標系から、バッファ座標系へ
		縦横それぞれ、一番小さい値を選択する（大きい方にあわせると、はみ出してしまう）
	=====================================================
	*/
	public static int convert_to_actual_point_x(int buffer_point_x)
	{
		// Both axes use the same smaller zoom, so the buffer keeps its aspect ratio. No offset is
		// added, so the image stays anchored at the top-left.
		float point = buffer_point_x * request_zoom_x();
		
		return (int)point;
	}
	public static int convert_to_actual_point_y(int buffer_point_y)
	{
		float point = buffer_point_y * request_zoom_y();
		
		return (int)point;
	}
	public static int convert_to_buffer_point_x(int actual_x)
	{
		// For 1080x1920 and the 480x720 buffer, the zoom is 2.25, so a touch at x 1080 maps to 480
		// and y 1620 maps to 720.
		float point = actual_x / request_zoom_x();
		
		return (int)(point);
	}	
	public static int convert_to_buffer_point_y(int actual_y)
	{
		float point = actual_y / request_zoom_y();
		
		return (int)(point);
	}
	private static float request_zoom_x()
	{
		// The two checks that follow leave both values at the smaller ratio. For 1080x1920, 2.25
		// and 2.667 become 2.25.
		float zoom_x = (float)ACTUAL_SCREEN_WIDTH / (float)SCREEN_BUFFER_WIDTH;
		float zoom_y = (float)ACTUAL_SCREEN_HEIGHT / (float)SCREEN_BUFFER_HEIGHT;
		
		if(zoom_x < zoom_y)
		{
			zoom_y = zoom_x;
		}
		
		if(zoom_x > zoom_y)
		{
			zoom_x = zoom_y;
		}
		
		return zoom_x;
	}
	private static float request_zoom_y()
	{
		float zoom_x = (float)ACTUAL_SCREEN_WIDTH / (float)SCREEN_BUFFER_WIDTH;
		float zoom_y = (float)ACTUAL_SCREEN_HEIGHT / (float)SCREEN_BUFFER_HEIGHT;
		
		// One check is enough here: if zoom_y is already the smaller ratio, it is returned
		// unchanged, so this also returns the minimum.
		if(zoom_x < zoom_y)
		{
			zoom_y = zoom_x;
		}
		
		return zoom_y;
	}
	
	
}
