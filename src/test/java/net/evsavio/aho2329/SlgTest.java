/*
 * Runs map battles started by device.slg with taps on map cells, or calls Slg's private methods by
 * reflection, then checks the statics Slg leaves: unit positions and flags, task and task2, money,
 * map cells, the move table, hp and saved files. Map arrays are indexed [y][x] while method
 * arguments and tapCell take x first, so map[0][5] is the cell that check_capture's 5,0 names.
 */
package net.evsavio.aho2329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import net.evsavio.Tools.Tools;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Map battles (Slg): moves, attacks, details, reinforcements, turns, and the map rules. */
@RunWith(RobolectricTestRunner.class)
public class SlgTest {
	private Device device;

	@Before
	public void start() {
		device = new Device().start();
	}

	/** モヒレッド in the gullgart, as scen0 changes his meca before map0_0. */
	private void gullgart() {
		// Only slot 0 is set, so no change another test left is applied with it.
		Arrays.fill(PL.change_meca_pilot, 0);
		PL.change_meca_pilot[0] = 1;
		PL.change_meca_name[0] = "gullgart";
		Ahoutil.set_pilot_meca();
	}

	@Test
	public void tapsSelectMoveAndAttackAndWinningSavesAndGoesBackToTheScenario() {
		gullgart();
		// Winning saves to PL.file, so slot 5 is checked after the battle.
		PL.file = 5;
		device.slg("map0_0");
		// Tapping an own unit shows its level and pilot and selects it; the win later raises the
		// level from 10 to 11.
		device.tapCell(1, 1);
		assertEquals("ＬＶ10 モヒレッド", AHOMESSAGE.str[0]);
		assertEquals(true, Device.get(Slg.class, "have_unit_f"));
		// After the move the unit must choose a target, and the tap on (4,3) next to it starts the
		// battle.
		device.tapCell(3, 3);
		assertEquals(3, Aho.unit[0][0].x);
		assertTrue(Aho.unit[0][0].moved);
		assertEquals(true, Device.get(Slg.class, "selecting_enemy_f"));
		device.tapCell(4, 3);
		assertEquals(Aho.TASK_BATTLE, Aho.task);
		// The battle and the scenario hand-over get at most 1000 frames.
		device.until(Aho.TASK_AVG, 1000);
		assertEquals(0, Slg.winner);
		assertFalse(Aho.unit[1][0].f);
		assertEquals(11, PL.lv[1]);
		assertTrue(Ahoutil.load_play_file(5));
		// A won map deletes the suspend file while the numbered save stays.
		assertFalse("the suspend file is gone", Ahoutil.load_play_file(100));
	}

	@Test
	public void dragScrollsTheMap() {
		device.slg("map0_0");
		int x = (int) Device.get(Slg.class, "map_offset_x");
		// A 60 pixel drag right moves map_offset_x by 60, within 2 for scaling to the device and
		// back, and opens no unit info.
		device.touch(android.view.MotionEvent.ACTION_DOWN, 200, 200);
		device.frames(1);
		device.touch(android.view.MotionEvent.ACTION_MOVE, 260, 200);
		device.frames(1);
		device.touch(android.view.MotionEvent.ACTION_UP, 260, 200);
		device.frames(1);
		assertEquals(x + 60, (int) Device.get(Slg.class, "map_offset_x"), 2);
		assertFalse("a drag is no tap", (boolean) Device.get(Slg.class, "unit_info_f"));
	}

	@Test
	public void detailsShowTheMecaTextAndItsStarRanks() {
		device.slg("map0_0");
		device.tapCell(4, 3);
		device.tap("兵器詳細");
		assertEquals(5, Aho.task2);
		assertEquals("グイーレ軍の標準的な戦車。安くて扱いやすい。", AHOMESSAGE.str[0]);
		int[] rank = (int[]) Device.get(Slg.class, "unit_detail_param_rank");
		// The hp rank is 1 plus the number of mecas above 60 hp, counted from the loaded data as
		// Slg is expected to.
		int hp_rank = 1;
		for (int i = 0; i < Aho.meca_max; i++) if (Aho.meca[i].hp > 60) hp_rank++;
		assertEquals(hp_rank, rank[0]);
		device.tap("戻る");
		assertEquals(0, Aho.task2);
	}

	@Test
	public void reinforcementPointListsTheMecasOnSaleAndBuyingPlacesOne() {
		device.slg("map0_0");
		// Buying meca 0 costs 15 here: money goes from 100 to 85.
		Slg.money[0] = 100;
		device.tapCell(0, 0);
		assertEquals(2, Aho.task2);
		int items = 0;
		// items advances only when a label matches the next meca, so the sale buttons must appear
		// in meca order, and the count must reach selling_meca_max.
		for (int i = 0; i < Tools.BUTTON_MAX; i++) {
			if (Tools.m_button[i] != null && Tools.m_button[i].m_label_str.startsWith(Aho.meca[items].kind_name + " " + Aho.meca[items].name)) items++;
		}
		assertEquals(Aho.selling_meca_max, items);
		// The tap at (240,32) picks the first item before the request button.
		device.tap(240, 32);
		device.tap("増援を要請する");
		assertEquals(0, Aho.task2);
		assertEquals(85, Slg.money[0]);
		// The new unit appears on the point, in slot 1, already marked moved, so it can't act this
		// turn.
		assertTrue(Aho.unit[0][1].f);
		assertEquals(0, Aho.unit[0][1].no);
		assertEquals(0, Aho.unit[0][1].x);
		assertTrue(Aho.unit[0][1].moved);

		// With a unit standing on the point, tapping it opens no sale menu even before money
		// matters.
		Slg.money[0] = 0;
		device.tapCell(0, 0);
		assertEquals("another unit stands there", 0, Aho.task2);
	}

	@Test
	public void turnEndShowsAdviceAndTheComputerPlaysAndEndsItsPhase() {
		device.slg("map0_0");
		device.tapCell(1, 1);
		device.tapCell(0, 1);
		// The first turn end only shows one line of advice_str; the second ends the phase.
		device.tap("ターン終了");
		assertTrue(Arrays.asList((String[]) Device.get(Slg.class, "advice_str")).contains(AHOMESSAGE.str[0]));
		device.tap("ターン終了");
		assertEquals(1, Slg.phase);
		assertEquals("income of its city", 50, Slg.money[1]);
		int x = Aho.unit[1][0].x, y = Aho.unit[1][0].y;
		// The computer gets at most 3000 frames to move, buy and end its phase.
		for (int i = 0; i < 3000 && Slg.phase == 1; i++) device.frames(1);
		assertEquals(0, Slg.phase);
		assertEquals(1, Slg.turn);
		assertTrue("moved", x != Aho.unit[1][0].x || y != Aho.unit[1][0].y);
		assertTrue("bought", Aho.unit[1][1].f);
		// The new phase's start saves the suspend file.
		assertTrue("saved", Ahoutil.load_play_file(100));
	}

	@Test
	public void turnLimitLosesAndTheScenarioShowsGameOver() {
		device.slg("map0_1");
		// map0_1's limit is 5 turns (read below), so turn 5 loses within two frames.
		Slg.turn = 5;
		device.frames(2);
		assertEquals(Aho.TASK_AVG, Aho.task);
		assertTrue(AVG.game_over_f);
	}

	@Test
	public void readMapReadsTerrainUnitsAndOptions() {
		device.slg("map0_1");
		assertEquals(6, Slg.map_size_x);
		assertEquals(5, Slg.map_size_y);
		// The expected rows are map0_1's terrain codes in [y][x] order; only the first six cells
		// of each row are compared.
		int[][] expected = { { 11, 0, 0, 1, 0, 8 }, { 0, 2, 0, 0, 3, 0 }, { 0, 0, 9, 0, 0, 0 }, { 0, 4, 0, 10, 0, 0 }, { 5, 0, 0, 0, 0, 12 } };
		for (int y = 0; y < 5; y++) assertArrayEqualsRow(expected[y], Slg.map[y]);
		assertEquals(1, Aho.unit[0][0].pilot);
		// A unit's level comes from its pilot's PL.lv.
		assertEquals(PL.lv[1], Aho.unit[0][0].lv);
		assertEquals("galz", Aho.meca[Aho.unit[0][0].no].fname);
		assertEquals("rv105", Aho.meca[Aho.unit[0][1].no].fname);
		assertEquals(2, Aho.unit[0][1].y);
		assertEquals("r800", Aho.meca[Aho.unit[1][0].no].fname);
		assertEquals(100, Aho.unit[0][0].hp);
		assertFalse(Aho.unit[0][2].f);
		assertEquals(true, Device.get(Slg.class, "limit_turn_f"));
		assertEquals(5, Device.get(Slg.class, "limit_turn"));
		device.slg("map0_0");
		assertEquals(1, Device.get(Slg.class, "stage"));
		assertEquals(false, Device.get(Slg.class, "limit_turn_f"));
		assertEquals(false, Device.get(Slg.class, "no_save_f"));
		device.slg("map0_2");
		assertEquals(true, Device.get(Slg.class, "no_save_f"));
	}

	private static void assertArrayEqualsRow(int[] expected, int[] row) {
		assertEquals(Arrays.toString(expected), Arrays.toString(Arrays.copyOf(row, expected.length)));
	}

	@Test
	public void moveRangePaysTerrainForGroundOnlyAndStopsAtUnits() {
		device.slg("map0_0");
		int[][] can_move = (int[][]) Device.get(Slg.class, "can_move");
		// Arguments are x, y, moves and the move type (0 ground, 1 air); can_move keeps the moves
		// left per cell, so entering the mountain from 4 leaves 2, costing 2.
		Device.call(Slg.class, "search_move_place", 1, 1, 4, 0);
		assertEquals(4, can_move[1][1]);
		assertEquals("mountain", 2, can_move[1][2]);
		assertEquals("shallows", 2, can_move[2][1]);
		assertEquals("forest after plain", 1, can_move[0][2]);
		Device.call(Slg.class, "search_move_place", 5, 2, 4, 0);
		// Air units pay 1 onto the sea: 4 becomes 3.
		assertTrue("sea stops ground units", can_move[2][6] < 0);
		Device.call(Slg.class, "search_move_place", 5, 2, 4, 1);
		assertEquals(3, can_move[2][6]);
		// A unit at (4,3) blocks, and (4,2) lies within two moves only through it.
		Device.call(Slg.class, "search_move_place", 4, 5, 2, 1);
		assertTrue("a unit blocks", can_move[3][4] < 0);
		assertTrue("and what lies behind it", can_move[2][4] < 0);
	}

	@Test
	public void groundUnitsCaptureCitiesAndPointsAndCitiesPayIncome() {
		device.slg("map0_1");
		// The aircraft leaves cell 8 unchanged; galz turns it to 9, and further captures change 10
		// to 9 and 12 to 11.
		Aho.unit[0][0].no = 4; // yt27, an aircraft
		Device.call(Slg.class, "check_capture", 0, 0, 5, 0);
		assertEquals(8, Slg.map[0][5]);
		Aho.unit[0][0].no = 8; // galz
		Device.call(Slg.class, "check_capture", 0, 0, 5, 0);
		assertEquals(9, Slg.map[0][5]);
		Device.call(Slg.class, "check_capture", 0, 0, 3, 3);
		assertEquals(9, Slg.map[3][3]);
		Device.call(Slg.class, "check_capture", 0, 0, 5, 4);
		assertEquals(11, Slg.map[4][5]);
		// phase_start then adds cap[0] to money, 150 here.
		assertEquals(150, Slg.cap[0]);
		assertEquals(0, Slg.cap[1]);
		int money = Slg.money[0];
		Device.call(Slg.class, "phase_start", 0);
		assertEquals(money + 150, Slg.money[0]);
	}

	@Test
	public void phaseStartHealsOnOwnCitiesAndBesideRepairUnitsWithoutStacking() {
		device.slg("map0_1");
		UNIT hero = Aho.unit[0][0], repair = Aho.unit[0][1];
		hero.x = 2; hero.y = 2; hero.hp = 50; // own city
		repair.x = 0; repair.y = 0;
		// On an own city 50 rises to 63, 13 points; beside the repair unit it rises to 60, 10
		// points.
		Device.call(Slg.class, "phase_start", 0);
		assertEquals(63, hero.hp);
		hero.x = 0; hero.y = 1; hero.hp = 50; // beside the repair unit
		Device.call(Slg.class, "phase_start", 0);
		assertEquals(60, hero.hp);
		repair.x = 2; repair.y = 1;
		hero.x = 2; hero.y = 2; hero.hp = 50; // both: only the larger
		Device.call(Slg.class, "phase_start", 0);
		assertEquals(63, hero.hp);
		// Healing stops at the meca's 100 hp, and phase_start also clears moved.
		hero.hp = 95; // up to the meca's hp
		Device.call(Slg.class, "phase_start", 0);
		assertEquals(100, hero.hp);
		assertFalse(hero.moved);
		assertNotNull(Aho.unit[1][0]);
	}
}
