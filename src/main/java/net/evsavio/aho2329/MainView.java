/*
 * Runs the game on a SurfaceView with its own loop thread. The surface callbacks drive the
 * lifecycle: surfaceCreated starts the thread, surfaceChanged allocates the fixed-size off-screen
 * buffer and restarts music, and surfaceDestroyed stops music and waits for the thread to leave
 * its loop. Each frame, main_loop lets Aho update and draw into the buffer, adds the Tools button
 * and touch overlays, then scales the buffer onto the real surface. Touch and key events go
 * straight to Tools, and the frame code reads input from there.
 */
package net.evsavio.aho2329;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import java.util.HashMap;

import net.evsavio.Tools.Tools;

public class MainView extends SurfaceView implements SurfaceHolder.Callback,
		Runnable, MediaPlayer.OnCompletionListener
{
	private int keyCode;
	private HashMap<String, PointF> points = new HashMap<String, PointF>();
	private SurfaceHolder holder;
	private Context m_context;
	private Thread thread;

	Bitmap screen_buffer;
	int player_x, player_y;
	Aho ahodayon;

	static boolean suspend_f;

	static final int FRAME_RATE = 30;

	/**
	 * Written on the UI thread in the surface callbacks and read by the loop thread in run;
	 * volatile makes the write visible to the loop without locking.
	 */
	private volatile boolean thread_end_f;
	private static final int GAME_MODE = 0;

	public MainView(Context context)
	{
		super(context);
		setFocusable(true);
		// これを行う事で初期化を行う
		Tools.init(this, context, false);
		Tools.m_debug_mode_f = false;
		holder = getHolder();
		holder.addCallback(this);
		// The surface keeps the actual screen size; main_loop scales the buffer up to it through
		// the Tools conversion functions.
		holder.setFixedSize(Tools.ACTUAL_SCREEN_WIDTH,
				Tools.ACTUAL_SCREEN_HEIGHT);
		m_context = context;

		Tools.trace("before create each game class");

		ahodayon = new Aho();
		Aho.init(context);

		Tools.trace("after create each game class");
	}

	public void surfaceCreated(SurfaceHolder surfaceholder)
	{
		Tools.trace("surfaceCreated() starts");
		// ゲームループ用のスレッド開始
		thread_end_f = false;
		thread = new Thread(this);
		thread.start();

	}

	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h)
	{
		Tools.trace("surfaceChanged() is called");
		// The RGB_565 buffer uses the game's own resolution and is created here, not in
		// surfaceCreated, so until this runs main_loop returns without drawing.
		screen_buffer = Bitmap.createBitmap(Tools.SCREEN_BUFFER_WIDTH,
				Tools.SCREEN_BUFFER_HEIGHT, Bitmap.Config.RGB_565);
		Tools.restart_music();
	}

	public void surfaceDestroyed(SurfaceHolder holder)
	{
		Tools.trace("surfaceDestroyed() is called");
		Tools.stop_music();
		// ゲームループのスレッド終了
		thread_end_f = true;
		// Waits for run to leave its loop, so no frame locks the holder's canvas after the surface
		// is gone.
		while (thread.isAlive()) {
		}
		thread = null;
	}

	// 1回のループで呼ばれる、メインの処理
	public void main_loop()
	{
		// ループの開始時間などを記録。使わなくてもok
		Tools.process_start();
		// A frame that runs before surfaceChanged has allocated the buffer draws nothing, but the
		// loop still sleeps out the frame.
		if (screen_buffer == null)
		{
			return;
		}
		Canvas canvas = new Canvas(screen_buffer);
		// Clearing to black every frame means Aho must redraw the whole scene each time.
		canvas.drawColor(Color.BLACK);

		// ゲーム処理開始
		Aho.process();
		// ゲーム処理スタート
		Aho.draw(canvas);
		// ゲーム処理エンド

		// ゲーム内容がわかりやすいように
		// ボタンを表示させるためのテスト処理
		Tools.draw_button(canvas);
		Tools.draw_touchpointer(canvas);

		// lockCanvas can return null when the surface is not available; that case is handled
		// below.
		canvas = holder.lockCanvas();

		Rect src_rect = new Rect();
		src_rect.set(0, 0, Tools.SCREEN_BUFFER_WIDTH,
				Tools.SCREEN_BUFFER_HEIGHT);
		// The buffer width converted to screen pixels becomes the destination width; dst_rect is
		// anchored at the top-left, so with offset_x at zero the scaled image starts at x 0.
		int scaled_buffer_size_x = Tools
				.convert_to_actual_point_x(Tools.SCREEN_BUFFER_WIDTH);
		int space_x = (Tools.ACTUAL_SCREEN_WIDTH - scaled_buffer_size_x) / 2;
		int offset_x = 0;
		Rect dst_rect = new Rect();
		dst_rect.set(0, 0, scaled_buffer_size_x + offset_x,
				Tools.convert_to_actual_point_y(Tools.SCREEN_BUFFER_HEIGHT));

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		if (canvas != null)
		{
			try
			{
				canvas.drawBitmap(screen_buffer, src_rect, dst_rect, paint);
			}
			catch (Exception e)
			{
			}
			// Posting happens even if drawBitmap threw, so the locked canvas is always released.
			holder.unlockCanvasAndPost(canvas);
		}
		else
		{
			Tools.trace("canvas is already null,maybe the application is destroyed");
		}
	}

	public void run()
	{
		while (thread != null && thread_end_f == false)
		{
			// ループ開始時間を記録
			long loop_start_time = System.currentTimeMillis();

			main_loop();

			// ループの処理終了時間を記録し
			// (処理終了時間 - ループ開始時間)分をスリープで指定
			long sleep_time = 1000 / FRAME_RATE
					- (System.currentTimeMillis() - loop_start_time);
			// With FRAME_RATE 30 the budget is 1000 / 30 = 33 ms. A frame that took 10 ms sleeps
			// 23 ms, and one that took 33 ms or more does not sleep, so slow frames are never made
			// up.
			if (sleep_time > 0)
			{
				try
				{
					Thread.sleep(sleep_time);
				}
				catch (Exception e)
				{
				}
			}
		}
	}

	protected void onDraw(Canvas canvas)
	{
		canvas.drawText("Hello World!!!!!!!!", 0, 12, new Paint());
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextSize(32);
		canvas.drawText("touchEx>", 0, 40, paint);

		Object[] keys = points.keySet().toArray();
		for (int i = 0; i < keys.length; i++)
		{
			PointF pos = points.get(keys[i]);
			canvas.drawText((int) pos.x + "," + (int) pos.y, 0, i * 40 + 80,
					paint);
		}
		canvas.drawText("keyCode=" + keyCode, 0, 160, paint);
		canvas.drawText("draw in run", 20, 200, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Tools records the touch; returning true claims the gesture, so the later move and up
		// events also arrive here.
		Tools.onTouchEvent(event);

		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		Tools.onKeyDown(keyCode, event);
		// Passing the key on to super keeps the view's default key handling after Tools has seen
		// it.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event)
	{
		Tools.onKeyUp(keyCode, event);
		return super.onKeyUp(keyCode, event);
	}

	@Override
	public void onCompletion(MediaPlayer mp)
	{
	}

	private WindowManager getWindowManager()
	{
		return null;
	}

}
