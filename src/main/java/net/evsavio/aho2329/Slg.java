/*
 * Runs the battle-map part of the game: each frame task_slg dispatches on Aho.task2 to the map
 * screen, the turn-end dialog, the reinforcement list and confirm screens, or the unit detail
 * view, then checks for annihilation and the turn limit. All state lives in static fields shared
 * by these handlers, chiefly the cursor x/y, the held unit, the reachable-tile grid can_move
 * filled by search_move_place, and the scroll offset. A human acts through touch drags, taps and
 * two on-screen buttons, while computer_stick feeds the computer side one virtual key step per
 * frame from a small state machine that walks a path marked in best_way. slg_init must run first
 * to read the map and units; phase_start then refreshes units, heals, pays income and autosaves at
 * each side's phase.
 */
package net.evsavio.aho2329;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import net.evsavio.Tools.Button;
import net.evsavio.Tools.Select;
import net.evsavio.Tools.Tools;

/**
 * Everything is static, so one battle exists at a time and every handler reads and writes the same
 * fields.
 */
class Slg {
    /**
     * Screen point the human cursor is taken from; scrolling is clamped so this point always stays
     * over the map.
     */
    private static final int MAP_CENTER_X = 240,MAP_CENTER_Y = 256;
    private static final int PART_MAX = 30;
    /**
     * phase is the side now acting, 0 or 1; turn counts full rounds and grows only when phase
     * returns to 0; winner is set just before end_slg.
     */
    static int turn,winner,phase,map_size_x,map_size_y;
    private static boolean limit_turn_f=false;
    private static int limit_turn;//制限ターン数
    private static boolean no_save_f = false;
    /**
     * slg_key is rebuilt every frame for a human; for the computer it is the same object as
     * com_key, which computer_stick clears on each call.
     */
    private static KEY key = new KEY(),slg_key = new KEY(),com_key = new KEY();
    /**
     * Cursor tile, clamped to the map every frame in slg_main.
     */
    private static int x,y;
    private static boolean have_unit_f;
    /**
     * Tile the held unit started from, restored when the selection is cancelled.
     */
    private static int backup_x,backup_y;
    /**
     * Indexed by the opposing side's unit slot; true for enemies at Manhattan distance 1 from
     * where the held unit was just dropped, read by clickedPoint and draw_unit.
     */
    private static boolean[] can_attack_f = new boolean[Aho.UNIT_MAX];
    private static boolean unit_info_f,selecting_enemy_f;
    private static ImageObject bombImageObj=null;
    private static int bombImageObjX=0,bombImageObjY=0;
    private static int unit_info_no,unit_info_pl;//現在情報を表示しているユニット
    private static int have_unit_no;
    static final int SE_EXPLOSION=0;
    private static boolean m_drag_mode;//タッチでドラッグ中か?
    private static int m_drag_start_x,m_drag_start_y;//ドラッグ開始位置
    private static int m_total_moved_distance;//累積移動距離
    private static int m_drag_before_frame_x,m_drag_before_frame_y;//ドラッグ時前フレーム位置のバックアップ
    private static final boolean TOUCH_F=true;//Android版ではタッチなので常にtrue
    private static int button_force_win,button_back;
    /**
     * bu holds the two unit slots for the battle task, indexed by side; cap is each side's income,
     * 50 per owned city; money accumulates cap at each phase start and pays for reinforcements.
     */
    static int bu[] = new int[2],cap[] = new int[2],money[] = new int[2];
    private static int showing_unit_pl,showing_unit_no;
    static String map_name;
    /**
     * Terrain codes indexed [y][x]; each code is an index into map_conv, map_move and
     * map_chip_name as filled by read_map.
     */
    static int[][] map = new int[Aho.MAP_SIZE_Y_MAX][Aho.MAP_SIZE_X_MAX];
    /**
     * Movement left on reaching each tile in the last search_move_place; 0 or more means
     * reachable, negative means out of range, -999 means never reached.
     */
    private static int[][] can_move = new int[Aho.MAP_SIZE_Y_MAX][Aho.MAP_SIZE_X_MAX];
    private static int[] map_move = new int[50];//その地形に進入するのに必要な移動力
    /**
     * Income per owned city, e.g. three owned cities give cap 150.
     */
    private static final int CAP_OF_ONE_CITY = 50;
    private static String[] map_chip_name = new String[50];
    /**
     * uno is the slot of the computer unit being handled; cont_task is the stage of its per-unit
     * routine (0 select, 1 walk, 2 attack, 3 wait); test_x/test_y keep the last step chosen.
     */
    private static int uno,cont_task,product_count,test_x,test_y;
    private static int aim_x,aim_y,aim_x2,aim_y2;//cpu用目標座標
    /**
     * phase_start is raised by phase_start() so the next computer_stick call resets its state;
     * need_phase_change ends the current side's phase on the next slg_main frame.
     */
    private static boolean cont_task_init,product_f,buy_f,need_phase_change,phase_start;
    private static boolean showCursorFlag;
    private static int showCursorX,showCursorY;//タッチされたセル
    /**
     * advice_count cycles through advice_str; stage comes from the map file and raises unit_lv.
     */
    private static int  advice_count=0,stage;
    /**
     * Tile (tx,ty) is drawn at tx*MAP_CHIP_SIZE + map_offset_x, ty*MAP_CHIP_SIZE + map_offset_y.
     */
    private static int map_offset_x,map_offset_y;//mapの表示開始位置
    private static Canvas m_canvas;
    private static Select m_select,m_select2;
    private static int buy_meca,support_confirm_meca;//要請する兵器の番号
    /**
     * Tiles the computer cursor has already stood on while walking one unit, so its walk never
     * steps back.
     */
    private static boolean[][] moved_map = new boolean[Aho.MAP_SIZE_Y_MAX][Aho.MAP_SIZE_X_MAX];
    private static String meca_information;
    private static int call_support_scroll_pos_backup=0;//援軍要請一覧のスクロール位置の保存用
    private static int helpPointX,helpPointY;//増援を出す地点の座標
    static boolean battle_end;
    private static int fieldButton0,fieldButtonTurnEnd;


    /**
     * Tiles on the computer unit's planned path, marked by search_best_way and followed in stage 1
     * of computer_stick.
     */
    private static final boolean [][] best_way = new boolean[Aho.MAP_SIZE_Y_MAX][Aho.MAP_SIZE_X_MAX];

    /**
     * One entry is shown per turn-end dialog, in order, wrapping to the first.
     */
    private static final String [] advice_str = {
            "パイロットのレベルがあがるのは２０ターンまで。それ以降は変化しない。",
            "地上兵器は爆撃機に注意。ただし、その爆撃機も戦闘機には無力。",
            "自軍の町の上にいると少しずつＨＰが回復。",
            "航空機、可変戦闘起動歩兵は地形による移動制限を受けない。",
            "名前付きのパイロットは撃破されるとレベルが１０下がるので要注意。",
            "町以外でも、修理車両の隣りにいれば少しずつＨＰが回復。"};
    /**
     * Per-frame entry for the battle map. On the first frame after task_init it builds the battle
     * with slg_init, then either restores the suspend save and resumes its music or shows the
     * start banner. After the current sub-screen runs it checks for a side with no units, the turn
     * limit, and draws any running explosion.
     */
    static void task_slg(Canvas canvas) {
        m_canvas=canvas;
        if(Aho.task_init){
            Aho.task_init = false;
            slg_init();
            Aho.task2 = TASK2_MOVING;
            Aho.task2_init = true;
            if(Aho.load_suspend_data){
                // Loaded after slg_init so the saved state overwrites the freshly read map setup.
                Ahoutil.load_play_file(Aho.PLAY_DATA_SUSPEND);

                if(PL.now_music!=null && !PL.now_music.equals("")){
                    int res_id = Tools.search_resource(PL.now_music);
                    if(res_id != -1) Tools.play_music(res_id);
                }
                Aho.load_suspend_data = false;
            }
            else{
                Ahoutil.set_move_mes("戦闘開始");
            }
        }

        // TASK2_BATTLE has no case here; battles run under Aho.task = TASK_BATTLE instead.
        switch(Aho.task2){
            case TASK2_MOVING:
                slg_main();
                break;
            case TASK2_ASK_TURN_END:
                ask_turn_end();
                break;
            case TASK2_CALL_SUPPORT:
                task2_call_support();
                break;
            case TASK2_CALL_SUPPORT_CONFIRM:
                task2_call_support_confirm();
                break;
            case TASK2_SHOWING_UNIT_DATA:
                task2_showing_unit_data();
                break;
        }
        // Only while battle_end is set, a side with no units makes the other side win; if both are
        // empty in one frame end_slg runs twice and the later pass, for side 1, leaves winner 0.
        if(battle_end){
            for(int l=0;l<2;l++){
                int tmp = count_unit(l);
                if(tmp < 1){
                    winner=1-l;
                    end_slg();
                }
            }
        }
        // While a unit is held, a horizontal step clears the vertical one so only one axis moves.
        if(have_unit_f){
            if(slg_key.x != 0) slg_key.y = 0;
        }

        // Side 1 wins once turn reaches limit_turn; with limit_turn 10 the playable turns are 0 to
        // 9.
        if(limit_turn_f==true){
            if(turn >= limit_turn){
                winner = 1;
                end_slg();
            }
        }

        // The explosion is repositioned each frame so it follows scrolling, and is dropped once
        // its animation ends.
        if(bombImageObj != null){
            setBombImageObjPosition();
            bombImageObj.execute(canvas);
            if(bombImageObj.isFinished()) bombImageObj = null;
        }
    }
    /**
     * Values of Aho.task2, the sub-screen of the battle map; TASK2_MOVING is package visible so
     * other tasks can return to the map.
     */
    static final int TASK2_MOVING=0;
    private static final int TASK2_ASK_TURN_END=1;
    private static final int TASK2_CALL_SUPPORT=2;
    private static final int TASK2_CALL_SUPPORT_CONFIRM=3;
    private static final int TASK2_BATTLE=4;
    private static final int TASK2_SHOWING_UNIT_DATA=5;
    /**
     * Lists the purchasable meca with prices for the reinforcement point at helpPointX/Y. A human
     * picks a row through m_select2.run(); the computer's pick is buy_meca, chosen earlier by
     * computer_stick. Any pick moves to the confirm screen, saving the scroll position so
     * returning reopens the list at the same spot.
     */
    private static void task2_call_support(){
        if(Aho.task2_init){
            Tools.release_all_button();
            Aho.task2_init = false;
            Ahoutil.clear_message();
            Ahoutil.delete_softkey(-1);
            Ahoutil.set_softkey(0, "戻る");
            m_select2 = new Select(Aho.selling_meca_max);
            m_select2.set_size(480, 580);
            m_select2.set_position(0, 0);
            m_select2.set_scroll(true);
            m_select2.set_button_size(480, 64);
            m_select2.set_title("援軍要請");
            for(int l=0;l<Aho.selling_meca_max;l++) {
                String tmp_str = Aho.meca[l].kind_name + " ";
                tmp_str += Aho.meca[l].name;
                Paint paint = Tools.default_text_paint();
                // Pads with spaces until the text is 420 px wide so prices line up, capped at 1000
                // spaces so the loop always ends.
                for(int j = 0; j < 1000 && Tools.font_width(paint, tmp_str) < 420;j++){
                    tmp_str += " ";
                }
                tmp_str += Aho.meca[l].money;
                m_select2.add_item(tmp_str);
            }
            // Reused once, then cleared, so only the rebuild that follows a cancelled confirm
            // keeps the old scroll.
            if(call_support_scroll_pos_backup != 0){
                m_select2.force_scroll_move(call_support_scroll_pos_backup);
                call_support_scroll_pos_backup = 0;
            }
        }

        // In this screen computer_stick only sets button 0; the computer's choice itself comes
        // from buy_meca.
        if(Aho.pl_control[phase] != 0) {
            computer_stick(phase);
            key = com_key;
        }

        int tmp;
        if(Aho.pl_control[phase] == 0){
            tmp = m_select2.run();
        }
        else{
            tmp = buy_meca;
        }

        m_select2.draw(m_canvas);
        Paint paint = Tools.default_text_paint();
        Tools.center_draw_text(m_canvas, "現在増援値 " + money[phase]  , 360,
                620, paint);

        // Rows were added in order 0..selling_meca_max-1, so the returned row index is also the
        // meca index.
        if( tmp >= 0){
            call_support_scroll_pos_backup = m_select2.get_scroll_position_y();
            m_select2.release();
            Tools.release_all_button();
            support_confirm_meca = tmp;
            Aho.task2 = TASK2_CALL_SUPPORT_CONFIRM;
            Aho.task2_init = true;
        }
        else if( Ahoutil.check_softkey(0)){
            m_select2.release();
            Tools.release_all_button();
            set_softkeys();
            Aho.task2 = TASK2_MOVING;
            Aho.task2_init = true;
        }
    }

    /**
     * Shows the chosen meca and buys it only when money[phase] covers its price, deducting the
     * price and placing the new unit with make_unit before returning to the map. The computer acts
     * in the first frame: with com true it buys when affordable and otherwise cancels back to the
     * list.
     */
    private static void task2_call_support_confirm(){
        boolean enable_buy_f=false;
        int showing_unit=support_confirm_meca;
        if(money[phase] >= Aho.meca[showing_unit].money) enable_buy_f=true;
        if(Aho.pl_control[phase] != 0) {
            computer_stick(phase);
            key = com_key;
        }
        if(Aho.task2_init){
            Tools.trace("task2_call_support_confirm() start");
            Aho.task2_init = false;
            draw_unit_data_init(showing_unit);
            Ahoutil.delete_softkey(-1);
            if(enable_buy_f){
                Ahoutil.set_softkey(0, "キャンセル");
                Ahoutil.set_softkey(1, "増援を要請する");
            }
            else{
                Ahoutil.set_softkey(0, "増援値不足");
            }
        }
        draw_unit_data(showing_unit,false);
        boolean com = false;
        if(Aho.pl_control[phase] != 0) com = true;
        boolean cancel_f=false;
        if(Ahoutil.check_softkey(1)==true || com){
            if(enable_buy_f){
                call_support_scroll_pos_backup = 0;
                // For example money 120 and price 80 leave 40.
                money[phase] -= Aho.meca[showing_unit].money;
                make_unit(phase,showing_unit);
                m_select = null;
                Tools.release_all_button();
                set_softkeys();
                if(com) Ahoutil.clear_message();
                Aho.task2 = TASK2_MOVING;
                Aho.task2_init = true;
            }
            else{
                cancel_f = true;
            }
        }
        else if(Ahoutil.check_softkey(0) || com){
            cancel_f = true;
        }

        // Cancelling rebuilds the list, which restores the scroll saved in
        // call_support_scroll_pos_backup.
        if(cancel_f){
            Aho.task2_init = true;
            Aho.task2 = TASK2_CALL_SUPPORT;
        }
    }
    /**
     * Rank of the shown meca among all meca for hp, ground attack, air attack, defence, evasion,
     * speed and power, 1 being best; written by draw_unit_data_init and read by the star drawing.
     */
    private static int []unit_detail_param_rank = new int[7];

    /**
     * Loads the meca's description text and picture, falling back to a fixed image, and ranks each
     * of seven stats. Rank is 1 plus the count of meca with a strictly greater value, so ties
     * share a rank: for hp values 50, 80, 80, 30, both 80s get rank 1 and the 30 gets rank 4.
     */
    private static void draw_unit_data_init(int showing_unit){
        String [] tmp_str = Tools.read_text(Aho.meca[showing_unit].fname);
        if(tmp_str != null) {
            meca_information = new String(tmp_str[0]);
            Ahoutil.set_message(meca_information);
        }
        // The picture is stored in the shared IMAGE_BATTLE_UNIT slot, replacing whatever was
        // there.
        Aho.image[Aho.IMAGE_BATTLE_UNIT] = Tools.read_image(Aho.meca[showing_unit].fname);
        if(Aho.image[Aho.IMAGE_BATTLE_UNIT] == null) Aho.image[Aho.IMAGE_BATTLE_UNIT] = Tools.read_image("r362b");


        for(int i=0;i<7;i++){
            int [] param_array = new int[Aho.meca_max];
            for(int l=0;l<Aho.meca_max;l++){
                switch(i){
                    case 0:
                        param_array[l] = Aho.meca[l].hp;
                        break;
                    case 1:
                        param_array[l] = Aho.meca[l].ap[0];
                        break;
                    case 2:
                        param_array[l] = Aho.meca[l].ap[1];
                        break;
                    case 3:
                        param_array[l] = Aho.meca[l].df;
                        break;
                    case 4:
                        param_array[l] = Aho.meca[l].av;
                        break;
                    case 5:
                        param_array[l] = Aho.meca[l].sp;
                        break;
                    case 6:
                        param_array[l] = Aho.meca[l].power;
                        break;
                }
            }
            int rank = 1;
            for(int l=0;l<Aho.meca_max;l++){
                if(l != showing_unit && param_array[l] > param_array[showing_unit]) rank++;
            }
            unit_detail_param_rank[i] = rank;
        }
    }
    /**
     * Draws the stat sheet: grid background, half the unit picture, a dim overlay, the text lines
     * and a star rating per stat. With pilot_draw_f it shows current hp plus the level and pilot
     * of the unit at unit_info_pl/unit_info_no; without it, the price against money[phase].
     */
    private static void draw_unit_data(int showing_unit,boolean pilot_draw_f){
        Paint paint = new Paint();
        paint.setColor(Color.argb(255, 16, 16, 64));
        Tools.draw_rect(m_canvas, 0, 0, 480, 480, paint);

        paint.setColor(Color.argb(255, 32, 32, 160));
        for (int i = 0; i < 480; i += 48) {
            Tools.draw_rect(m_canvas, i, 0, 2, 480, paint);
        }
        for (int i = 0; i < 480; i += 48) {
            Tools.draw_rect(m_canvas, 0, i, 480, 2, paint);
        }
        // Only the lower half of the picture is copied, from source row size_y/2, and placed so
        // its bottom meets y=480 at the right edge.
        int size_x = Aho.image[Aho.IMAGE_BATTLE_UNIT].getWidth(), size_y = Aho.image[Aho.IMAGE_BATTLE_UNIT].getHeight();
        int read_y = size_y / 2;
        int put_x = Tools.SCREEN_BUFFER_WIDTH - size_x, put_y = 480 - size_y / 2;
        Tools.draw_image(m_canvas, Aho.image[Aho.IMAGE_BATTLE_UNIT],
                put_x, put_y, 0, read_y, size_x, size_y / 2, null);


        Paint paint1 = new Paint();
        paint1.setColor(Color.argb(64, 0, 0, 0));
        Tools.draw_rect(m_canvas, 0, 0, 480, 480, paint1);


        paint1 = Tools.default_text_paint();
        int FONT_SIZE_Y = Tools.font_height(paint1);
        int tmp_y = 0;

        String tmp_str = "";
        Tools.draw_text(m_canvas, Aho.meca[showing_unit].kind_name + " " + Aho.meca[showing_unit].name, 0, tmp_y, paint1);
        tmp_y += FONT_SIZE_Y;

        int star_draw_y = tmp_y ;
        if(pilot_draw_f){
            tmp_str = "耐久力 " + Aho.unit[unit_info_pl][unit_info_no].hp + " / " + Aho.meca[showing_unit].hp;
        }
        else{
            tmp_str = "耐久力　　 " + Aho.meca[showing_unit].hp;
        }
        Tools.draw_text(m_canvas, tmp_str, 0, tmp_y, paint1);
        tmp_y += FONT_SIZE_Y;
        Tools.draw_text(m_canvas, "対地攻撃力 " + Aho.meca[showing_unit].ap[0],0, tmp_y, paint1);
        tmp_y += FONT_SIZE_Y;
        Tools.draw_text(m_canvas, "対空攻撃力 " + Aho.meca[showing_unit].ap[1],0, tmp_y, paint1);
        tmp_y += FONT_SIZE_Y;
        Tools.draw_text(m_canvas, "防御力　　 " + Aho.meca[showing_unit].df, 0,tmp_y, paint1);
        tmp_y += FONT_SIZE_Y;
        Tools.draw_text(m_canvas, "回避力　　 "  + Aho.meca[showing_unit].av,0, tmp_y, paint1);
        tmp_y += FONT_SIZE_Y;
        Tools.draw_text(m_canvas, "移動力　　 " + Aho.meca[showing_unit].sp, 0 ,tmp_y, paint1);
        tmp_y += FONT_SIZE_Y;
        Tools.draw_text(m_canvas, "総合戦闘力 " + Aho.meca[showing_unit].power ,0, tmp_y, paint1);
        tmp_y += FONT_SIZE_Y;
        tmp_str = "兵器タイプ ";
        switch(Aho.meca[showing_unit].tp){
            case 0:
                tmp_str += "地上兵器";
                break;
            case 1:
                tmp_str += "航空兵器";
                break;
            case 2:
                tmp_str += "飛行可能地上兵器";
                break;
        }
        // Assumes meca_max is at least 5 so the divisor is non-zero. With meca_max 20 the divisor
        // is 4: rank 1 gives 4 and five filled stars, rank 9 gives 2 and three, rank 20 gives -1,
        // floored to 0, and one filled star.
        for(int i=0;i<7;i++){
            int evaluation = unit_detail_param_rank[i] /  (Aho.meca_max/5);
            int star_num = 4 - evaluation;
            if(star_num < 0) star_num = 0;

            // Stars start after the width of a sample line so every row aligns whatever its own
            // text length.
            int star_draw_x = Tools.font_width(paint1, "耐久力 *** / ***");
            for(int l=0;l<5;l++) {
                String star_str;
                if(l <= star_num){
                    paint1.setColor(Color.argb(255,255,255,0));
                    star_str = "★";
                }
                else{
                    paint1.setColor(Color.argb(128, 200, 200, 200));
                    star_str = "☆";
                }
                star_draw_x += Tools.font_width(paint1, "☆");
                Tools.draw_text(m_canvas, star_str, star_draw_x, star_draw_y, paint1);
            }
            star_draw_y += FONT_SIZE_Y;
        }


        // tmp_str still holds the weapon-type line built before the star loop; a fresh paint is
        // needed because the stars changed paint1's colour.
        paint1 = Tools.default_text_paint();
        Tools.draw_text(m_canvas, tmp_str ,0, tmp_y, paint1);
        tmp_y += FONT_SIZE_Y;
        if(pilot_draw_f){
            tmp_y += FONT_SIZE_Y;
            tmp_str = "LV" + Aho.unit[unit_info_pl][unit_info_no].lv + " " + Aho.pilot[Aho.unit[unit_info_pl][unit_info_no].pilot].name;
            Tools.draw_text(m_canvas, tmp_str, 0, tmp_y, paint1);
            tmp_y += FONT_SIZE_Y;
        }
        else{
            tmp_str  = "増援値 " + Aho.meca[showing_unit].money + " / " + money[phase];
            Tools.draw_text(m_canvas, tmp_str, 0 ,tmp_y, paint1);
            tmp_y += FONT_SIZE_Y;
        }

    }
    /**
     * Detail view for the unit picked on the map; showing_unit_pl/no are set by slg_main before
     * switching here.
     */
    private static void task2_showing_unit_data(){
        int showing_unit=Aho.unit[showing_unit_pl][showing_unit_no].no;
        if(Aho.task2_init){
            Tools.release_all_button();
            Ahoutil.delete_softkey(-1);
            Ahoutil.set_softkey(0, "戻る");

            Aho.task2_init = false;
            draw_unit_data_init(showing_unit);
        }
        draw_unit_data(showing_unit,true);
        if(Ahoutil.check_softkey(0)==true){
            Aho.task2 = TASK2_MOVING;
            Aho.task2_init = true;
        }
    }
    /**
     * True when side pl has at least one free unit slot.
     */
    boolean check_can_make_unit(int pl){
        for(int l=0;l<Aho.UNIT_MAX;l++){
            if(Aho.unit[pl][l].f==false) return true;
        }
        return false;
    }
    /**
     * Fills the first free slot with a new unit at helpPointX/Y, already marked moved so it cannot
     * act this phase, with pilot 0, full hp and a level from unit_lv. With no free slot it only
     * sets Aho.stop_game to 1.
     */
    private static void make_unit(int pl,int meca_no){
        int blank_no = -1;
        for(int l=0;l<Aho.UNIT_MAX;l++){
            if(Aho.unit[pl][l].f == false) {
                blank_no = l;
                break;
            }
        }
        if(blank_no == -1){
            Aho.stop_game = 1;
        }
        else{
            Aho.unit[pl][blank_no].f=true;
            Aho.unit[pl][blank_no].x=helpPointX;
            Aho.unit[pl][blank_no].y=helpPointY;
            Aho.unit[pl][blank_no].moved = true;
            Aho.unit[pl][blank_no].no = meca_no;
            Aho.unit[pl][blank_no].pilot = 0;
            Aho.unit[pl][blank_no].hp = Aho.meca[meca_no].hp;
            Aho.unit[pl][blank_no].lv = unit_lv();
        }
    }
    private static final int IMAGE_MAX=32;

    /**
     * Draws the battle map as a backdrop for the scenario screen, rebuilding the map on the first
     * call through slg_init.
     */
    static void show_map_from_avg(Canvas canvas){
        m_canvas = canvas;
        if(AVG.show_map_init){
            AVG.show_map_init = false;
            // the scenario keeps its 進む button and its message over the map, with no turn banner
            Button[] avg_button = Tools.m_button.clone();
            // slg_init ends with set_softkeys, which releases every button, hence the clone before
            // and the restore after.
            slg_init();
            Tools.m_button = avg_button;
            Ahoutil.set_message(AVG.now_message);
            Aho.move_mes_f = false;
        }
        draw_map();
        draw_unit();
    }

    /**
     * Creates the two bottom buttons, each half the screen wide and 120 px tall: the left one's
     * label is set every frame by slg_main, the right one asks to end the turn.
     */
    static void set_softkeys() {
        Tools.release_all_button();
        fieldButton0 = Tools.search_blank_button();
        Tools.m_button[fieldButton0] = new Button();
        Tools.m_button[fieldButton0].set_size(Tools.SCREEN_BUFFER_WIDTH / 2, 120);
        Tools.m_button[fieldButton0].set_position(0, Tools.SCREEN_BUFFER_HEIGHT - 120);
        Tools.m_button[fieldButton0].set_label("");

        fieldButtonTurnEnd = Tools.search_blank_button();
        Tools.m_button[fieldButtonTurnEnd] = new Button();
        Tools.m_button[fieldButtonTurnEnd].set_size(Tools.SCREEN_BUFFER_WIDTH/2, 120);
        Tools.m_button[fieldButtonTurnEnd].set_position(Tools.SCREEN_BUFFER_WIDTH/2, Tools.SCREEN_BUFFER_HEIGHT - 120);
        Tools.m_button[fieldButtonTurnEnd].set_label("ターン終了");

    }
    /**
     * Turn-end dialog showing the next advice line, the turn limit and both sides' cap and money.
     * Confirming sets need_phase_change, which slg_main acts on in the next TASK2_MOVING frame;
     * either choice rebuilds the map buttons.
     */
    private static void ask_turn_end(){
        Tools.trace("start ask_turn_end()");
        if(Aho.task2_init){
            Aho.task2_init = false;
            Tools.release_all_button();
            Ahoutil.delete_softkey(-1);
            Ahoutil.set_softkey(0, "戻る");
            Ahoutil.set_softkey(1, "ターン終了");
            // With six entries, showing index 5 wraps advice_count back to 0.
            Ahoutil.set_message(advice_str[advice_count]);
            advice_count ++;
            if(advice_count >= advice_str.length) advice_count = 0;
        }
        Paint paint = Tools.default_text_paint();
        Tools.draw_text(m_canvas,"ワンポイントアドバイス", 0, 480 - Tools.font_height(paint), paint);

        if(Ahoutil.check_softkey(1) == true){
            Aho.task2 = TASK2_MOVING;
            Aho.task2_init = true;
            need_phase_change = true;
            set_softkeys();
        }
        else if(Ahoutil.check_softkey(0) == true){
            Aho.task2 = TASK2_MOVING;
            Aho.task2_init = true;
            set_softkeys();
        }



        if(limit_turn_f == true){
            paint = Tools.default_text_paint();

            Tools.draw_text(m_canvas,"時間制限", 16, 360, paint);
            String tmp_str = limit_turn + "ターン以内に勝利せよ。";
            Tools.draw_text(m_canvas, tmp_str, 16,360 + Tools.font_height(paint), paint);
        }

        for(int l=0;l<2;l++){
            // Two 224 px panels at x=8 and x=248, player left and computer right.
            int x = 8 + l * 240, y = 200, w = 224, h = 160;
            Paint paint1 = new Paint();
            paint1.setColor(Color.argb(128, 0, 0, 160));
            Tools.draw_rect(m_canvas, x, y, w, h, paint1);

            paint1 = Tools.default_text_paint();
            String tmp_str;
            if(l == 0) tmp_str = "プレイヤー"  ;
            else tmp_str = "コンピューター";
            Tools.draw_text(m_canvas, tmp_str, x, y, paint1);

            y += 24;
            Tools.draw_text(m_canvas, "形勢値：" + cap[l], x, y, paint1);
            y += 24;
            Tools.draw_text(m_canvas, "増援値：" + money[l], x, y, paint1);
        }
    }
    /**
     * Starts a side's phase: recounts cap, clears moved on both sides' units, heals them, pays cap
     * into money[phase], flags the computer to reset and shows the turn banner for side 0. It
     * autosaves to the suspend file except at side 0 of turn 0.
     */
    private static void phase_start(int pl){
        Tools.trace("phase_start() starts");

        check_capacity();

        for(int l=0;l<2;l++) {
            for (int j = 0; j < Aho.UNIT_MAX; j++) {
                if (Aho.unit[l][j].f == true) {
                    Aho.unit[l][j].moved = false;
                    int recover = 0;

                    // A unit on a city owned by its own side (code 9 for side 0, 10 for side 1)
                    // heals 13 percent; an adjacent friendly unit with repair gives its percentage
                    // instead when higher, so only the largest single source counts.
                    if(check_land_form(Aho.unit[l][j].x, Aho.unit[l][j].y) == l + 9){
                        recover = 13;
                    }
                    for(int k = 0; k < Aho.UNIT_MAX; k++){
                        int meca_repair = Aho.meca[Aho.unit[l][k].no].repair ;
                        if(Aho.unit[l][k].f == true && k != j
                            && meca_repair >= 1
                               && Math.abs(Aho.unit[l][k].x - Aho.unit[l][j].x)
                                       + Math.abs(Aho.unit[l][k].y - Aho.unit[l][j].y) <= 1){
                            if(recover < meca_repair) recover = meca_repair;
                        }
                    }

                    int hp_max =  Aho.meca[Aho.unit[l][j].no].hp;
                    // Integer percent of max hp, capped at max: max 200 at 13 gives +26, max 50
                    // gives 650/100 = 6.
                    Aho.unit[l][j].hp += (hp_max * recover / 100);
                    if(Aho.unit[l][j].hp >  hp_max)  Aho.unit[l][j].hp =  hp_max;
                }
            }
        }

        have_unit_f = false;//ユニット選択解除

        // Income is paid only to the side whose phase starts.
        money[phase] += cap[phase];

        phase_start = true;
        unit_info_f = false;
        showCursorFlag = false;
        if(phase==0){
            // load_suspend_data is still set while a save is restored, so no banner appears on
            // resume.
            if(! Aho.load_suspend_data){
                String str = "ターン " + (turn + 1);
                if(limit_turn_f){
                    str += "/" + limit_turn;
                }
                Ahoutil.set_move_mes(str);
            }
        }

        // Skips the save at the very start of a battle; every later phase start overwrites the
        // suspend file.
        if(!(phase == 0 && turn == 0)) {//セーブ系
            Ahoutil.save_play_file(Aho.PLAY_DATA_SUSPEND);
        }
        Tools.trace("phase_start() end");
    }
    /**
     * Counts only owned city tiles, codes 9 and 10; neutral cities (8) and reinforcement points
     * add nothing.
     */
    private static void check_capacity(){
        for(int l=0;l<2;l++){
            cap[l] = 0;
            for(int j=0;j<map_size_y;j++){
                for(int k=0;k<map_size_x;k++){
                    if(map[j][k] == 9 + l){
                        cap[l] += CAP_OF_ONE_CITY;
                    }
                }
            }
        }
    }




    private static int count_unit(int pl){
        int unit_count=0;
        for(int l=0;l<Aho.UNIT_MAX;l++){
            if(Aho.unit[pl][l].f==true) unit_count++;
        }
        return unit_count;
    }
    /**
     * Hands control to the scenario task. On a player win, each surviving unit with a named pilot
     * (pilot above 0) has its level copied into PL.lv, and unless the map set no_save the game is
     * saved and the suspend file deleted.
     */
    private static void end_slg(){
        Aho.task = Aho.TASK_AVG;
        Aho.task_init = true;
        if(winner==0){
            for(int l=0;l<Aho.UNIT_MAX;l++){
                if(Aho.unit[0][l].pilot>0 && Aho.unit[0][l].f==true)PL.lv[Aho.unit[0][l].pilot]= Aho.unit[0][l].lv;
            }
            if(!no_save_f){
                Ahoutil.save_play_file(PL.file);
                Ahoutil.delete_play_file(Aho.PLAY_DATA_SUSPEND);
            }
        }
    }
    /**
     * One frame of the map screen: gathers input, scrolls on drag and handles taps, moves the
     * cursor, applies the held unit's step, handles button presses, performs any queued phase
     * change, then draws map, units, info lines, cursor, prompt banner and the left button label.
     */
    private static void slg_main() {
        if(Aho.task2_init){
            Aho.task2_init = false;
            set_softkeys();
        }
        if (Aho.pl_control[phase] == 0) {
            // A new KEY each frame so no button state carries over.
            slg_key = new KEY();
            slg_key.x = Tools.stick_x();
            slg_key.y = Tools.stick_y();
            slg_key.button[0] = Tools.check_push_button(Tools.BUTTON_A);
            slg_key.button[1] = Tools.check_push_button(Tools.BUTTON_B);
        } else {
            Tools.trace("before computer_stick()");
            computer_stick(phase);
            Tools.trace("after computer_stick()");
            slg_key = com_key;
        }

        // Drags and taps are ignored while either bottom button is pressed, so pressing a button
        // never scrolls or taps the map.
        if(Aho.pl_control[phase]==0 &&
                ! (Tools.check_pushing_button(fieldButton0) || Tools.check_pushing_button(fieldButtonTurnEnd))) {

            if (!m_drag_mode) {
                // A drag starts only with exactly one pointer; start and previous-frame positions
                // both begin at the touch point.
                if (TOUCH_F && Tools.m_touchpointer_count == 1) {
                    int touchpointer_id = 0;
                    m_drag_mode = true;
                    m_drag_start_x = Tools.m_touchpointer_x[touchpointer_id];
                    m_drag_start_y = Tools.m_touchpointer_y[touchpointer_id];
                    m_drag_before_frame_x = m_drag_start_x;
                    m_drag_before_frame_y = m_drag_start_y;
                    m_total_moved_distance = 0;
                }
            } else {
                int touchpointer_id = 0;
                // Scroll by the change since the previous frame; the Manhattan sum is kept to tell
                // a tap from a drag.
                int moved_x = Tools.m_touchpointer_x[touchpointer_id] - m_drag_before_frame_x;
                int moved_y = Tools.m_touchpointer_y[touchpointer_id] - m_drag_before_frame_y;
                m_total_moved_distance += Math.abs(moved_x) + Math.abs(moved_y);

                map_offset_x += moved_x;
                map_offset_y += moved_y;
                // Keeps MAP_CENTER over the map: for a map 480 px wide the x offset stays within
                // -239..240.
                if (map_offset_x > MAP_CENTER_X) map_offset_x = MAP_CENTER_X;
                if (map_offset_y > MAP_CENTER_Y) map_offset_y = MAP_CENTER_Y;
                if (map_offset_x + map_size_x * Aho.MAP_CHIP_SIZE <= MAP_CENTER_X)
                    map_offset_x = MAP_CENTER_X - map_size_x * Aho.MAP_CHIP_SIZE + 1;
                if (map_offset_y + map_size_y * Aho.MAP_CHIP_SIZE <= MAP_CENTER_Y)
                    map_offset_y = MAP_CENTER_Y - map_size_y * Aho.MAP_CHIP_SIZE + 1;

                // On release, less than 12 px of total movement counts as a tap on the tile under
                // the last pointer position.
                if (Tools.m_touchpointer_count == 0) {
                    m_drag_mode = false;
                    if (m_total_moved_distance < 12) {
                        int touch_x = (Tools.m_touchpointer_x[touchpointer_id] - map_offset_x) / Aho.MAP_CHIP_SIZE;
                        int touch_y = (Tools.m_touchpointer_y[touchpointer_id] - map_offset_y) / Aho.MAP_CHIP_SIZE;
                        clickedPoint(touch_x, touch_y);
                    }
                }
                m_drag_before_frame_x = Tools.m_touchpointer_x[touchpointer_id];
                m_drag_before_frame_y = Tools.m_touchpointer_y[touchpointer_id];

            }
        }

        // A human cursor follows the screen centre unless a unit is held; the computer moves the
        // cursor by its key step and the view is recentred on it.
        if (Aho.pl_control[phase] == 0) {
            if (!have_unit_f) {
                x = (-map_offset_x + MAP_CENTER_X) / Aho.MAP_CHIP_SIZE;
                y = (-map_offset_y + MAP_CENTER_Y) / Aho.MAP_CHIP_SIZE;
            }
        } else {
            x += slg_key.x;
            y += slg_key.y;
            map_offset_x = -x * Aho.MAP_CHIP_SIZE + MAP_CENTER_X - 24;
            map_offset_y = -y * Aho.MAP_CHIP_SIZE + MAP_CENTER_Y - 24;
        }

        // Clamps the cursor so every later map[y][x] and can_move[y][x] access stays in range.
        if (x < 0) x = 0;
        if (x >= map_size_x) x = map_size_x - 1;
        if (y < 0) y = 0;
        if (y >= map_size_y) y = map_size_y - 1;


        // Handles key steps with a held unit: stepping onto an enemy starts a battle, stepping
        // onto another own unit or an unreachable tile undoes the step.
        if(have_unit_f == true){
            boolean cant_move =false;
            if(check_unit(x,y)==true){
                int tmp_u_pl=check_unit_side(x,y);
                int tmp_u_no=check_unit_number(x,y);
                if(tmp_u_pl==phase){
                    if(tmp_u_no!=have_unit_no) cant_move=true;
                }
                else{
                    have_unit_f=false;
                    selecting_enemy_f = false;
                    // The attacker is placed on the tile it stepped from, adjacent to its target.
                    Aho.unit[phase][have_unit_no].x=x - slg_key.x;
                    Aho.unit[phase][have_unit_no].y=y - slg_key.y;
                    Aho.unit[phase][have_unit_no].moved=true;
                    start_battle(have_unit_no,tmp_u_no);
                }
            }
            // Negative can_move marks a tile beyond the unit's movement.
            if(can_move[y][x] < 0){
                cant_move = true;
            }

            if(cant_move == true){
                x -= slg_key.x;
                y -= slg_key.y;
            }
        }


        // Button 0 drops a held unit at the cursor, marking it moved and checking capture;
        // otherwise it picks up an own unmoved unit and computes its reach, or opens the
        // reinforcement list on an empty reinforcement point owned by this side (code 11+phase).
        if(slg_key.button[0]==true){
            if(have_unit_f == true){
                have_unit_f=false;
                selecting_enemy_f = false;
                Aho.unit[phase][have_unit_no].x=x;
                Aho.unit[phase][have_unit_no].y=y;
                Aho.unit[phase][have_unit_no].moved=true;
                check_capture(phase,have_unit_no,x,y);
            }
            else{
                if(check_unit(x,y)==true){
                    int tmp_u_pl=check_unit_side(x,y);
                    int tmp_u_no=check_unit_number(x,y);

                    if(tmp_u_pl==phase){
                        if(Aho.unit[tmp_u_pl][tmp_u_no].moved ==false){
                            have_unit_f=true;
                            have_unit_no=tmp_u_no;
                            backup_x = x;
                            backup_y = y;
                        }
                        search_move_place(x,y, Aho.meca[Aho.unit[phase][have_unit_no].no].sp,
                        Aho.meca[Aho.unit[phase][have_unit_no].no].tp);
                    }
                }
                else{
                    int tmp = check_land_form(x, y);
                    if(tmp == (11 + phase)){
                        helpPointX = x;
                        helpPointY = y;
                        Aho.task2 = TASK2_CALL_SUPPORT;
                        Aho.task2_init = true;
                    }
                }
            }
        }


        // For a human, B or the left button backs out one level: leave the attack choice, return
        // the held unit to its start, or open unit details; the turn-end button works only when
        // neither is pressed.
        if(Aho.pl_control[phase] == 0) {
            if(!slg_key.button[1] && !Tools.check_push_button(fieldButton0)){
                if(Tools.check_push_button(fieldButtonTurnEnd)){
                    Aho.task2 = TASK2_ASK_TURN_END;
                    Aho.task2_init = true;
                }
            }
            else {
                if (selecting_enemy_f) {
                    selecting_enemy_f = false;
                } else if (have_unit_f) {
                    have_unit_f = false;
                    Aho.unit[phase][have_unit_no].x = backup_x;
                    Aho.unit[phase][have_unit_no].y = backup_y;
                } else if (unit_info_f) {
                    Aho.task2 = TASK2_SHOWING_UNIT_DATA;
                    Aho.task2_init = true;
                    showing_unit_pl = unit_info_pl;
                    showing_unit_no = unit_info_no;
                }
            }
        }
        // Done here so phase_start runs inside TASK2_MOVING; turn grows when side 0 starts again,
        // so one turn is both phases.
        if(need_phase_change ==true){
            Tools.trace("phase change");
            need_phase_change =false;
            phase = 1-phase;
            if(phase==0) turn++;
            phase_start(phase);
        }
        draw_map();
        draw_unit();

        // Three info lines: for a tapped unit its level, pilot, meca, hp, speed and power;
        // otherwise the tapped terrain's name and ground cost, where a cost of 9999 or more means
        // impassable.
        if(unit_info_f){
            String tmp_str = "ＬＶ" + Aho.unit[unit_info_pl][unit_info_no].lv + " " + Aho.pilot[Aho.unit[unit_info_pl][unit_info_no].pilot].name;
            Ahoutil.each_set_message(0, tmp_str);
            String tmp_str2=new String(Aho.meca[Aho.unit[unit_info_pl][unit_info_no].no].kind_name);
            tmp_str2 += Aho.meca[Aho.unit[unit_info_pl][unit_info_no].no].name;
            Ahoutil.each_set_message(1,tmp_str2);
            tmp_str2 = "ＨＰ" + Aho.unit[unit_info_pl][unit_info_no].hp + "/" +  Aho.meca[Aho.unit[unit_info_pl][unit_info_no].no].hp
            + " 移動力" + Aho.meca[Aho.unit[unit_info_pl][unit_info_no].no].sp
            + " 機体戦闘力" + Aho.meca[Aho.unit[unit_info_pl][unit_info_no].no].power;
            Ahoutil.each_set_message(2, tmp_str2);
            }
        else{
            if(showCursorFlag){
                int map_type = map[showCursorY][showCursorX];
                String tmp_str;
                if(map_move[map_type] < 9999){
                    tmp_str = "地上兵器の必要移動力：" + map_move[map_type];
                }
                else{
                    tmp_str = "地上兵器進入不可能";
                }
                Ahoutil.each_set_message(0,map_chip_name[map_type]);
                Ahoutil.each_set_message(1,tmp_str);
                Ahoutil.each_set_message(2,"");
            }
        }

        int cursorDrawX=0, cursorDrawY=0;
        boolean cursorDrawFlag ;
        // A human cursor marks the last tapped tile; the computer cursor marks the tile at the
        // screen centre.
        if(Aho.pl_control[phase] == 0){

            if(showCursorFlag){
                cursorDrawFlag=true;
                cursorDrawX = showCursorX;
                cursorDrawY = showCursorY;
            }
            else{
                cursorDrawFlag=false;
            }
        }
        else{
            cursorDrawFlag=true;
            cursorDrawX = (-map_offset_x + MAP_CENTER_X) / Aho.MAP_CHIP_SIZE;
            cursorDrawY = (-map_offset_y + MAP_CENTER_Y) / Aho.MAP_CHIP_SIZE;
        }

        if(cursorDrawFlag) {
            Paint paint1 = new Paint();
            paint1.setStyle(Paint.Style.STROKE);
            // Alpha pulses with Aho.count as |count%8 - 4|*40 + 90: 250 at remainder 0, 90 at
            // remainder 4.
            paint1.setColor(Color.argb(Math.abs(Aho.count % 8-4)*40+90,255,255,255));
            int put_x  = cursorDrawX * Aho.MAP_CHIP_SIZE + map_offset_x, put_y = cursorDrawY * Aho.MAP_CHIP_SIZE + map_offset_y;
            Tools.draw_rect(m_canvas,put_x-1,put_y-1,Aho.MAP_CHIP_SIZE+2, Aho.MAP_CHIP_SIZE+2,paint1);
            Tools.draw_rect(m_canvas,put_x-2,put_y-2,Aho.MAP_CHIP_SIZE+4, Aho.MAP_CHIP_SIZE+4,paint1);
        }

        // The prompt banner appears only while choosing a target or a destination.
        String str = null;
        if(selecting_enemy_f == true){
            str = "攻撃対象を選択してください";
        }
        else{
            if(have_unit_f == true){
                str = "移動先を選択してください";
            }
        }
        if(str != null){
            Paint paint1 = new Paint();
            paint1.setColor(Color.argb(128, 0, 0, 200));
            int size_x = 400,size_y = 32;
            int draw_x = (Tools.SCREEN_BUFFER_WIDTH - size_x)/2,draw_y = 0;
            Tools.draw_rect(m_canvas,draw_x, draw_y, size_x, size_y, paint1);
            Tools.center_draw_text(m_canvas, str, Tools.SCREEN_BUFFER_WIDTH / 2,
                    draw_y, null);
        }
        // *************** 以下バーチャルコントローラー関係 ******************

        if(Tools.m_button[fieldButton0]!=null){
            // The label follows the same priority as the B-button handling above.
            if(selecting_enemy_f){
                Tools.m_button[fieldButton0].set_label("攻撃しない");
            }
            else if(have_unit_f){
                Tools.m_button[fieldButton0].set_label("キャンセル");
            }
            else if(unit_info_f){
                Tools.m_button[fieldButton0].set_label("兵器詳細");
            }
            else{
                Tools.m_button[fieldButton0].set_label("");
            }

        }
        // ************** 以上バーチャルコントローラー関係 *****************

    }
    /**
     * Handles a tap on tile (touch_x, touch_y); taps outside the map do nothing. In attack mode a
     * tap on a flagged enemy starts the battle. With a unit held, a tap on a reachable tile moves
     * it there, flags adjacent enemies and enters attack mode if any exist. Otherwise a tap on a
     * unit shows its info and picks up an own unmoved unit, and a tap on an empty own
     * reinforcement point opens the reinforcement list.
     */
    private static void clickedPoint( int touch_x, int touch_y) {
        Tools.trace("touch_x="+touch_x + " touch_y=" + touch_y);
        if(touch_x >= 0 && touch_y >= 0 && touch_x < map_size_x && touch_y < map_size_y) {// タッチ位置がフィールド内である場合処理する


            unit_info_f = false;
            showCursorFlag = true;//カーソルをつける
            showCursorX = touch_x;
            showCursorY = touch_y;
            if(selecting_enemy_f){
                // can_attack_f is indexed by the enemy's slot, which check_unit_number returns.
                if(check_unit(touch_x,touch_y)==true && check_unit_side(touch_x,touch_y) != phase && can_attack_f[check_unit_number(touch_x, touch_y)]){
                    start_battle(have_unit_no, check_unit_number(touch_x, touch_y));
                    selecting_enemy_f = false;
                }
            }
            else {

                if(have_unit_f){
                    // A tap on an unreachable tile leaves the unit held.
                    if(can_move[touch_y][touch_x] >= 0){
                        have_unit_f = false;
                        Aho.unit[phase][have_unit_no].x = touch_x;
                        Aho.unit[phase][have_unit_no].y = touch_y;
                        Aho.unit[phase][have_unit_no].moved = true;
                        check_capture(phase,have_unit_no,touch_x,touch_y);
                        // Every slot is cleared first so flags from an earlier move never survive.
                        int can_attack_count = 0;
                        for(int i=0;i<Aho.UNIT_MAX;i++){
                            int attack_pl = 1-phase;
                            can_attack_f[i]=false;
                            if(Aho.unit[attack_pl][i].f==true){
                                int tmp_distance=Math.abs(Aho.unit[attack_pl][i].x-touch_x)
                                        +Math.abs(Aho.unit[attack_pl][i].y-touch_y);
                                if(tmp_distance==1){
                                    can_attack_f[i]=true;
                                    can_attack_count++;
                                }
                            }
                        }
                        // With no adjacent enemy the unit's action ends where it was dropped.
                        if(can_attack_count>=1){
                            selecting_enemy_f=true;//攻撃選択モード
                        }
                    }
                }
                else {
                    if (check_unit(touch_x, touch_y) == true) {
                        int tmp_u_pl = check_unit_side(touch_x, touch_y);
                        int tmp_u_no = check_unit_number(touch_x, touch_y);
                        unit_info_f = true;
                        unit_info_pl = tmp_u_pl;
                        unit_info_no = tmp_u_no;
                        x = touch_x;
                        y = touch_y;
                        if (tmp_u_pl == phase) {
                            if (Aho.unit[tmp_u_pl][tmp_u_no].moved == false) {
                                have_unit_f = true;
                                have_unit_no = tmp_u_no;
                                backup_x = touch_x;
                                backup_y = touch_y;
                            }
                            search_move_place(touch_x, touch_y, Aho.meca[Aho.unit[phase][have_unit_no].no].sp,
                                    Aho.meca[Aho.unit[phase][have_unit_no].no].tp);
                        }
                    } else {
                        //タッチ位置の地形が補給基地で現在対象プレイヤーのものである場合増援をおろす画面へ
                        int tmp = check_land_form(touch_x, touch_y);
                        if (tmp == (11 + phase)) {
                            helpPointX = touch_x;
                            helpPointY = touch_y;
                            Aho.task2 = TASK2_CALL_SUPPORT;
                            Aho.task2_init = true;

                        }
                    }
                }
            }
        }
    }
    /**
     * Hands control to the battle task with bu[] holding each side's unit slot. It then undoes the
     * last key step and clears the keys so the same press is not reused when the map resumes.
     */
    private static void start_battle(int my_unit_number,int enemy_unit_number){
        Aho.task = Aho.TASK_BATTLE;
        Aho.task_init = true;
        bu[phase]=my_unit_number;
        bu[1-phase] = enemy_unit_number;
        x -= slg_key.x;//ボタンを押した時の状態に戻すための補正
        y -= slg_key.y;
        slg_key.x=0;slg_key.y=0;slg_key.button[0] = false;slg_key.button[1] = false;
    }

    /**
     * Units with tp other than 1 capture: any city (8, 9, 10) becomes 9+pl and any reinforcement
     * point (11, 12) becomes 11+pl, after which cap is recounted.
     */
    private static void check_capture(int pl,int no,int x,int y){
        if(Aho.meca[Aho.unit[pl][no].no].tp != 1){
            int tmp = check_land_form(x,y);
            if(tmp==8 || tmp==9 || tmp==10){
                map[y][x] = pl +  9;
            }
            if(tmp==11 || tmp ==12){
                //増援地点の占拠
                map[y][x] = pl + 11;
            }

            check_capacity();

        }
    }
    private static int check_land_form(int x,int y){
        return map[y][x];
    }
    /**
     * True when any active unit of either side stands on the tile.
     */
    private static boolean check_unit(int x,int y){
        if(check_unit_side(x,y)==-1) return false;
        return true;
    }
    /**
     * Returns the first side found; check_unit_number scans in the same order, so the two calls
     * name the same unit.
     */
    private static int check_unit_side(int x,int y){
        for(int l=0;l<2;l++){
            for(int j=0;j<Aho.UNIT_MAX;j++){
                if(Aho.unit[l][j].f == true){
                    if(Aho.unit[l][j].x==x && Aho.unit[l][j].y==y){
                        return l;
                    }
                }
            }
        }
        return -1;
    }
    private static int check_unit_number(int x,int y){
        for(int l=0;l<2;l++){
            for(int i=0;i<Aho.UNIT_MAX;i++){
                if(Aho.unit[l][i].f == true){
                    if(Aho.unit[l][i].x==x && Aho.unit[l][i].y==y){
                        return i;
                    }
                }
            }
        }
        return -1;
    }
    /**
     * Fills can_move with the most movement left on reaching each tile, by relaxation: the start
     * gets sp, and each pass lets every reached tile offer its value minus the entry cost to its
     * four neighbours until nothing improves. Ground units (type 0) pay map_move, every other type
     * pays 1. Example with sp 3: plain cost 1 leaves 2, then forest cost 2 leaves 0 (reachable),
     * then another forest leaves -2 (out of range). Out-of-range values still spread, so the
     * computer can rank distant tiles.
     */
    private static void search_move_place(int x,int y,int sp,int unit_type){
        int[][] left_move = new int[Aho.MAP_SIZE_Y_MAX][Aho.MAP_SIZE_X_MAX];
        boolean[][] unitExistMap = new boolean[Aho.MAP_SIZE_Y_MAX][Aho.MAP_SIZE_X_MAX];

        for(int sy=0;sy<map_size_y;sy++){
            for(int sx=0;sx<map_size_x;sx++){
                // -999 means unreached; values only rise from here, so the loop ends.
                left_move[sy][sx] = -999;
                unitExistMap[sy][sx] = check_unit(sx,sy);
            }
        }
        left_move[y][x] = sp;
        while(true){
            boolean any_change = false;
            for(int sy=0;sy<map_size_y;sy++){
                for(int sx=0;sx<map_size_x;sx++){
                    if(left_move[sy][sx] > -999){
                        for(int l=0;l<4;l++){
                            int tmp_x = sx,tmp_y=sy;
                            if(l==0){
                                tmp_y--;
                            }
                            else if(l==1){
                                tmp_y++;
                            }
                            else if(l==2){
                                tmp_x--;
                            }
                            else{
                                tmp_x++;//l==3
                            }
                            if(tmp_x < 0 || tmp_y < 0 || tmp_x >= map_size_x || tmp_y >= map_size_y){

                            }
                            else{
                                // Tiles holding any unit never get a value, so units of both sides
                                // block movement.
                                if(!unitExistMap[tmp_y][tmp_x]){
                                    int tmp;
                                    if(unit_type==0){
                                        tmp = map_move[map[tmp_y][tmp_x]];
                                    }
                                    else{
                                        tmp=1;
                                    }
                                    int tmp2 =  left_move[sy][sx] - tmp;
                                    if(tmp2 > left_move[tmp_y][tmp_x]){
                                        left_move[tmp_y][tmp_x] = tmp2;
                                        any_change = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            if(any_change == false) break;
        }
        for(int sy=0;sy<map_size_y;sy++){
            for(int sx=0;sx<map_size_x;sx++){
                can_move[sy][sx] = left_move[sy][sx];
            }
        }
    }
    /**
     * Plays the explosion sound and starts a six-frame animation at map tile (x, y), cut from a 3
     * by 2 grid of 192 px cells; task_slg draws it every frame.
     */
    static public void createBombImage(int x,int y){
        Tools.play_sound(SE_EXPLOSION);
        bombImageObj = new ImageObject();
        bombImageObj.setBitmap(Aho.image[Aho.IMAGE_EXPLOSION_ON_FIELD]);
        bombImageObj.setAnimationPatternMax(6);
        int width=192,height=192;
        bombImageObj.setAnimationData(0,0,0,width,height,width,height);
        bombImageObj.setAnimationData(1,width,0,width,height,width,height);
        bombImageObj.setAnimationData(2,384,0,width,height,width,height);
        bombImageObj.setAnimationData(3,0,height,width,height,width,height);
        bombImageObj.setAnimationData(4,width,height,width,height,width,height);
        bombImageObj.setAnimationData(5,384,height,width,height,width,height);
        bombImageObjX = x;
        bombImageObjY = y;
        setBombImageObjPosition();
    }
    /**
     * Converted from tiles to pixels each frame so the explosion follows scrolling.
     */
    private static void setBombImageObjPosition(){
        int dotX = getDotXFromMapX(bombImageObjX);
        int dotY = getDotYFromMapY(bombImageObjY);
        bombImageObj.setPosition(dotX,dotY);
    }
    private static int getDotXFromMapX(int mapX){
        return mapX * Aho.MAP_CHIP_SIZE + map_offset_x;
    }
    private static int getDotYFromMapY(int mapY){
        return mapY * Aho.MAP_CHIP_SIZE + map_offset_y;
    }
    /**
     * Draws every active unit: its sprite row picked by side, a shadowed 済 mark when moved, and a
     * 46 px hp bar. In attack mode, flagged enemies blink red on even frames.
     */
    private static void draw_unit(){
        for(int l=0;l<2;l++){
            for(int j=0;j<Aho.UNIT_MAX;j++){
                if(Aho.unit[l][j].f==true){
                    int rel_x=Aho.unit[l][j].x,rel_y=Aho.unit[l][j].y;
                    int tmp = 0;
                    if(Aho.unit[l][j].moved==true){
                        tmp= 1;
                    }
                    Paint paint = Tools.default_text_paint();

                    paint.setColor(Aho.player_color[l][tmp]);
                    int put_x = rel_x * Aho.MAP_CHIP_SIZE + map_offset_x ,put_y = rel_y * Aho.MAP_CHIP_SIZE + map_offset_y;
                    Tools.draw_image(m_canvas, Aho.image[Aho.IMAGE_MAP_MECA+Aho.unit[l][j].no],put_x,put_y, 0,l*Aho.MAP_CHIP_SIZE, Aho.MAP_CHIP_SIZE, Aho.MAP_CHIP_SIZE, null);

                    if(Aho.unit[l][j].moved == true){
                        paint = Tools.default_text_paint(); paint.setColor(Color.argb(255,0,0,0));paint.setTextSize(Tools.TEXT_SIZE_NORMAL);
                        Tools.draw_text(m_canvas, "済",put_x + 24, put_y + 24, paint);
                        paint.setColor(Color.argb(255,255,255,255));paint.setTextSize(Tools.TEXT_SIZE_NORMAL);
                        Tools.draw_text(m_canvas, "済",put_x + 24, put_y + 24 -1, paint);

                    }
                    int length = 46;
                    Paint paint1 = new Paint(); paint1.setColor(Aho.player_hp_color[l][1]);
                    Tools.draw_rect(m_canvas, put_x+1, put_y, length, 3, paint1);

                    if(Aho.meca[Aho.unit[l][j].no].hp >= 1){
                        // Fill length is hp*46/max: 30 of 120 gives 11 px; a max below 1 keeps the
                        // full 46 px and avoids dividing by zero.
                        length = Aho.unit[l][j].hp * 46 / Aho.meca[Aho.unit[l][j].no].hp;
                    }
                    paint1.setColor(Aho.player_hp_color[l][0]);
                    Tools.draw_rect(m_canvas, put_x+1, put_y, length, 3, paint1);

                    if(selecting_enemy_f==true && Aho.count % 2 == 0){
                        if(l!=phase &&  can_attack_f[j] == true){
                            Paint paint2 = new Paint();
                            paint2.setColor(Color.argb(160,255,0,0));
                            Tools.draw_rect(m_canvas, put_x,put_y,Aho.MAP_CHIP_SIZE,Aho.MAP_CHIP_SIZE,paint2);
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws each tile from the map-chip strip at column terrain code; with a unit held, reachable
     * tiles are tinted on odd frames so the overlay blinks.
     */
    private static void draw_map(){
        for(int l=0;l<map_size_y;l++){
            for(int j=0;j<map_size_x;j++){
                int tmp = map[l][j];

                int put_x = j * Aho.MAP_CHIP_SIZE + map_offset_x ,put_y = l * Aho.MAP_CHIP_SIZE + map_offset_y;
                Tools.draw_image(m_canvas, Aho.image[Aho.IMAGE_MAPCHIP],put_x,put_y, tmp* Aho.MAP_CHIP_SIZE,0, Aho.MAP_CHIP_SIZE, Aho.MAP_CHIP_SIZE, null);

                if(have_unit_f) {
                    if (Aho.count % 2 == 1) {
                        if(can_move[l][j] >= 0 ){
                            Paint paint1 = new Paint();
                            paint1.setColor(Color.argb(160,64,160,160));
                            Tools.draw_rect(m_canvas,put_x, put_y, Aho.MAP_CHIP_SIZE, Aho.MAP_CHIP_SIZE, paint1);
                            }
                        }
                    }
            }
        }
    }
    /**
     * Produces the computer's virtual key for one frame. In the reinforcement screens it presses
     * button 0. In buying mode it picks an empty own reinforcement point and an affordable meca,
     * walks the cursor there and presses, or ends the phase when nothing is found. Otherwise
     * cont_task runs each unmoved unit through pick up, walk along best_way, step onto an adjacent
     * target, and drop.
     */
    private static void computer_stick(int pl){

        try{

            // First call of a phase: start again at unit selection with buying off.
            if(phase_start==true){
                phase_start = false;

                uno=0;cont_task=0;
                cont_task_init=true;
                product_f = false;
                product_count = 0;
                buy_f = false;
            }

            // Cleared on every call so only the step chosen below is sent.
            com_key.x=0;com_key.y=0;com_key.button[0]=false;com_key.button[1]=false;


            if (Aho.task2 == TASK2_CALL_SUPPORT) {
                com_key.button[0] = true;
            }
            else if(Aho.task2 == TASK2_CALL_SUPPORT_CONFIRM){
                com_key.button[0]=true;
            }
            else if(product_f){
                // Up to 1000 random tiles are tried for an empty reinforcement point owned by this
                // side (11+pl).
                if(buy_f==false) {
                    for (int l = 0; l < 1000; l++) {
                        int tmp_x = Tools.rand(map_size_x), tmp_y = Tools.rand(map_size_y);
                        if (map[tmp_y][tmp_x] == pl + 11) {
                            if (check_unit(tmp_x, tmp_y) == false) {
                                buy_meca=-1;
                                // Random wishes: ground (tp 0) or air-capable (tp 1 or more), and
                                // stronger against ground or air; repair units are excluded and
                                // equal attack values match either wish.
                                int wantedUnitType = Tools.rand(2);//0は地上兵器 1は航空兵器
                                int wantedUnitTargetType = Tools.rand(2);//0は対地攻撃力が高い

                                int [] matchedUnitIdList = new int[Aho.selling_meca_max];
                                int matchedUnitCount = 0;
                                for(int k=0;k<Aho.selling_meca_max;k++){
                                    boolean unitTypeMatchFlag = false;
                                    MECA  tmpMeca = Aho.meca[k];
                                    //タイプが希望と合っているかチェック
                                    if(wantedUnitType==0){
                                        if(tmpMeca.tp == 0) unitTypeMatchFlag=true;
                                    }
                                    else if(wantedUnitType==1){
                                        if(tmpMeca.tp >= 1) unitTypeMatchFlag=true;
                                    }

                                    boolean targetTypeMatchFlag=false;
                                    if(unitTypeMatchFlag) {
                                        if(wantedUnitTargetType==0){
                                            if(tmpMeca.ap[0] >= tmpMeca.ap[1]) targetTypeMatchFlag = true;
                                        }
                                        else{
                                            if(tmpMeca.ap[1] >= tmpMeca.ap[0]) targetTypeMatchFlag = true;
                                        }
                                    }

                                    boolean noRepairFlag = false;
                                    if(tmpMeca.repair<=0) noRepairFlag = true;

                                    if(unitTypeMatchFlag && targetTypeMatchFlag && noRepairFlag){
                                        matchedUnitIdList[matchedUnitCount] = k;
                                        matchedUnitCount++;
                                    }
                                }
                                // Up to 10 random draws from the matches; the first one money[pl]
                                // can pay for is bought.
                                int remaining_count = 10;
                                for(int j=0;j<remaining_count;j++){
                                    int l2 = Tools.rand(matchedUnitCount);
                                    buy_meca = matchedUnitIdList[l2];
                                    if(Aho.meca[buy_meca].money <= money[pl]) {
                                        buy_f=true;
                                        aim_x=tmp_x;aim_y=tmp_y;
                                        break;
                                    }
                                }
                            }

                        }
                        if(buy_f) break;
                    }
                }
                // Moves one tile per frame, x first then y; on arrival button 0 opens the
                // reinforcement list in slg_main, and buy_f is cleared so the next purchase
                // searches again.
                if(buy_f){
                    if(aim_x < x) com_key.x = -1;
                    else if(aim_x > x) com_key.x = 1;
                    else if(aim_y < y) com_key.y = -1;
                    else if(aim_y > y) com_key.y = 1;
                    else{
                        com_key.button[0] = true;
                        buy_f = false;
                    }
                }
                else{
                    // Ends the phase once no purchase is found.
                    need_phase_change = true;
                    product_f = false;
                }
            }
            else if(cont_task==0){//機体を選ぶ

                // Takes the first active unmoved unit; when none is left, l ends at UNIT_MAX and
                // the computer switches to buying.
                if(cont_task_init){
                    cont_task_init=false;
                    int l=0;
                    for(l=0;l<Aho.UNIT_MAX;l++){
                        if(Aho.unit[pl][l].f== true && !Aho.unit[pl][l].moved){
                            uno=l;break;
                        }
                    }
                    uno = l;
                    if(uno >= Aho.UNIT_MAX) {
                        product_f = true;
                        buy_f=false;
                        product_count=0;
                        return;
                    }
                }

                // Walks the cursor one tile per frame to the unit, x first; on it, button 0 picks
                // the unit up and slg_main computes its reach before stage 1 starts.
                if(Aho.unit[pl][uno].x < x){
                    com_key.x=-1;
                }
                else if(Aho.unit[pl][uno].x > x){
                    com_key.x=1;
                }
                else if(Aho.unit[pl][uno].y < y){
                    com_key.y=-1;
                }
                else if(Aho.unit[pl][uno].y >y){
                    com_key.y=1;
                }
                else{
                    com_key.button[0]=true;cont_task=1;cont_task_init=true;
                }

            }
            else if(cont_task==1){//移動先を決める

                // First frame of stage 1: choose a goal, build best_way and clear the visited
                // marks.
                if(cont_task_init){
                    cont_task_init=false;
                    computer_thinking(pl,uno);

                    for(int sy=0;sy<map_size_y;sy++){
                        for(int sx=0;sx<map_size_x;sx++){
                            moved_map[sy][sx] = false;
                        }
                    }

                }
                moved_map[y][x]=true;

                // Of the four neighbours, checked up, down, left, right, the last one on best_way
                // and not yet visited wins.
                for(int l=0;l<4;l++){
                    int tmp_x=x,tmp_y=y;
                    if(l==0){
                        tmp_y--;
                    }
                    else if(l==1){
                        tmp_y++;
                    }
                    else if(l==2){
                        tmp_x--;
                    }
                    else if(l==3){
                        tmp_x++;
                    }
                    if(check_in_map(tmp_x,tmp_y) && best_way[tmp_y][tmp_x] && ! moved_map[tmp_y][tmp_x]) {
                        com_key.x=tmp_x-x;
                        com_key.y=tmp_y-y;
                        test_x=tmp_x;
                        test_y=tmp_y;
                    }
                }
                if(com_key.x==0 && com_key.y==0){
                    cont_task=2;cont_task_init=true;
                }
                // The step is still sent this frame and slg_main undoes it, since can_move is
                // negative there.
                if(can_move[y+com_key.y][x+com_key.x] < 0){
                    cont_task=2;cont_task_init=true;
                }
            }
            else if(cont_task==2){//攻撃の有無を決める

                // If the goal at aim_x2/aim_y2 is an enemy unit next to the cursor, a step onto it
                // is sent, which slg_main turns into start_battle.
                if(cont_task_init){
                    cont_task_init=false;
                    int tmp_x = aim_x2, tmp_y = aim_y2 ;
                    com_key.x=0;com_key.y=0;

                    if(Math.abs(tmp_x - x)+Math.abs(tmp_y - y) <= 1){
                        if(check_unit(tmp_x, tmp_y)){
                            int tmp_pl = check_unit_side(tmp_x, tmp_y);
                            if(tmp_pl != pl){
                                com_key.x=aim_x2-x;com_key.y=aim_y2 - y;
                            }
                        }
                    }
                    cont_task = 3;
                    cont_task_init = true;
                }
            }
            else if(cont_task==3){//ユニットを休む（待機にする）

                // Button 0 drops the unit where it stands, then stage 0 moves on to the next unit.
                if(cont_task_init){
                    cont_task_init=false;
                    com_key.button[0]=true;
                    cont_task=0;cont_task_init=true;


                }

            }

        }catch(Exception e){
            // Any exception is logged and the frame's key stays as set so far.
            Tools.trace("Exception in computer_stick()");
        }
    }
    /**
     * True when the tile lies in 0..map_size-1 on both axes.
     */
    private static boolean check_in_map(int x,int y){
        if(x<0 || x>=map_size_x) return false;
        if(y<0 || y>=map_size_y) return false;
        return true;
    }
    /**
     * Chooses where unit uno should go. It searches the unit's reach, then scores tiles next to
     * qualifying enemies and, for non-air units, cities not owned by this side, keeping the one
     * with the highest can_move, i.e. the most movement left on arrival. aim_x2/aim_y2 keep the
     * enemy's or city's position for stage 2, and search_best_way marks the path to the goal.
     */
    private static void computer_thinking(int pl,int uno){
        boolean aim_f = false;
        int tmp_aim_x=0,tmp_aim_y=0;
        int tmp_meca= Aho.unit[pl][uno].no;
        int from_x = Aho.unit[pl][uno].x;
        int from_y = Aho.unit[pl][uno].y;
        search_move_place(Aho.unit[pl][uno].x, Aho.unit[pl][uno].y, Aho.meca[tmp_meca].sp, Aho.meca[tmp_meca].tp);
        int my_type = Aho.meca[tmp_meca].tp;
        // Type 2 counts as ground when judging enemies.
        if(my_type==2) my_type=0;

        int most_near=-9999;

        for(int l=0;l<Aho.UNIT_MAX;l++){
            if(Aho.unit[1-pl][l].f== true){
                boolean is_enemy_target = false;
                float f_tmp;
                //対地有効か？
                int ap0 = Aho.meca[Aho.unit[1-pl][l].no].ap[0];
                int ap1 = Aho.meca[Aho.unit[1-pl][l].no].ap[1];
                // An enemy qualifies if either ratio test passes: the first compares the enemy's
                // two attack values by this unit's type, the second compares this unit's attack
                // values by the enemy's type. The division is float, so a zero divisor gives
                // infinity or NaN instead of throwing, and NaN fails both tests.
                if(my_type == 0){
                    f_tmp = (float) ap0 / ap1;
                }
                else{
                    f_tmp = (float) ap1 / ap0;
                }
                if(f_tmp <= 0.0f) is_enemy_target=true;


                //自分が対空に有効か？
                ap0 = Aho.meca[tmp_meca].ap[0];
                ap1 = Aho.meca[tmp_meca].ap[1];
                if(Aho.meca[Aho.unit[1-pl][l].no].tp == 1){
                    f_tmp = (float) ap0 / ap1;
                }
                else{
                    f_tmp = (float) ap1 / ap0;
                }
                if(f_tmp >= 0.0f) is_enemy_target=true;

                if(is_enemy_target==true){

                    for(int j=0;j<4;j++) {
                        int tmp_x=Aho.unit[1-pl][l].x,tmp_y=Aho.unit[1-pl][l].y;
                        if(j==0){tmp_y--;}
                        else if(j==1){tmp_y++;}
                        else if(j==2){tmp_x--;}
                        else if(j==3){tmp_x++;}
                        // Only neighbours with x and y above 0 and inside the map are scored.
                        if(tmp_x>0 && tmp_x<map_size_x && tmp_y>0 && tmp_y<map_size_y){
                            // Strictly greater, so the first tile found keeps a tie.
                            if(can_move[tmp_y][tmp_x]>most_near){
                                most_near=can_move[tmp_y][tmp_x];
                                tmp_aim_x=tmp_x;tmp_aim_y=tmp_y;
                                aim_f=true;
                                aim_x2 = Aho.unit[1-pl][l].x;
                                aim_y2 = Aho.unit[1-pl][l].y;
                            }
                        }
                    }
                }
            }
        }
        // Side 0 targets codes 8 and 10, side 1 codes 8 and 9: neutral cities and the opponent's;
        // they compete with enemy tiles on the same most_near score.
        for(int l=0;l<map_size_y;l++) {
            for (int j = 0; j < map_size_x; j++) {
                int tmp = check_land_form(j, l);
                int tmp2 = 0;
                if(Aho.meca[tmp_meca].tp != 1) {
                    if (pl == 0) {
                        if (tmp == 8 || tmp == 10) tmp2 = 1;
                    } else {
                        if (tmp == 8 || tmp == 9) tmp2 = 1;
                    }
                }
                if (tmp2 == 1){
                    int tmp_x = j,tmp_y=l;

                    if(can_move[tmp_y][tmp_x]>most_near){
                        most_near=can_move[tmp_y][tmp_x];
                        tmp_aim_x=tmp_x;tmp_aim_y=tmp_y;
                        aim_x2 = tmp_aim_x;aim_y2=tmp_aim_y;
                        aim_f=true;
                    }
                }
            }
        }

        if(aim_f==false) {
            tmp_aim_x = from_x;
            tmp_aim_y = from_y;
        }


        if(aim_f){
            search_best_way(from_x,from_y,tmp_aim_x,tmp_aim_y);
        }

    }
    /**
     * Marks a path in best_way by starting at the goal and repeatedly stepping to the neighbour
     * with the highest can_move, which leads back toward the unit's start where movement left is
     * greatest. A coin flip chooses whether horizontal or vertical neighbours are checked first,
     * which settles ties. When goal and start are the same tile only that tile is marked.
     */
    private static void search_best_way(int from_x,int from_y,int aim_x,int aim_y ){
        int max_sp=-9999;
        int next_x=0,next_y=0;
        boolean side=false;

        if(map_move[8] > 100){
            Tools.trace("error");
        }
        for(int sy=0;sy< map_size_y;sy++){
            for(int sx=0;sx<map_size_x;sx++){
                best_way[sy][sx] = false;
            }
        }
        // Counts steps; after 1000 the walk stops even if it never reaches the start.
        int c = 0;
        int now_x = aim_x, now_y=aim_y;
        best_way[now_y][now_x] = true;

        if(from_x != aim_x || from_y != aim_y){

            if(map_move[8] > 100){
                Tools.trace("error");
            }
            Tools.trace("now_x="+now_x+ " now_y=" + now_y);
            if(Tools.rand(2)==1) side=true;

            while(true){
                max_sp=-9999;
                if(map_move[8] > 100){
                    Tools.trace("error");
                }
                for(int l=0;l<4;l++) {
                    int tmp_x=now_x,tmp_y=now_y;
                    if(side==true){
                        if(l==0){
                            tmp_x--;
                        }
                        else if(l==1){
                            tmp_x++;
                        }
                        else if(l==2){
                            tmp_y--;
                        }
                        else if(l==3){
                            tmp_y++;
                            if(map_move[8] > 100){
                                Tools.trace("error");
                            }
                        }
                    }
                    else{
                        if(map_move[8] > 100){
                            Tools.trace("error");
                        }
                        if(l==0){
                            tmp_y--;
                        }
                        else if(l==1){
                            tmp_y++;
                        }
                        else if(l==2){
                            tmp_x--;
                        }
                        else if(l==3){
                            tmp_x++;
                        }
                    }
                    if(map_move[8] > 100){
                        Tools.trace("error");
                    }
                    if(tmp_x < 0 || tmp_y < 0 || tmp_x >= map_size_x || tmp_y >= map_size_y){

                    }
                    else{
                        // Example: at a tile whose neighbours hold 1, 2 and -999, the walk moves
                        // to the 2.
                        if(can_move[tmp_y][tmp_x] > max_sp){
                            max_sp = can_move[tmp_y][tmp_x];
                            next_x=tmp_x;
                            next_y=tmp_y;
                        }
                    }
                    if(map_move[8] > 100){
                        Tools.trace("error");
                    }
                }
                now_x=next_x;
                now_y=next_y;
                if(map_move[8] > 100){
                    Tools.trace("error");
                }
                Tools.trace("now_x="+now_x+ " now_y=" + now_y);
                best_way[now_y][now_x] = true;
                if(now_x==from_x && now_y==from_y) break;
                c++;
                if(c > 1000) break;
            }
        }


    }
    /**
     * Builds a new battle: resets turn and stage, loads images and the explosion sound, empties
     * all unit slots, reads the map and its units, centres view and cursor, zeroes money, starts
     * side 0's phase and creates the buttons.
     */
    private static void slg_init(){
        stage = 0;
        turn=0;

        Tools.trace("before read mapchip");
        Aho.image[Aho.IMAGE_MAPCHIP] = Tools.read_image(null,"mapchip");
        Aho.image[Aho.IMAGE_EXPLOSION_ON_FIELD] = Tools.read_image(null, "explosion");
        Tools.trace("after read mapchip");
        bombImageObj = null;
        Tools.read_sound(SE_EXPLOSION,R.raw.explosion);

        // New UNIT objects so nothing carries over from an earlier battle.
        for(int l=0; l<2;l++){
            for(int j=0;j<Aho.UNIT_MAX;j++){
                Aho.unit[l][j] = new UNIT();
                Aho.unit[l][j].f = false;
            }
        }


        no_save_f = false;
        Ahoutil.set_message("");

        PL.last_map_name = new String(map_name);
        Tools.trace("before read_map()");
        read_map(map_name);
        Tools.trace("after read_map()");

        // Centres the map on MAP_CENTER: a map 960 px wide gets x offset 240 - 480 = -240.
        map_offset_x = -(map_size_x * Aho.MAP_CHIP_SIZE/2) + MAP_CENTER_X;
        map_offset_y = -(map_size_y * Aho.MAP_CHIP_SIZE/2) + MAP_CENTER_Y;

        x = map_size_x/2; y = map_size_y/2;
        have_unit_f=false;
        selecting_enemy_f = false;

        phase = 0;
        for(int l=0;l<2;l++){
            money[l] = 0;
        }

        // phase_start pays side 0 its city income at once; side 1 is first paid when its own phase
        // starts.
        phase_start(phase);

        Tools.trace("slg_init() end");
        set_softkeys();
    }
    /**
     * Parses the map text: a "width,height" line, then height rows of terrain characters mapped
     * through map_conv, then "unit0" and "unit1" sections of "pilot,x,y[,meca]" lines each closed
     * by "end", then option lines (limit_turn,n / no_save / stage,n) up to a final "end". Any
     * exception is logged and whatever was read before it stays in place.
     */
    private static void read_map(String map_name){
        String tmp_str = new String(),tmp_str2=new String();
        char [] map_conv = new char[20];
        int [] part_int = new int[PART_MAX];
        // Table per terrain code: file character, ground movement cost and display name.
        map_conv[0]='.'; map_move[0]=1; map_chip_name[0] = "平地";
        map_conv[1]='w'; map_move[1]=2; map_chip_name[1] = "森";
        map_conv[2]='d'; map_move[2]=2; map_chip_name[2] = "砂地";
        map_conv[3]='m'; map_move[3]=2; map_chip_name[3] = "山";
        map_conv[4]='r'; map_move[4]=2; map_chip_name[4] = "浅瀬";
        map_conv[5]='s'; map_move[5]=9999; map_chip_name[5] = "海";
        map_conv[6]=' ';map_conv[7]=' ';
        map_conv[8]='c'; map_move[8]=1; map_chip_name[8] = "都市";
        map_conv[9]='a'; map_move[9]=1; map_chip_name[9] = "都市";
        map_conv[10]='b'; map_move[10]=1; map_chip_name[10] = "都市";
        map_conv[11]='1'; map_move[11]=1; map_chip_name[11] = "増援地点";
        map_conv[12]='2'; map_move[12]=1; map_chip_name[12] = "増援地点";
        map_conv[13]=' ';map_conv[14]=' ';map_conv[15]=' ';map_conv[16]=' ';map_conv[17]=' ';map_conv[18]=' ';map_conv[19]=' ';
        try {
            String[] map_data = Tools.read_text(map_name);
            String[] divided_line = map_data[0].split(",");
            map_size_x = Tools.atoi(divided_line[0]);
            map_size_y = Tools.atoi(divided_line[1]);

            Tools.trace("read landscape data");
            for (int l = 0; l < map_size_y; l++) {
                tmp_str = map_data[l+1];
                for (int j = 0; j < map_size_x; j++) {
                    int tmp = 0;
                    char tmp_char = tmp_str.charAt(j);
                    // The first matching character wins; a character with no match becomes code 0.
                    for (int k = 0; k < 20; k++) {
                        if (tmp_char == map_conv[k]) {
                            tmp = k;
                            break;
                        }
                    }
                    map[l][j] = tmp;
                }
            }
            Tools.trace("read unit deploy data");
            int reading_line = 0;
            // Each header is searched from where the previous section ended, so unit0 must come
            // before unit1.
            for (int l = 0; l < 2; l++) {
                while(true){
                    if (l == 0) tmp_str2 = "unit0";
                    if (l == 1) tmp_str2 = "unit1";
                    if(map_data[reading_line].equals(tmp_str2)) break;
                    reading_line++;
                }
                reading_line++;
                int j=0;

                while(true) {

                    // Spaces are removed before splitting, so "1, 3, 4" reads the same as "1,3,4".
                    tmp_str = map_data[reading_line].replace(" ","");
                    Tools.trace("tmp_str="+tmp_str);
                    divided_line = tmp_str.split(",");
                    reading_line++;
                    if(tmp_str.equals("end")) break;

                    int tmp_pilot = Tools.atoi(divided_line[0]);

                    Aho.unit[l][j].f = true;
                    Aho.unit[l][j].pilot = tmp_pilot;
                    Aho.unit[l][j].x = Tools.atoi(divided_line[1]);
                    Aho.unit[l][j].y = Tools.atoi(divided_line[2]);
                    String meca_fname = "";

                    Tools.trace("divided_line.length="+divided_line.length);
                    if (divided_line.length >= 4) {
                        meca_fname = divided_line[3];
                    }
                    // Pilot 0 takes its meca from the fourth field; a named pilot uses the fourth
                    // field or else its own meca, and its level from PL.lv.
                    if (tmp_pilot == 0) {
                        Aho.unit[l][j].no = Ahoutil.search_meca(meca_fname);
                    } else {
                        Aho.unit[l][j].no = Ahoutil.search_meca(meca_fname);
                        if (Aho.unit[l][j].no == -1) {
                            Aho.unit[l][j].no = Ahoutil.search_meca(Aho.pilot[tmp_pilot].meca);
                        }
                        Aho.unit[l][j].lv = PL.lv[tmp_pilot];
                    }
                    Tools.trace("show details");



                    Tools.trace("meca_type==" + Aho.unit[l][j].no);
                    Tools.trace("hp=" + Aho.unit[l][j].hp);
                    // hp is set only once the meca index is known, giving full health.
                    Aho.unit[l][j].hp = Aho.meca[Aho.unit[l][j].no].hp;
                    j++;
                }
            }
            limit_turn_f = false;
            Tools.trace("read other data");
            while(true){
                String reading_data = map_data[reading_line];
                reading_line++;
                if(reading_data.equals("end")) {
                    Tools.trace("read_map_end successfully");
                    break;
                }
                String[] divided_line1 = reading_data.split(",");
                for(int l=0;l<divided_line1.length;l++){
                    // part_int has PART_MAX entries, so an option line may hold at most 30 fields.
                    part_int[l] = Tools.atoi(divided_line1[l]);
                }
                String s = new String(divided_line1[0]);
                if(s.equals("limit_turn")){
                    limit_turn_f=true;
                    limit_turn = part_int[1];
                }
                else if(s.equals("no_save")){
                    no_save_f = true;
                }
                else if(s.equals("stage")){
                    stage = part_int[1];
                }
            }

        } catch (Exception e) {
            Tools.trace("exception in reading mapdata");
        }
        // Levels for units with pilot 0 are set only after parsing, because stage is read from the
        // options section at the end of the file.
        for(int l=0;l<2;l++){
            for(int j=0;j<Aho.UNIT_MAX;j++){
                if(Aho.unit[l][j].f== true && Aho.unit[l][j].pilot==0){
                    Aho.unit[l][j].lv = unit_lv();
                 }
            }
        }
    }

    /**
     * Two rand(5) rolls plus 1 plus stage*1.5, truncated: rolls 2 and 3 at stage 3 give
     * (int)(2+3+1+4.5) = 10.
     */
    private static int unit_lv(){
        return (int) (Tools.rand(5) + Tools.rand(5) + 1 + stage * 1.5);
    }

}
