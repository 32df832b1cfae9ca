/*
 * Runs the ending screen once per frame. On its first call it removes all buttons and the message
 * box and loads the ending text for Aho.ending_type. It then scrolls the lines upward over the
 * background CG until the last line passes y 400. After that, a touch on the screen sets
 * Aho.need_init.
 */
package net.evsavio.aho2329;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import net.evsavio.Tools.Tools;

public class Ending {
	static int ending_count;
	static String[] ending_data;
	
	static int stop_f;
	
	static void task_ending(Canvas canvas){
		int i,y;
		
		if(Aho.task_init){
			ending_count=0;
			Aho.task_init=false;
			stop_f=0;
			
			//スクリーンボタンを全て消しておく
			Tools.release_all_button();
			Ahoutil.clear_message();
			
			//テキストを読み込んで初期化
			ending_data=Tools.read_text("ending_text"+Aho.ending_type);
		}

		
		//CGを表示する
		if(AVG.cg_f){AVG.draw_background(canvas);}
		
		// Line i sits at SCREEN_BUFFER_HEIGHT + 60*i - ending_count. Lines outside the range from
		// -50 to the buffer height are skipped, and after the loop y holds the last line's
		// position.
		y=9999;
		for(i=0;i<ending_data.length;i++){
			y=Tools.SCREEN_BUFFER_HEIGHT+i*60-ending_count;
			if(y<=-50){continue;}
			if(y>=Tools.SCREEN_BUFFER_HEIGHT){continue;}
			Paint paint;
			paint=Tools.default_text_paint();
			paint.setColor(Color.argb(255,0,0,128));
			Tools.draw_text(canvas,ending_data[i],17,y+1,paint);
			paint.setColor(Color.argb(255,0,0,255));
			Tools.draw_text(canvas,ending_data[i],16,y,paint);
		}
		if(y<400){stop_f=1;}
			
		
		
		//We need keypad or stylus/touch panel input!
		if(stop_f==1){
			//画面がさわられたら再初期化する
			if(Tools.check_push_screen()){
				Aho.need_init=true;
				ending_data=null;
			}
		}
		
		//少し表示が見やすいようにするためスピードを調整する
		if(Aho.count%2==0 && stop_f==0){
			ending_count+=1;
		}
	}
	
}
