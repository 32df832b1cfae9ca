/*
 * Runs the two-unit battle screen, drawing one frame onto the given Canvas per call of
 * task_battle. On the first call after Aho.task_init is set, it loads the background,
 * effect-sheet, unit and pilot images and the pilot lines, copies each side's hp and takes the
 * first attacker from Slg.phase. Each call after that advances anime_main by one frame. Each
 * attack has an attacking phase showing the attacker and a hit phase showing the target, with
 * damage counted at frame 15 of the hit phase. A pool of 128 effect slots carries sprite state
 * between frames, and end_of_battle returns control to the map task.
 */
package net.evsavio.aho2329;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import net.evsavio.Tools.Tools;

class Battle {
	
	
	/**
	 * Canvas of the current frame, replaced on every task_battle call so the draw helpers can use
	 * it without a parameter.
	 */
	private static Canvas m_canvas;
	
	
	static void task_battle(Canvas canvas) {
		m_canvas = canvas;
		
		
		// One-time setup for a new battle; clearing task_init at the end of this block makes later
		// frames skip straight to anime_main.
		if(Aho.task_init) {
			Tools.release_all_button();
			Tools.trace("battle start");
			// Must run before any battle_set_effect, because the effect array starts filled with
			// nulls and battle_set_effect reads effect[i].f.
			battle_clear_effect();
			String file_name;
			Aho.task_init = false;
			show_damage = false;
			Tools.trace("before read null");
			// Each side's background is picked from its meca tp: tp 0 gets grass, and any other tp
			// gets sky.
			for(int i=0;i<2;i++) {
				if(Aho.meca[Aho.unit[i][Slg.bu[i]].no].tp==0) {
					file_name = "battle_bg_grass";
				}
				else {
					file_name = "battle_bg_sky";
				}
				Aho.image[Aho.IMAGE_BATTLE_BACKGROUND0+i] = Tools.read_image(file_name);
			}
			Tools.trace("before read battle_chips");
			// Sheet from which battle_draw_effect cuts every effect sprite using get_x, get_y,
			// size_x and size_y.
			Aho.image[Aho.IMAGE_EFFECT] = Tools.read_image("battle_chips.bmp");
			Tools.trace("after read battle_chips");
			
			for(int i=0;i<2;i++) {
				String tmp_str = Aho.meca[Aho.unit[i][Slg.bu[i]].no].fname;
				Aho.image[Aho.IMAGE_BATTLE_UNIT+i] = Tools.read_image(tmp_str);
				// Falls back to a fixed unit image when the meca file does not load. battle_unit_x
				// and battle_draw_unit read its width, so it must be present.
				if(Aho.image[Aho.IMAGE_BATTLE_UNIT+i] == null) {
					Aho.image[Aho.IMAGE_BATTLE_UNIT+i] = Tools.read_image("r362b");
				}
				tmp_str = Aho.pilot[Aho.unit[i][Slg.bu[i]].pilot].fname;
				// The pilot image may be null; battle_draw_pilot checks for this before drawing.
				Aho.image[Aho.IMAGE_BATTLE_PILOT+i] = Tools.read_image(tmp_str);
				Ahoutil.set_move_mes("ＢＡＴＴＬＥ");
	        }
			Ahoutil.clear_message();
			
			for(int i=0;i<2;i++) {
				// hp is a working copy that is written back to the unit only in end_of_battle;
				// show_hp starts equal and then trails hp downward in battle_draw_hp.
				hp[i] = Aho.unit[i][Slg.bu[i]].hp;
				show_hp[i] = hp[i];
				mhp[i] = Aho.meca[Aho.unit[i][Slg.bu[i]].no].hp;
				dead[i] = false;
				// Starting hit offset for count_damage, a multiple of 20 that rotates with every
				// shot this side fires.
				atk_base[i] = Tools.rand(5)*20;
				// Keeps lines only up to the first empty line or "end", so ["a","b","end","c"]
				// gives two lines. A missing file leaves pilot_message null, and anime_main then
				// shows no line.
				String[] str = Tools.read_text(Aho.pilot[Aho.unit[i][Slg.bu[i]].pilot].fname);
				pilot_message[i] = null;
				if(str != null) {
					int line_count = 0;
					for(int j=0;j<str.length && !str[j].equals("") && !str[j].equals("end");j++) {
						line_count++;
					}
					pilot_message[i] = new String[line_count];
					for(int j=0;j<line_count;j++) {
						pilot_message[i][j] = str[j];
					}
				}
			}
			end = false;
			// attacker indexes the two-element arrays here, so Slg.phase must be 0 or 1.
			attacker = Slg.phase;
			turn = 0;
			// Makes anime_main start an attacking phase on this same call.
			anime_init = true;
		}
		
		anime_main();
	}
	
	
	/**
	 * Advances one frame. In the attacking phase, attacker's side is shown until anime_count
	 * reaches 20. In the hit phase, the target's side is shown, damage is applied at count 15, and
	 * the turn ends at count 20 by swapping attacker or ending the battle.
	 */
	private static void anime_main() {
		if(anime_init) {
			anime_init = false;
			anime_attacking = true;
			anime_attacking_init = true;
		}
		
		int show_pl;
		int tmp;
		if(anime_attacking) {
			if(anime_attacking_init) {
				anime_attacking_init = false;
				anime_count = 0;
				Ahoutil.clear_message();
				// Pilot index 0 gets no speech line, just as battle_draw_pilot draws no portrait
				// for it.
				if(Aho.unit[attacker][Slg.bu[attacker]].pilot==0) {
					Ahoutil.clear_message();
				}
				else if(pilot_message[attacker]==null || pilot_message[attacker].length==0) {
					Ahoutil.clear_message();
				}
				else {
					// Shows one random pilot line after the pilot's name, inside 「」 brackets.
					int tmp_rand = Tools.rand(pilot_message[attacker].length);
					String tmp_str = Aho.pilot[Aho.unit[attacker][Slg.bu[attacker]].pilot].name+
							"「"+pilot_message[attacker][tmp_rand]+"」";
					Ahoutil.set_message(tmp_str);
				}
				for(int i=0;i<8;i++) {
					damage_f[i] = false;
				}
			}
			show_pl = attacker;
			// The weapon animation is chosen from the attacker's meca anime table by the target's
			// type, so one meca can animate differently against ground and air.
			tmp = target_tp(1-attacker);
			battle_animetion(Aho.meca[Aho.unit[attacker][Slg.bu[attacker]].no].anime[tmp],anime_count,anime_attacking);
			// Clearing effects here keeps attack sprites from carrying over into the target's
			// view.
			if(anime_count >= 20) {
				battle_clear_effect();
				anime_attacking = false;
				anime_attacking_init = true;
				anime_count = 0;
			}
		}
		else {
			if(anime_attacking_init) {
				Ahoutil.clear_message();
				anime_attacking_init = false;
				anime_count = 0;
				show_damage = false;
			}
			// The target's side is shown, but the attacker's weapon is animated with attacking
			// false, so effects enter from the attacker's screen edge.
			show_pl = 1-attacker;
			tmp = target_tp(1-attacker);
			battle_animetion(Aho.meca[Aho.unit[attacker][Slg.bu[attacker]].no].anime[tmp],anime_count,anime_attacking);
			// Damage is counted once per hit phase; show_damage then stays true until the next hit
			// phase starts.
			if(anime_count == 15) {
				count_damage(attacker);
				show_damage = true;
				show_damage_count =0;
				// A lethal hit sets end, but the phase still runs to count 20 so the numbers stay
				// visible.
				if(hp[1-attacker]<1) {
					dead[1-attacker] = true;
					end = true;
				}
			}
			if(anime_count >= 20) {
				// turn counts single attacks, so six turns let each side attack three times; with
				// attacker 0 first, the order is 0,1,0,1,0,1.
				turn++;
				if(turn >= 6) {
					end = true;
				}
				if(end) {
					end_of_battle();
				}
				else {
					attacker = 1-attacker;
					anime_attacking = true;
					anime_attacking_init = true;
					anime_count = 0;
				}
			}
		}
		// Draw order is the background, the lower effects, the unit, the damage numbers, the upper
		// effects, the pilot and the hp panel; each later layer covers the earlier ones.
		Tools.draw_image(m_canvas, Aho.image[Aho.IMAGE_BATTLE_BACKGROUND0+show_pl], 0, 0, null);
		battle_draw_effect(attacker,anime_attacking,show_pl,false);
		battle_draw_unit(show_pl);
		if(show_damage) {
			battle_draw_damage(show_pl);
		}
		battle_draw_effect(attacker,anime_attacking,show_pl,true);
		battle_draw_pilot(show_pl);
		battle_draw_hp(show_pl);
		
		// Incremented after drawing, so battle_animetion sees count 0 on a phase's first frame.
		anime_count++;
	}
	
	
	/**
	 * Spawns effects for one weapon on the frames its case selects. While attacking, they start
	 * from the attacker's unit; otherwise they start at the screen edge on the attacker's side
	 * with unit size 0. direction +1 moves right for side 0, and -1 moves left for side 1.
	 */
	private static void battle_animetion(int weapon,int count,boolean attacking) {
		int atk_x;
		int atk_y;
		int unit_size_x;
		int unit_size_y;
		
		if(attacking) {
			atk_x = battle_unit_x(attacker);
			unit_size_x = Aho.image[Aho.IMAGE_BATTLE_UNIT+attacker].getWidth();
			unit_size_y = Aho.image[Aho.IMAGE_BATTLE_UNIT+attacker].getHeight()/2; // one of the two stacked frames
		}
		else {
			atk_x = 0;
			unit_size_x = 0;
			unit_size_y = 0;
			if(attacker==0) {
				atk_x = 0;
			}
			else {
				// 479 is the right edge of the 480-pixel-wide area that the bounds checks use.
				atk_x = 479;
			}
		}
		
		int direction;
		if(attacker==0) {
			direction = 1;
		}
		else {
			direction = -1;
		}
		
		atk_y = battle_unit_y(attacker);
		// For units whose tp is not 1, the shot starts a tenth of one frame height higher; in the
		// hit phase unit_size_y is 0, so there is no shift.
		if(Aho.meca[Aho.unit[attacker][Slg.bu[attacker]].no].tp != 1) {
			atk_y = atk_y - unit_size_y/10;
		}
		
		int target_x = battle_unit_x(1-attacker);
		int target_y = battle_unit_y(1-attacker);
		
		
		// The upper flag chooses which of the two battle_draw_effect passes draws a spawned
		// effect. Type 101 with direction 0 is a flash that stays put.
		switch(weapon) {
		case 0:
			if(count%3==0) {
				battle_set_effect(atk_x,atk_y,0,direction,false);
			}
			break;
			
		// Every fifth frame fires one shot from half a unit width ahead; while attacking, it also
		// adds a muzzle flash in the upper layer.
		case 1:
			if(count%5==0) {
				if(attacking) {
					battle_set_effect(atk_x+direction*unit_size_x/2, atk_y, 101, 0, true);
					battle_set_effect(atk_x+direction*unit_size_x/2, atk_y, 1, direction, false);
				}
				else {
					battle_set_effect(atk_x+direction*unit_size_x/2, atk_y, 1, direction, true);
				}
			}
			break;
			
		case 2:
			if(attacking) {
				if(count%3==0) {
					battle_set_effect(atk_x,atk_y,2,direction,true);
				}
			}
			else {
				if(count%3==0) {
					battle_set_effect(atk_x,atk_y+40+Tools.rand(100)-50,2,direction,false);
				}
			}
			break;
			
		case 3:
			if(attacking) {
				if(count%3==0) {
					battle_set_effect(atk_x,atk_y,3,direction,false);
				}
			}
			else {
				if(count%3==0) {
					battle_set_effect(atk_x,atk_y-40+Tools.rand(100)-50,3,direction,true);
				}
			}
			break;
			
		case 4:
			if(attacking) {
				if(count%5==0) {
					battle_set_effect(atk_x+direction*unit_size_x/2, atk_y, 101, 0, true);
					battle_set_effect(atk_x+direction*unit_size_x/2, atk_y, 1, direction, false);
				}
			}
			else {
				if(count%5==0) {
					battle_set_effect(atk_x+direction*unit_size_x/2, atk_y, 1, direction, true);
				}
			}
			
			// Adds type 4 on counts 0, 2, 4 and 6, so four extra sprites come on top of the case 1
			// shots.
			if(attacking) {
				if(count<8 && count%2==0) {
					battle_set_effect(atk_x,atk_y,4,direction,false);
				}
			}
			else {
				if(count<8 && count%2==0) {
					battle_set_effect(atk_x,atk_y,4,direction,true);
				}
			}
			
			break;
			
		case 5:
			if(attacking) {
				// Spawns on every frame while count is below 16, so 16 sprites per phase.
				if(count<16) {
					battle_set_effect(atk_x+direction*unit_size_x/2,atk_y,5,direction,false);
				}
			}
			else {
				if(count<16) {
					battle_set_effect(atk_x,atk_y,5,direction,true);
				}
			}
			break;
			
		case 6:
			// Four type 6 sprites are scattered within ±25 pixels of the muzzle; the hit phase
			// uses type 7 instead.
			if(attacking) {
				if(count%4==0) {
					battle_set_effect(atk_x+Tools.rand(51)-25,atk_y+Tools.rand(51)-25,6,direction,false);
					battle_set_effect(atk_x+Tools.rand(51)-25,atk_y+Tools.rand(51)-25,6,direction,false);
					battle_set_effect(atk_x+Tools.rand(51)-25,atk_y+Tools.rand(51)-25,6,direction,false);
					battle_set_effect(atk_x+Tools.rand(51)-25,atk_y+Tools.rand(51)-25,6,direction,false);
				}
			}
			else {
				if(count%4==0) {
					battle_set_effect(atk_x+Tools.rand(100)-50,atk_y-40+Tools.rand(100)-50,7,direction,true);
					battle_set_effect(atk_x+Tools.rand(100)-50,atk_y-40+Tools.rand(100)-50,7,direction,true);
					battle_set_effect(atk_x+Tools.rand(100)-50,atk_y-40+Tools.rand(100)-50,7,direction,true);
					battle_set_effect(atk_x+Tools.rand(100)-50,atk_y-40+Tools.rand(100)-50,7,direction,true);
				}
			}
			break;
			
		case 7:
			if(attacking) {
				if(count%4==0) {
					battle_set_effect(atk_x,atk_y,8,direction,true);
				}
			}
			else {
				if(count%4==0) {
					battle_set_effect(atk_x,atk_y+40+Tools.rand(100)-50,9,direction,false);
				}
			}
			break;
		}
	}
	
	
	/**
	 * Gives every slot a fresh EFFECT with f false; a slot whose f is false is treated as free.
	 */
	private static void battle_clear_effect() {
		for(int i=0;i<128;i++) {
			effect[i] = new EFFECT();
			effect[i].f = false;
		}
	}
	
	
	/**
	 * Takes the first free slot. When all 128 slots are busy, the effect is dropped. count, px and
	 * py are reset so that battle_draw_effect's count-0 branch sets up the sprite.
	 */
	private static void battle_set_effect(int x,int y,int type,int direction,boolean upper) {
		for(int i=0;i<128;i++) {
			if(!effect[i].f) {
				effect[i].direction = direction;
				effect[i].x = x;
				effect[i].y = y;
				effect[i].f = true;
				effect[i].type = type;
				effect[i].count = 0;
				effect[i].px = 0;
				effect[i].py = 0;
				effect[i].upper = upper;
				break;
			}
		}
	}
	
	
	/**
	 * For each active slot in the requested layer, it sets the sheet rectangle and speed by type,
	 * then moves, draws and bounds-checks the sprite. An effect spawned during the loop is handled
	 * in this same pass if it lands in a later slot of the same layer.
	 */
	private static void battle_draw_effect(int attacker,boolean attacking,int show_pl,boolean upper) {
		int screen_direction;
		// Direction of effects fired by the side on screen. An effect moving the other way belongs
		// to the attacker seen in the hit phase.
		if(show_pl==0) {
			screen_direction = 1;
		}
		else {
			screen_direction = -1;
		}

		for(int i=0;i<128;i++) {
			if(effect[i].f && upper==effect[i].upper) {
				boolean effect_end = false;
				switch(effect[i].type) {
				case 0:
					if(effect[i].count==0) {
						effect[i].get_x = 0;
						effect[i].get_y = 0;
						effect[i].size_x = 32;
						effect[i].size_y = 32;
						effect[i].px = 48;
					}
					break;
				case 1:
					if(effect[i].count%5==0) {
						effect[i].get_x = 64;
						// Left-moving sprites use the 32-pixel row below the right-moving ones:
						// direction 1 reads y 32, and direction -1 reads y 64.
						effect[i].get_y = 32*(effect[i].direction==-1?1:0)+32;
						effect[i].size_x = 96;
						effect[i].size_y = 32;
						effect[i].px = 64;
					}
					break;
				case 2:
					if(effect[i].count==0) {
						effect[i].get_x = 0;
						effect[i].get_y = 32*(effect[i].direction==-1?1:0)+32;
						effect[i].size_x = 32;
						effect[i].size_y = 32;
						effect[i].px = 32;
						effect[i].py = -8;
					}
					break;
				case 3:
					if(effect[i].count==0) {
						effect[i].get_x = 32;
						effect[i].get_y = 32*(effect[i].direction==-1?1:0)+32;
						effect[i].size_x = 32;
						effect[i].size_y = 32;
						effect[i].px = 32;
						effect[i].py = 8;
					}
					// An incoming shot that reaches y 350 becomes a type 101 flash and is removed.
					if(effect[i].y>=350 && effect[i].direction!=screen_direction) {
						battle_set_effect(effect[i].x,effect[i].y,101,0,true);
						effect[i].f = false;
					}
					break;
		
				case 4:
					if(effect[i].count==0) {
						effect[i].get_x = 0;
						effect[i].get_y = 32*(effect[i].direction==-1?1:0)+96;
						effect[i].size_x = 64;
						effect[i].size_y = 32;
						effect[i].px = 4;
						effect[i].py = Tools.rand(25)-12;
					}
					if(effect[i].count%2==0) {
						// The vertical drift decays by a tenth every other frame, truncated: 12
						// becomes 10, then 9, then 8.
						effect[i].py = (int) (effect[i].py * 0.9);
					}
					// px starts at 4 and is raised by 4 on the same frame, so the first move is 8
					// pixels and each later move grows by 4.
					effect[i].px += 4;
					
					if(effect[i].count%2==0) {
						// Leaves a type 100 trail in the lower layer every other frame.
						battle_set_effect(effect[i].x,effect[i].y,100,0,false);
					}
					break;
					
				case 5:
					if(effect[i].count%5==0) {
						effect[i].get_x = 0;
						effect[i].get_y = 192;
						effect[i].size_x = 64;
						effect[i].size_y = 96;
						effect[i].px = 64;
					}
					break;
					
				case 6:
				case 7:
					if(effect[i].count==0) {
						effect[i].get_x = 0;
						effect[i].get_y = 32*(effect[i].direction==-1?1:0)+96;
						effect[i].size_x = 64;
						effect[i].size_y = 32;
						if(effect[i].type==6) {
							effect[i].px = 4;
							effect[i].py = 1;
						}
						else {
							effect[i].px = 32;
							effect[i].py = 12;
						}
					}
					
					// Type 6 speeds up to caps of px 32 and py 12; type 7 starts already at those
					// caps.
					if(effect[i].count%2==0) {
						effect[i].px += 4;
						effect[i].py += 1;
					}
					if(effect[i].px>32) {
						effect[i].px = 32;
					}
					if(effect[i].py>12) {
						effect[i].py = 12;
					}
					
					if(effect[i].y>=350 && effect[i].direction!=screen_direction) {
						battle_set_effect(effect[i].x,effect[i].y,101,0,true);
						effect[i].f = false;
					}
					break;
					
				case 8:
				case 9:
					if(effect[i].count==0) {
						effect[i].get_x = 192+128*(effect[i].direction==-1?1:0);
						effect[i].get_y = 32;
						effect[i].size_x = 128;
						effect[i].size_y = 64;
						if(effect[i].type==8) {
							effect[i].px = 8;
							effect[i].py = -2;
						}
						else {
							effect[i].px = 64;
							effect[i].py = -16;
						}
					}
					
					// Type 8 speeds up to 64 horizontally and rises up to 16 per frame, which type
					// 9 starts at; type 8 also leaves a flash every other frame.
					if(effect[i].type==8 &&effect[i].count%2==0) {
						effect[i].px += 4;
						effect[i].py += -1;
					}
					if(effect[i].px>64) {
						effect[i].px = 64;
					}
					if(effect[i].py<-16) {
						effect[i].py = -16;
					}
					
					if(effect[i].count%2==0 && effect[i].type==8) {
						battle_set_effect(effect[i].x,effect[i].y,101,0,true);
					}
					break;
					
				case 100:
					if(effect[i].count==0) {
						effect[i].get_x = 0;
						effect[i].get_y = 160;
						effect[i].size_x = 32;
						effect[i].size_y = 32;
						effect[i].px = 0;
						effect[i].py = 0;
					}
					else {
						// Types 100 and 101 are drawn only on their first visit; count is then 1,
						// so the next visit frees the slot.
						effect_end = true;
					}
					break;
					
				case 101:
					if(effect[i].count==0) {
						effect[i].get_x = 64;
						effect[i].get_y = 192;
						effect[i].size_x = 96;
						effect[i].size_y = 96;
						effect[i].px = 0;
						effect[i].py = 0;
					}
					else {
						effect_end = true;
					}
					break;
				}
				
				if(effect_end) {
					effect[i].f = false;
				}
				else {
					// count rises before drawing, so the count-0 branches above run only on the
					// first visit.
					effect[i].count++;
					effect[i].x += effect[i].px*effect[i].direction;
					effect[i].y += effect[i].py;
					
					int get_x = effect[i].get_x;
					int get_y = effect[i].get_y;
					int size_x = effect[i].size_x;
					int size_y = effect[i].size_y;
					int put_x = effect[i].x;
					int put_y = effect[i].y;
					
					// x and y are the sprite centre; subtracting half the size gives the top-left
					// corner for drawing.
					put_x -= size_x/2;
					put_y -= size_y/2;

					Tools.draw_image(m_canvas, Aho.image[Aho.IMAGE_EFFECT], put_x, put_y, get_x, get_y, size_x, size_y, null);
					
					// A sprite lying wholly outside 0..479 on either axis is freed after being
					// drawn this frame.
					if(effect[i].x + size_x/2 <0) {
						effect[i].f = false;
					}
					else if(effect[i].x - size_x/2 >= 480) {
						effect[i].f = false;
					}
				
					if(effect[i].y + size_y/2 <0) {
						effect[i].f = false;
					}
					else if(effect[i].y - size_y/2 >= 480) {
						effect[i].f = false;
					}
				}
			}
		}
	}
	
	
	/**
	 * Returns the centre x of a side's unit: half its width from the left for side 0, or from the
	 * right edge for side 1. A width of 160 gives 80 and 400.
	 */
	private static int battle_unit_x(int pl) {
		int ret;
		int size_x = Aho.image[Aho.IMAGE_BATTLE_UNIT+pl].getWidth();
		if(pl==0) {
			ret = size_x / 2;
		}
		else {
			ret = 480-size_x / 2;
		}
		return(ret);
	}
	
	
	private static int battle_unit_y(int pl) {
		return(240);
	}
	
	
	/**
	 * The unit image holds two frames stacked vertically: side 0 draws the top one and side 1 the
	 * bottom one. Subtracting a quarter of the full height centres the half-height frame on y 240.
	 */
	private static void battle_draw_unit(int pl) {
		int put_x;
		int put_y;
		int size_x = Aho.image[Aho.IMAGE_BATTLE_UNIT+pl].getWidth();
		int size_y = Aho.image[Aho.IMAGE_BATTLE_UNIT+pl].getHeight();
		int read_y;
		if(pl==0) {
			read_y = 0;
		}
		else {
			read_y = size_y/2;
		}
		put_x = battle_unit_x(pl);
		put_y = battle_unit_y(pl);
				
		put_x -= size_x/2;
		put_y -= size_y/4;
		Tools.draw_image(m_canvas, Aho.image[Aho.IMAGE_BATTLE_UNIT+pl], put_x, put_y, 0, read_y, size_x-1, size_y/2-1, null);
	}
	
	
	/**
	 * Draws the four shot results; a hit whose damage rounds to 0 also prints Miss. py grows by 2
	 * per frame, so the numbers rise and then fall.
	 */
	private static void battle_draw_damage(int pl) {
		int atk_freq = 4;
		
		Paint paint = Tools.default_text_paint();
		for(int i=0;i<atk_freq;i++) {
			if(damage[i]>0) {
				Tools.draw_text(m_canvas, ""+damage[i], damage_x[i], damage_y[i], paint);
			}
			else {
				Tools.draw_text(m_canvas, "Miss", damage_x[i], damage_y[i], paint);
			}
			damage_x[i] += damage_px[i];
			damage_y[i] += damage_py[i];
			damage_py[i] += 2;
		}
	}
	
	
	private static void battle_draw_hp(int pl) {
		int bar_len_max = 240;
		// The displayed hp drops by 8 per frame toward hp; going from 100 to 60 takes 5 frames.
		if(show_hp[pl]>hp[pl]) {
			show_hp[pl] -= 8;
			if(show_hp[pl]<hp[pl]) {
				show_hp[pl] = hp[pl];
			}
		}
		float bar_rate;
		// The bar is 240 * show_hp / mhp wide; mhp 0 gives an empty bar instead of a division by
		// zero.
		if(mhp[pl]>0) {
			bar_rate = (float)show_hp[pl] / (float)mhp[pl];
		}
		else {
			bar_rate = 0;
		}
		Paint paint = new Paint();
		paint.setColor(Color.argb(255, 160, 0, 0));
		Tools.draw_rect(m_canvas, 8, 8, bar_len_max, 16, paint);
		paint.setColor(Color.argb(255, 160, 255, 212));
		Tools.draw_rect(m_canvas, 8, 8, (int)(bar_len_max*bar_rate), 16, paint);

		paint = Tools.default_text_paint();
		Tools.draw_text(m_canvas, show_hp[pl]+"/"+mhp[pl]+" LV"+Aho.unit[pl][Slg.bu[pl]].lv, 250, 0, paint);
		Tools.draw_text(m_canvas, Aho.meca[Aho.unit[pl][Slg.bu[pl]].no].kind_name +
				Aho.meca[Aho.unit[pl][Slg.bu[pl]].no].name, 0, 24, paint);
		
		int[] meca_no = new int[2];
		for(int i=0;i<2;i++) {
			meca_no[i] = Aho.unit[i][Slg.bu[i]].no;
		}
		// The attack shown is the ap entry for the other side's type, the same entry count_damage
		// uses.
		int atk = Aho.meca[meca_no[pl]].ap[target_tp(1-pl)];
		int avoid = Aho.meca[meca_no[pl]].av;
		int defence = Aho.meca[meca_no[pl]].df;
		String atk_type;
		if(target_tp(1-pl)==0) {
			atk_type = "対地";
		}
		else {
			atk_type = "対空";
		}
		
		Tools.draw_text(m_canvas, atk_type+"攻撃力"+atk+" 防御力"+defence+" 回避力"+avoid, 0, 48, paint);
	}
	
	
	private static void battle_draw_pilot(int pl) {
		if(Aho.unit[pl][Slg.bu[pl]].pilot != 0 && Aho.image[Aho.IMAGE_BATTLE_PILOT+pl]!=null) {
			int size_x = Aho.image[Aho.IMAGE_BATTLE_PILOT+pl].getWidth();
			int size_y = Aho.image[Aho.IMAGE_BATTLE_PILOT+pl].getHeight();
			
			int put_x;
			int put_y;
			int max_width = 280;
			// Side 0's portrait is right-aligned and side 1's is left-aligned. Beyond 280 pixels,
			// a width of 300 puts side 0 at x 200 and side 1 at x -20.
			if(pl==0) {
				if(size_x>max_width) {
					put_x = 480 - max_width;
				}
				else {
					put_x = 480 - size_x;
				}
			}
			else {
				if(size_x>max_width) {
					put_x = max_width-size_x;
				}
				else {
					put_x = 0;
				}
			}
			put_y = 480 - size_y;
			
			Tools.draw_image(m_canvas, Aho.image[Aho.IMAGE_BATTLE_PILOT+pl], put_x, put_y, null);
		}
	}
	
	
	/**
	 * Fires four shots from side atk at the other side. Each shot is judged as a hit or a miss, a
	 * hit subtracts its damage from hp, and every shot gets a start position and velocity for
	 * battle_draw_damage.
	 */
	private static void count_damage(int atk) {
		int atk_freq = 4;
		boolean[] hit = new boolean[8];	
		int[] meca_no = new int[2];
		
		for(int i=0;i<8;i++) {
			damage_f[i] = false;
			hit[i] = false;
		}
		
		int[] lv = new int[2];
		for(int i=0;i<2;i++) {
			lv[i] = Aho.unit[i][Slg.bu[i]].lv;
			meca_no[i] = Aho.unit[i][Slg.bu[i]].no;
		}

		int lv_dif = lv[atk]-lv[1-atk];
		if(lv_dif>50){
			lv_dif = 50;
		}
		if(lv_dif<-50) {
			lv_dif=-50;
		}
		
		int avoid = Aho.meca[meca_no[1-atk]].av;
		// The level gap moves avoidance by that percentage of the remaining room. With av 30,
		// lv_dif 10 gives 70*-10/100 = -7, so 23; lv_dif -20 gives +14, so 44.
		avoid += (100-avoid)*-lv_dif/100;
		
		for(int i=0;i<atk_freq;i++) {
			// A shot misses when the roll plus the offset is below avoid. The offset rises by 20
			// each shot and wraps at 100: from 60, the shots use 60, 80, 0 and 20, and the side's
			// next attack starts at 40.
			if(Tools.rand(20)+atk_base[atk]<avoid) {
				hit[i] = false;
			}
			else {
				hit[i] = true;
			}
			atk_base[atk] += 20;
			if(atk_base[atk]>=100) {
				atk_base[atk] -= 100;
			}
		}
		
		for(int i=0;i<atk_freq;i++) {
			if(hit[i]) {
				// Damage is ap times 1.5, raised by lv_dif percent when positive, split over four
				// shots, then reduced by df percent. For ap 40, lv_dif 10 and df 20: 60, then 66,
				// then 16, then 12.
				int dam = (int) (Aho.meca[meca_no[atk]].ap[target_tp(1-atk)] * 1.5f);
				if(lv_dif>0) {
					dam += dam*lv_dif/100;
				}
				dam /= atk_freq;
				dam = (100-Aho.meca[meca_no[1-atk]].df) * dam / 100;
				damage[i] = dam;
				damage_f[i] = true;
				hp[1-atk] -= damage[i];
			}
			else {
				damage[i] = 0;
			}
			
			// Numbers start within ±100 x and ±50 y of the target's centre.
			damage_x[i] = battle_unit_x(1-atk);
			damage_y[i] = battle_unit_y(1-atk);
			damage_x[i] += Tools.rand(200)-100;
			damage_y[i] += Tools.rand(100)-50;
			damage_px[i] = Tools.rand(7)-3;
			damage_py[i] = Tools.rand(7)-3-16;
		}
		
		// hp may go below zero across the four hits, so it is floored at 0 here.
		if(hp[1-atk] < 0) {
			hp[1-atk] = 0;
		}
	}
	
	
	/**
	 * The type that pl's unit is hit as: a tp 2 meca (ground that can fly) is hit as ground (0).
	 */
	private static int target_tp(int pl) {
		int tp = Aho.meca[Aho.unit[pl][Slg.bu[pl]].no].tp;
		if(tp == 2) {
			tp = 0;
		}
		return tp;
	}
	
	
	/**
	 * Writes hp back to the units and returns control to the map task. A destroyed unit is
	 * removed and leaves a bomb image.
	 */
	private static void end_of_battle() {
		// Switching the task makes the next frame run the map's moving step instead of this
		// screen.
		Aho.task = Aho.TASK_SLG;
		Aho.task2 = Slg.TASK2_MOVING;
		Aho.task2_init = true;
		for(int i=0;i<2;i++) {
			Aho.unit[i][Slg.bu[i]].hp = hp[i];
			if(dead[i]) {
				Slg.createBombImage(Aho.unit[i][Slg.bu[i]].x, Aho.unit[i][Slg.bu[i]].y);
				Aho.unit[i][Slg.bu[i]].f = false;
				// The surviving side's unit gains a level while below 99 and while Slg.turn is
				// under 20.
				if(Aho.unit[1-i][Slg.bu[1-i]].lv <99 &&	Slg.turn < 20) {
					Aho.unit[1-i][Slg.bu[1-i]].lv++;
				}
				// Only a side 0 unit's pilot is penalised: PL.lv drops by 10, floored at 1.
				if(i==0 && Aho.unit[i][Slg.bu[i]].pilot>0) {
					PL.lv[Aho.unit[i][Slg.bu[i]].pilot] -= 10;
					if(PL.lv[Aho.unit[i][Slg.bu[i]].pilot] < 1) {
						PL.lv[Aho.unit[i][Slg.bu[i]].pilot] = 1;
					}
				}
			}
		}
		Slg.battle_end = true;
	}
	
	
	
	/**
	 * Indexed by shot number; count_damage and battle_draw_damage use the first four entries.
	 */
	private static boolean[] damage_f = new boolean[8];
	private static int[]    damage = new int[8];
	private static int[]    damage_x = new int[8];
	private static int[]    damage_y = new int[8];
	private static int[]    damage_px = new int[8];
	private static int[]    damage_py = new int[8];
	
	/**
	 * Per-side values, indexed 0 and 1 like the first index of Aho.unit.
	 */
	private static int[] hp = new int[2];
	private static int[] show_hp = new int[2];
	private static int[] mhp = new int[2];
	private static boolean[] dead = new boolean[2];
	
	/**
	 * Survives between attacks within a battle and is rerolled only at battle start.
	 */
	private static int[] atk_base = new int[2];
	
	private static EFFECT[] effect = new EFFECT[128];
	
	/**
	 * A side's entry is null when its pilot has no text file.
	 */
	private static String[][] pilot_message = new String[2][];
		
	private static boolean anime_init;
	private static boolean anime_attacking_init;
	private static boolean anime_attacking;
	private static int anime_count;
	
	/**
	 * Side whose weapon is animated and who deals damage this turn, either 0 or 1.
	 */
	private static int attacker;
	private static boolean end;
	private static int turn;

	private static boolean show_damage;
	private static int show_damage_count;
}
