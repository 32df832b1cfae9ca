package net.evsavio.aho2329;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.view.WindowManager;

import net.evsavio.Tools.Tools;

public class Aho2329Activity extends Activity {
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// All game drawing and input go through MainView.
		setContentView(new MainView(this));// MainViewを生成。引数としてActivity自身を渡す

	}

	@Override
	public void onDestroy() {
		Tools.trace("onDestroy() is called");

		super.onDestroy();
	}

	@Override
	public void finish() {
		Tools.yes_no_dialog("終了確認", "ゲームを終了しますか？", null, null,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (which == DialogInterface.BUTTON1) {
							close_appli();
						}
					}
				});
	}

	// Newer Android no longer finishes a launcher activity on back, so back asks through finish().
	@Override
	public void onBackPressed() {
		finish();
	}

	public void close_appli() {
		super.finish();
	}

	@Override
	public void onPause() {
		Tools.trace("onPause() is called");

		Tools.stop_music();

		super.onPause();
		// Set after music stops, so the view knows a suspend happened.
		MainView.suspend_f = true;
	}

	@Override
	public void onResume() {

		Tools.trace("onResume() is called");

		// Resumes the track that was stopped in onPause or onStop.
		Tools.restart_music();

		super.onResume();
	}

	@Override
	protected void onStop() {
		Tools.stop_music();

		super.onStop();
	}

	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {

		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can restore the view hierarchy
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// キーイベントを処理

		Tools.dispatchKeyEvent(event);

		// 既定の処理実行（「キーが押された場合の処理」）
		return super.dispatchKeyEvent(event);

	}
}
