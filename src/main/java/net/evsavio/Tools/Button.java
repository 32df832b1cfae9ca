/*
 * Models a rectangular on-screen button with a position, a visual size, an optional separate hit
 * size, a label and an optional bitmap. check_point answers hit tests and draw renders the button.
 * The push_f, pushing_f and selectable_f flags are public and are set and read by outside code.
 */
package net.evsavio.Tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;

public class Button {
	
	public int m_x,m_y;
	/**
	 * A collision size of -1 means the hit area falls back to the visual width or height.
	 */
	public int m_width,m_height,m_collision_width=-1,m_collision_height=-1;
	public String m_label_str;
	public Bitmap image;
	
	public boolean
	push_f,
	pushing_f;
	
	public boolean auto_draw_f=true;
	public boolean selectable_f=true;

	
	public int
	desynchro_state=0,
	desynchro_touchid=-1;
	
	public int getX(){return m_x;}
	public int getY(){return m_y;}
	public void set_auto_draw(boolean set_auto_draw){
		auto_draw_f=set_auto_draw;
	}
	void check_push(){}
	void check_pushing(){}
	void check_release(){}
	
	public int text_color=Color.argb(0xff,0xff,0xff,0xff);
	
	public void set_label(String new_label_str){
		m_label_str=new_label_str;
	}
	public void set_size(int width,int height){
		m_width=width;
		m_height=height;
	}
	public void set_collision_size(int width,int height){
		m_collision_width=width;
		m_collision_height=height;
	}
	public void set_image(Bitmap img){
		image=img;
	}
	public void set_position(int x,int y){
		m_x=x;
		m_y=y;
	}
	/**
	 * Half-open test: with m_x 10 and an effective width of 100, x from 10 to 109 hits and 110
	 * misses.
	 */
	public boolean check_point(int x,int y){
		int kx=-1,ky=-1;
		if(m_collision_width==-1)kx=m_width;
		else kx=m_collision_width;
		if(m_collision_height==-1)ky=m_height;
		else ky=m_collision_height;
		if(x>=m_x
		&& x<m_x+kx
		&& y>=m_y
		&& y<m_y+ky){
			return true;
		}
		return false;
	}
	void draw(Canvas canvas) {
		Paint paint = new Paint();
		Rect src_rect, dst_rect;
		int alpha=0xa0;
		// Without a bitmap, a double outline and a fill inset by 2 pixels are drawn, and the fill
		// colour shows whether pushing_f is set; with a bitmap, the whole image is stretched to
		// the button's size.
		if (image == null) {
			src_rect = new Rect();
			paint.setColor(Color.argb(alpha, 0x50, 0x50, 0xa0));
			paint.setStyle(Paint.Style.STROKE);
			Tools.draw_rect(canvas, m_x, m_y, m_width, m_height, paint);
			Tools.draw_rect(canvas, m_x + 1, m_y + 1, m_width - 2, m_height - 2, paint);
			paint.setStyle(Paint.Style.FILL);
			if (pushing_f) {
				paint.setColor(Color.argb(alpha, 0xff, 0xff, 0xa0));
			} else {
				paint.setColor(Color.argb(alpha, 0xa0, 0xa0, 0xf0));
			}
			Tools.draw_rect(canvas, m_x + 2, m_y + 2, m_width - 4, m_height - 4, paint);
		} else {
			src_rect = new Rect(0, 0, image.getWidth(), image.getHeight());
			dst_rect = new Rect(m_x, m_y, m_x + m_width, m_y + m_height);
			canvas.drawBitmap(image, src_rect, dst_rect, null);
		}
		paint.setColor(text_color);
		paint.setTextSize(Tools.TEXT_SIZE_NORMAL);
		// The label is centred by halving the space left over in each direction.
		if (m_label_str != null) {
			int str_width = Tools.font_width(paint, m_label_str);
			int str_height = Tools.font_height(paint);
			Tools.draw_text(canvas, m_label_str,
					m_x + (m_width - str_width) / 2,
					m_y + (m_height - str_height) / 2,
					paint);
		}
	}
}
