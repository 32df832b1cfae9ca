/*
 * Static helpers shared across the game's screens, all working on static state held in Aho, PL,
 * AVG, Slg, AHOMESSAGE and Tools. set_move_mes arms a sliding banner that draw_move_mes then moves
 * and draws once per frame. save_play_file writes the play state field by field into an
 * aho_playN.ply file, and load_play_file reads it back in the same order and then rebuilds pilot
 * mecas through set_pilot_meca. Map and unit data is added for the suspend slot alone. A four-line
 * message box and two bottom soft-key buttons are also driven from this shared state.
 */
package net.evsavio.aho2329;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import net.evsavio.Tools.Button;
import net.evsavio.Tools.Tools;

class Ahoutil {
	
	
	////////////////////////////
	//message to screen
	static void set_move_mes(String message){
		// Starts the banner at x 640 and resets the frame counter that draw_move_mes uses for its
		// pause.
		Aho.move_mes_f=true;
		Aho.move_mes_x=640;
		Aho.move_mes_y=200;
		Aho.move_mes_str=message;
		Aho.move_mes_count=0;
	}
	
	static void draw_move_mes(Canvas canvas){
		Paint paint;
		paint=Tools.default_text_paint();
		paint.setTextSize(48);
		if(Aho.move_mes_f==true){
			// The banner slides left 32 px per frame until x is no more than the centred position,
			// waits there, and moves on once the counter passes 60. Example: for a buffer 480 wide
			// and text 200 wide the centre x is 140, so from 640 it stops at 128 after 16 frames.
			if(Aho.move_mes_count>60 || Aho.move_mes_x>(Tools.SCREEN_BUFFER_WIDTH-Tools.font_width(paint,Aho.move_mes_str))/2){
				Aho.move_mes_x-=32;
			}
			// The dark copy is drawn 4 px down and right first, so the white copy lands on top as
			// a shadowed label.
			paint.setColor(Color.argb(255,64,64,128));
			Tools.draw_text(canvas,Aho.move_mes_str,Aho.move_mes_x+4,Aho.move_mes_y+4,paint);
			paint.setColor(Color.argb(255,255,255,255));
			Tools.draw_text(canvas,Aho.move_mes_str,Aho.move_mes_x,Aho.move_mes_y,paint);
			// Uses the already moved x, so the banner turns off on the frame it passes -640.
			if(Aho.move_mes_x<-640){Aho.move_mes_f=false;}
			Aho.move_mes_count+=1;
		}
		
	}
	
	//////////////////
	//play file save/load
	static void delete_play_file(int file_no){
		try{
			byte[] save_array;
			// Overwrites the slot with a single byte, which is too short for the version int that
			// load_play_file reads first.
			save_array=new byte[1];
			Tools.write_file("aho_play"+file_no+".ply",save_array);
		}catch(Exception e){
			Tools.trace("exception in delete_play_file()");
		}
	}
	
	// write the play state to a play file
	static void save_play_file(int file_no){
		DataOutputStream out=null;
		ByteArrayOutputStream bout=null;
		try{
			
			int i,j;
			
			// Everything is built in memory and handed to Tools.write_file in one call, so a
			// failure part way writes nothing.
			bout = new ByteArrayOutputStream();
			out = new DataOutputStream(bout);
			
			// The save data version, which load_play_file reads and does not check.
			out.writeInt(Aho.SAVE_DATA_VERSION);
			//PL
			out.writeInt(PL.scenario);
			// writeUTF throws on null, so null strings become "" here; this also changes the live
			// field.
			if(PL.scen_file==null){PL.scen_file="";}
			out.writeUTF(PL.scen_file);
			out.writeInt(PL.reading_line);
			
			// Field order must match load_play_file exactly, and arrays are written with no count,
			// so changing AVG_FLAG_MAX, PILOT_MAX, CHANGE_MECA_MAX or the menu array lengths makes
			// older files misread.
			for(i=0;i<Aho.AVG_FLAG_MAX;i++){out.writeInt(PL.flag[i]);}
			if(PL.now_music==null){PL.now_music="";}
			out.writeUTF(PL.now_music);
			out.writeInt(PL.file);
			for(i=0;i<Aho.PILOT_MAX;i++){
				Tools.trace("writting PL.lv["+i+"]");
				out.writeInt(PL.lv[i]);
			}
			for(i=0;i<Aho.CHANGE_MECA_MAX;i++){
				Tools.trace("PL.change_meca_pilot["+i+"]");
				out.writeInt(PL.change_meca_pilot[i]);
			}
			for(i=0;i<Aho.CHANGE_MECA_MAX;i++){
				Tools.trace("PL.change_meca_name["+i+"]");
				if(PL.change_meca_name[i]==null){PL.change_meca_name[i]="";}
				out.writeUTF(PL.change_meca_name[i]);
			}
			if(PL.last_map_name==null){PL.last_map_name="";}
			out.writeUTF(PL.last_map_name);
			// Ten placeholder ints; the same ten are written again after the AVG section, and load
			// reads both blocks into the same fields.
			out.writeInt(PL.dummy0);
			out.writeInt(PL.dummy1);
			out.writeInt(PL.dummy2);
			out.writeInt(PL.dummy3);
			out.writeInt(PL.dummy4);
			out.writeInt(PL.dummy5);
			out.writeInt(PL.dummy6);
			out.writeInt(PL.dummy7);
			out.writeInt(PL.dummy8);
			out.writeInt(PL.dummy9);
			
			//AVG class
			out.writeBoolean(AVG.need_read_next_line);
			out.writeBoolean(AVG.need_load_new_file);
			out.writeBoolean(AVG.need_search_label);
			if(AVG.next_label==null){AVG.next_label="";}
			out.writeUTF(AVG.next_label);
			if(AVG.cg_file_name==null){AVG.cg_file_name="";}
			out.writeUTF(AVG.cg_file_name);
			out.writeBoolean(AVG.cg_f);
			out.writeBoolean(AVG.show_map); 
			out.writeBoolean(AVG.show_map_init); 
			out.writeBoolean(AVG.show_map_x); 
			out.writeBoolean(AVG.show_map_y); 
			
			if(AVG.character_file_name==null){AVG.character_file_name="";}
			out.writeUTF(AVG.character_file_name);
			out.writeBoolean(AVG.character_f);
			out.writeBoolean(AVG.select_f);
			out.writeInt(AVG.menu_number);
			for(i=0;i<AVG.str_menu_label.length;i++){
				if(AVG.str_menu_label[i]==null){AVG.str_menu_label[i]="";}
				out.writeUTF(AVG.str_menu_label[i]);
			}
			for(i=0;i<AVG.str_menu.length;i++){
				if(AVG.str_menu[i]==null){AVG.str_menu[i]="";}
				out.writeUTF(AVG.str_menu[i]);
			}
			if(AVG.now_message==null){AVG.now_message="";}
			out.writeUTF(AVG.now_message);
			out.writeBoolean(AVG.game_over_f);
			
			out.writeInt(PL.dummy0);
			out.writeInt(PL.dummy1);
			out.writeInt(PL.dummy2);
			out.writeInt(PL.dummy3);
			out.writeInt(PL.dummy4);
			out.writeInt(PL.dummy5);
			out.writeInt(PL.dummy6);
			out.writeInt(PL.dummy7);
			out.writeInt(PL.dummy8);
			out.writeInt(PL.dummy9);
			// Only the suspend slot carries map and unit data, and load_play_file tests the same
			// slot number to know whether to read it.
			if(file_no==Aho.PLAY_DATA_SUSPEND){
				//Slg.map_name
				if(Slg.map_name==null){Slg.map_name="";}
				out.writeUTF(Slg.map_name);
				//Slg.phase
				out.writeInt(Slg.phase);
				//Slg.money
				out.writeInt(Slg.money[0]);
				out.writeInt(Slg.money[1]);
				//Slg.cap
				out.writeInt(Slg.cap[0]);
				out.writeInt(Slg.cap[1]);
				//Slg.turn
				out.writeInt(Slg.turn);
				//Slg.map_size_x
				out.writeInt(Slg.map_size_x);
				//Slg.map_size_y
				out.writeInt(Slg.map_size_y);
				//Slg.map
				for(i=0;i<Slg.map_size_y;i++){
					// Written row by row, map_size_y rows of map_size_x cells, after both sizes so
					// the reader knows how many follow.
					for(j=0;j<Slg.map_size_x;j++){out.writeInt(Slg.map[i][j]);}
				}
				//unit
				for(i=0;i<Aho.unit.length;i++){
					// Every unit slot is written, used or not, as eight values; a null entry
					// throws here and aborts the whole save.
					for(j=0;j<Aho.unit[i].length;j++){
						out.writeBoolean(Aho.unit[i][j].f);
						out.writeInt(Aho.unit[i][j].pilot);
						out.writeInt(Aho.unit[i][j].no);
						out.writeInt(Aho.unit[i][j].x);
						out.writeInt(Aho.unit[i][j].y);
						out.writeBoolean(Aho.unit[i][j].moved);
						out.writeInt(Aho.unit[i][j].hp);
						out.writeInt(Aho.unit[i][j].lv);
					}
				}
			}
			byte[] save_array;
			save_array=bout.toByteArray();
			// Example: file_no 3 writes aho_play3.ply.
			Tools.write_file("aho_play"+file_no+".ply",save_array);
			
		}catch(Exception e){
			// Failures are only traced; the caller gets no result.
			Tools.trace("exception in save_play_file()");
		}
		
		try {
			if(bout != null){
				bout.close();
			}
			if(out != null){
				out.close();
			}
		}catch(Exception e) {
		}
		
		
	}

	// read the play state from a play file; returns false on failure
	static boolean load_play_file(int file_no){
		// Cleared only in the catch, so any exception while reading returns false.
		boolean ret=true;
		DataInputStream in=null;
		ByteArrayInputStream bin=null;
		try{
			int j;
			byte[] read_array;
			read_array=Tools.read_file("aho_play"+file_no+".ply");
			bin = new ByteArrayInputStream(read_array);
			in = new DataInputStream(bin);
			
			// The save data version is read and not checked.
			in.readInt();
			//PL
			PL.scenario=in.readInt();
			// Each read pairs with a write in save_play_file. Fields read before a failing read
			// are already replaced, so a failed load can leave the state partly overwritten.
			PL.scen_file=in.readUTF();
			PL.reading_line=in.readInt();
			for(j=0;j<Aho.AVG_FLAG_MAX;j++){PL.flag[j]=in.readInt();}
			PL.now_music=in.readUTF();
			PL.file=in.readInt();
			for(j=0;j<Aho.PILOT_MAX;j++){PL.lv[j]=in.readInt();}
			for(j=0;j<Aho.CHANGE_MECA_MAX;j++){PL.change_meca_pilot[j]=in.readInt();}
			for(j=0;j<Aho.CHANGE_MECA_MAX;j++){PL.change_meca_name[j]=in.readUTF();}
			PL.last_map_name=in.readUTF();
			PL.dummy0=in.readInt();
			PL.dummy1=in.readInt();
			PL.dummy2=in.readInt();
			PL.dummy3=in.readInt();
			PL.dummy4=in.readInt();
			PL.dummy5=in.readInt();
			PL.dummy6=in.readInt();
			PL.dummy7=in.readInt();
			PL.dummy8=in.readInt();
			PL.dummy9=in.readInt();
			//AVG class
			AVG.need_read_next_line=in.readBoolean();
			AVG.need_load_new_file=in.readBoolean();
			AVG.need_search_label=in.readBoolean();
			AVG.next_label=in.readUTF();
			AVG.cg_file_name=in.readUTF();
			AVG.cg_f=in.readBoolean();
			AVG.show_map=in.readBoolean(); 
			AVG.show_map_init=in.readBoolean(); 
			AVG.show_map_x=in.readBoolean(); 
			AVG.show_map_y=in.readBoolean(); 
			
			AVG.character_file_name=in.readUTF();
			AVG.character_f=in.readBoolean();
			AVG.select_f=in.readBoolean();
			AVG.menu_number=in.readInt();
			for(j=0;j<AVG.str_menu_label.length;j++){AVG.str_menu_label[j]=in.readUTF();}
			for(j=0;j<AVG.str_menu.length;j++){AVG.str_menu[j]=in.readUTF();}
			AVG.now_message=in.readUTF();
			AVG.game_over_f=in.readBoolean();
			
			// Overwrites the values just read into the same fields by the first placeholder block.
			PL.dummy0=in.readInt();
			PL.dummy1=in.readInt();
			PL.dummy2=in.readInt();
			PL.dummy3=in.readInt();
			PL.dummy4=in.readInt();
			PL.dummy5=in.readInt();
			PL.dummy6=in.readInt();
			PL.dummy7=in.readInt();
			PL.dummy8=in.readInt();
			PL.dummy9=in.readInt();
			if(file_no==Aho.PLAY_DATA_SUSPEND){
				Slg.map_name=in.readUTF();
				Slg.phase=in.readInt();
				//Slg.money
				Slg.money[0]=in.readInt();
				Slg.money[1]=in.readInt();
				//Slg.cap
				Slg.cap[0]=in.readInt();
				Slg.cap[1]=in.readInt();
				//Slg.turn
				Slg.turn=in.readInt();
				//Slg.map_size_x
				Slg.map_size_x=in.readInt();
				//Slg.map_size_y
				Slg.map_size_y=in.readInt();
				//Slg.map
				for(int x=0;x<Slg.map_size_y;x++){
					// Cells go into the existing Slg.map, which must already be at least as large
					// as the sizes read from the file.
					for( j=0;j<Slg.map_size_x;j++){
						Slg.map[x][j]=in.readInt();
					}
				}
				//unit
				for(int x=0;x<Aho.unit.length;x++){
					for(j=0;j<Aho.unit[x].length;j++){
						// Missing unit objects are created so that the fields can be filled.
						if(Aho.unit[x][j]==null){Aho.unit[x][j]=new UNIT();}
						Aho.unit[x][j].f=in.readBoolean();
						Aho.unit[x][j].pilot=in.readInt();
						Aho.unit[x][j].no=in.readInt();
						Aho.unit[x][j].x=in.readInt();
						Aho.unit[x][j].y=in.readInt();
						Aho.unit[x][j].moved=in.readBoolean();
						Aho.unit[x][j].hp=in.readInt();
						Aho.unit[x][j].lv=in.readInt();
					}
				}
			}
			
			
			// apply the loaded meca changes to the pilots
			Ahoutil.set_pilot_meca();
		}catch(Exception e){
			ret=false;
			Tools.trace("exception in load_play_file()");
		}
		
		try {
			if(in != null){
				in.close();
			}
			if(bin != null){
				bin.close();
			}
		}catch(Exception e) {
		}
		return ret;
	}
	
	// restore each PILOT.meca from the backup, then apply the changes in PL
	static void set_pilot_meca(){
	int x;
		// Every present pilot is reset first, so a change from an earlier load does not stay once
		// the loaded PL no longer lists it.
		for(x=0;x<Aho.pilot.length;x++){
			if(Aho.pilot[x]==null){continue;}
			Aho.pilot[x].meca=new String(Aho.pilot_meca_backup[x]);
		}
		
		for(x=0;x<Aho.CHANGE_MECA_MAX;x++){
			// A pilot index of 0 marks an empty slot, so pilot 0 can never receive a change.
			// Example: change_meca_pilot[2]=5 gives pilot 5 the name in change_meca_name[2].
			if(PL.change_meca_pilot[x]==0){continue;}
			Aho.pilot[PL.change_meca_pilot[x]].meca=new String(PL.change_meca_name[x]);
		}
	}
	
	
	/**
	 * Linear search over the first meca_max entries by fname; returns the first matching index or
	 * -1. A null name simply never matches.
	 */
	static int search_meca(String name){
	int i;
	String tmp_str;
		Tools.trace("search_meca()");
		Tools.trace("search name="+name);
		for(i=0;i<Aho.meca_max;i++){
			tmp_str=Aho.meca[i].fname;
			Tools.trace("compare to ...="+tmp_str);
			if(tmp_str.equals(name)){
				return i;
			}
		}
		return -1;
	}

	
	/////////////////////////
	//KEY based message
	static void set_message(String set_str){
		clear_message();
		AHOMESSAGE.str[0]=new String(set_str);
		AHOMESSAGE.auto_return=true;
		AHOMESSAGE.f=true;
	}
	static void clear_message(){
		AHOMESSAGE.str[0]="";
		AHOMESSAGE.str[1]="";
		AHOMESSAGE.str[2]="";
		AHOMESSAGE.str[3]="";
		AHOMESSAGE.f=false;
	}
	
	static void each_set_message(int no,String set_str){
		AHOMESSAGE.str[no]=new String(set_str);
		AHOMESSAGE.auto_return=false;
		AHOMESSAGE.f=true;
	}
	
	static void draw_message(){
		Paint paint;
		int x,y;
		x=16;
		// The text starts at y 496, 4 px under the box top of 492. Both use a fixed 640-high
		// layout, not SCREEN_BUFFER_HEIGHT.
		y=640-160+16;
		if(AHOMESSAGE.f==true){
			paint=new Paint();
			paint.setColor(Color.argb(128,0,0,128));
			Tools.draw_rect(Aho.m_canvas,4,640-148,472,104,paint);
			paint=Tools.default_text_paint();
			if(AHOMESSAGE.auto_return){
				// Wraps at 448 px so the text stays within the 472-wide box.
				Tools.auto_return_message(Aho.m_canvas,AHOMESSAGE.str[0],x,y,448,paint);
			}else{
				Tools.draw_text(Aho.m_canvas,AHOMESSAGE.str[0],x,y,paint);
				Tools.draw_text(Aho.m_canvas,AHOMESSAGE.str[1],x,y+Tools.font_height(paint),paint);
				Tools.draw_text(Aho.m_canvas,AHOMESSAGE.str[2],x,y+Tools.font_height(paint)*2,paint);
				Tools.draw_text(Aho.m_canvas,AHOMESSAGE.str[3],x,y+Tools.font_height(paint)*3,paint);
			}
		}
	}
	
	
	/////////////////////////////
	//softkey manager
	private static int[] softkey_id={-1,-1};
	
	/**
	 * softkey_id keeps the Tools.m_button index for keys 0 and 1, or -1 when that key is not set.
	 * Each key is 240 by 120 on the bottom edge: key 0 at x 0, key 1 at half the buffer width.
	 */
	static void set_softkey(int num,String label){
		int SOFTKEY_WIDTH=240;
		int SOFTKEY_HEIGHT=120;
		
		softkey_id[num]=Tools.search_blank_button();
		Tools.m_button[softkey_id[num]]=new Button();
		Tools.m_button[softkey_id[num]].set_size(SOFTKEY_WIDTH,SOFTKEY_HEIGHT);
		Tools.m_button[softkey_id[num]].set_position(num*Tools.SCREEN_BUFFER_WIDTH/2,Tools.SCREEN_BUFFER_HEIGHT-SOFTKEY_HEIGHT);
		Tools.m_button[softkey_id[num]].set_label(label);
	}
	
	/**
	 * num -1 removes both keys; any other num removes just that one.
	 */
	static void delete_softkey(int num){
		if(num==-1){
			if(softkey_id[0]!=-1){
				Tools.m_button[softkey_id[0]]=null;
				softkey_id[0]=-1;
			}
			if(softkey_id[1]!=-1){
				Tools.m_button[softkey_id[1]]=null;
				softkey_id[1]=-1;
			}
		}else{
			if(softkey_id[num]!=-1){
				Tools.m_button[softkey_id[num]]=null;
			}
			softkey_id[num]=-1;
		}
	}
	
	/**
	 * False for a key that is not set, else whether its button was pushed.
	 */
	static boolean check_softkey(int num){
		if(softkey_id[num]==-1){return false;}else{return Tools.check_push_button(softkey_id[num]);}
	}
}
