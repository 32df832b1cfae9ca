/*
 * Builds a vertical menu of Button objects kept in the shared Tools.m_button table and remembers
 * their slot numbers in m_button_id. add_item reads the current position, button size and image,
 * so those setters must be called before it. run is polled each frame to report a pushed item and,
 * when scrolling is on, to drag every button by the touch movement. draw paints the frame and only
 * those buttons lying fully inside it, and marks the rest unselectable.
 */
package net.evsavio.Tools;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public class Select{
	/**
	 * This Select's own array length. The sized constructor sets it; the no-arg constructor keeps
	 * 32.
	 */
	private int ITEM_MAX=32;
	private static final int BUTTON_MARGIN=16;
	
	int[] m_button_id;
	Bitmap image;
	
	int m_item_max;
	int m_draw_x;
	int m_draw_y;
	int m_draw_width;
	int m_draw_height;
	int m_size_x;
	int m_size_y;
	String m_title_str;
	boolean m_frame_f;
	boolean m_scroll_f;
	
	private boolean scroll_mode_f;
	private int scroll_start_y;
	private int scroll_offset_y;
	private int total_scroll;
	int m_button_size_x;
	int m_button_size_y;
	
	public Select(){
		m_button_id=new int[ITEM_MAX];
		m_item_max=0;
		m_draw_x=40;
		m_draw_y=40;
		m_draw_width=200;
		m_draw_height=100;
		m_size_x=-1;
		m_size_y=-1;
		m_frame_f=false;
		m_scroll_f=false;
		m_button_size_x=400;
		m_button_size_y=32;
	}
	public Select(int item_max){
		ITEM_MAX=item_max;
		m_button_id=new int[ITEM_MAX];
		m_item_max=0;
		m_draw_x=40;
		m_draw_y=40;
		m_draw_width=200;
		m_draw_height=100;
		m_size_x=-1;
		m_size_y=-1;
		m_frame_f=false;
		m_scroll_f=false;
		m_button_size_x=400;
		m_button_size_y=32;
	}
	/**
	 * Nulls each owned slot in the shared table; m_item_max and m_button_id are left unchanged.
	 */
	public void release(){
		for(int i=0;i<m_item_max;i++){
			Tools.m_button[m_button_id[i]]=null;
		}
	}
	public void set_title(String str){
		m_title_str=str;
	}
	public void add_item(String str){
		// When the shared table has no free slot, the item is dropped without notice.
		int button_id=Tools.search_blank_button();
		if(button_id==-1)return;
		m_button_id[m_item_max]=button_id;
		Tools.m_button[button_id]=new Button();
		Tools.m_button[button_id].set_label(str);
		// Items stack by button height plus margin: with y 40 and height 32, item 2 lands at 40 +
		// 2*48 = 136.
		Tools.m_button[button_id].set_position(m_draw_x,m_draw_y+m_item_max*(m_button_size_y+BUTTON_MARGIN));
		Tools.m_button[button_id].set_size(m_button_size_x,m_button_size_y);
		Tools.m_button[button_id].set_image(image);
		m_item_max++;
	}
	public void set_button_image(Bitmap img){
		image=img;
	}
	public void set_position(int x,int y){
		m_draw_x=x;
		m_draw_y=y;
	}
	public void set_scroll(boolean enable_scroll){
		m_scroll_f=enable_scroll;
	}
	public void set_size(int size_x,int size_y){
		m_size_x=size_x;
		m_size_y=size_y;
		m_frame_f=true;
	}
	public void set_button_size(int x,int y){
		m_button_size_x=x;
		m_button_size_y=y;
	}
	public int run(){
		int ret=-1;
		// With a frame set, auto drawing is turned off and Select draws the buttons itself in
		// draw.
		if(m_frame_f)for(int i=0;i<m_item_max;i++)Tools.m_button[m_button_id[i]].set_auto_draw(false);
		// A push counts only while no drag is active or the drag has moved under 32 pixels in
		// total, so drags are not taken as taps.
		if(total_scroll<32 || !scroll_mode_f){
			for(int i=0;i<m_item_max;i++)if(Tools.m_button[m_button_id[i]].push_f){
				ret=i;
				break;
			}
		}
		if(m_scroll_f){
			int pointer_id=0;
			if(!scroll_mode_f){
				if(Tools.m_touchpointer_count>=1){
					scroll_mode_f=true;
					scroll_start_y=Tools.m_touchpointer_y[pointer_id];
					total_scroll=0;
				}
			}else{
				// scroll_start_y is reset on each pass, so moved_y is the movement since the last
				// call; it is clamped so the offset stays between -scroll_max and BUTTON_MARGIN.
				int moved_y=Tools.m_touchpointer_y[pointer_id]-scroll_start_y;
				scroll_offset_y+=moved_y;
				if(scroll_offset_y>BUTTON_MARGIN){
					scroll_offset_y-=moved_y;
					moved_y=BUTTON_MARGIN-scroll_offset_y;
					scroll_offset_y+=moved_y;
				}
				// Five 32-pixel items in a 200-pixel frame give 160+64-199+16 = 41, so the offset
				// ranges from -41 to 16.
				int scroll_max=m_button_size_y*m_item_max+(m_item_max-1)*BUTTON_MARGIN;
				scroll_max-=m_size_y-1;
				scroll_max+=BUTTON_MARGIN;
				if(scroll_offset_y<-scroll_max){
					scroll_offset_y-=moved_y;
					moved_y=-scroll_max-scroll_offset_y;
					scroll_offset_y+=moved_y;
				}
				Tools.trace("scroll_offset_y="+scroll_offset_y);
				
				total_scroll+=Math.abs(moved_y);
				for(int i=0;i<m_item_max;i++)Tools.m_button[m_button_id[i]].m_y+=moved_y;
				scroll_start_y=Tools.m_touchpointer_y[pointer_id];
				if(Tools.m_touchpointer_count==0)scroll_mode_f=false;
			}
		}
		return ret;
	}
	public int get_scroll_position_y(){
		return scroll_offset_y;
	}
	/**
	 * Moves the buttons and the offset without the limits that run applies.
	 */
	public void force_scroll_move(int move_y){
		for(int i=0;i<m_item_max;i++)Tools.m_button[m_button_id[i]].m_y+=move_y;
		scroll_offset_y+=move_y;
	}
	public void draw(Canvas canvas){
		if(m_frame_f){
			Paint paint=new Paint();
			paint.setStyle(Paint.Style.STROKE);
			paint.setColor(Color.argb(0xff, 0xff, 0xff, 0xff));
			Tools.draw_rect(canvas,m_draw_x,m_draw_y,m_size_x,m_size_y,paint);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.argb(0x80, 0x00, 0x00, 0xff));
			Tools.draw_rect(canvas,m_draw_x+1,m_draw_y+1,m_size_x-2,m_size_y-2,paint);
			for(int i=0;i<m_item_max;i++){
				int x=Tools.m_button[m_button_id[i]].m_x;
				int y=Tools.m_button[m_button_id[i]].m_y;
				// A button is drawn only if its top and bottom both lie within the frame.
				if(y>=m_draw_y && y+m_button_size_y<m_draw_y+m_size_y){
					Tools.m_button[m_button_id[i]].draw(canvas);
					Tools.m_button[m_button_id[i]].selectable_f=true;
				}else{
					Tools.m_button[m_button_id[i]].selectable_f=false;
				}
			}
		}
	}
	public void set_selectable(int item_num,boolean selectable_f){
		Tools.m_button[m_button_id[item_num]].selectable_f=selectable_f;
	}
}
