/*
 * Plays scen0 through AVG by tapping 進む and the choice buttons, checking the scenario statics
 * after each command: music, background, character, flags, messages, the map view and the task it
 * hands over to. Tests start either with a new game or on the line after a given scenario line
 * through Device.scenarioAfter. Native graphics let one pixel of the drawn map be read.
 */
package net.evsavio.aho2329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The scenario player (AVG) on scen0. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScenarioTest {
	private Device device;

	@Before
	public void start() {
		device = new Device().start();
	}

	@Test
	public void scenarioRunsItsCommandsUpToTheBattle() {
		// Flags are static and the choice below sets flag 2, so it is cleared first for the checks
		// on it.
		PL.flag[2] = 0;
		device.newGame();
		assertEquals("music0", PL.now_music);
		assertTrue(AVG.cg_f);
		assertEquals("machi", AVG.cg_file_name);
		device.tap("進む");
		assertTrue(AVG.character_f);
		assertEquals("mohikanda", AVG.character_file_name);
		device.tap("進む");
		assertEquals("the speaker's face", "mohi_red", AVG.character_file_name);
		device.tap("進む");
		// flag[1] is 1 here, before the check_flag that follows.
		assertEquals(1, PL.flag[1]);
		assertEquals("check_flag jumps over game_over", "作戦を選んでください。", AVG.now_message);
		assertFalse(AVG.character_f);
		assertFalse(AVG.cg_f);
		device.tap("進む");
		assertTrue(AVG.select_f);
		device.tap("作戦を聞く");
		// After a choice its buttons are removed, so no other item can be picked.
		assertNull("the choice is gone", Device.button("すぐに出撃する"));
		assertTrue(AVG.cg_f);
		assertEquals("モヒカンダ「敵は町を狙っている。増援地点を押さえろ。」", AVG.now_message);
		device.tap("進む");
		// Hearing the plan sets flag 2 to 1; skipping it leaves 0 in the next test, and the meca
		// change runs either way.
		assertEquals(1, PL.flag[2]);
		assertEquals("gullgart", Aho.pilot[1].meca);
		assertEquals("モヒレッド「新型機ガルガートで出撃だ！」", AVG.now_message);
		device.tap("進む");
		assertTrue(AVG.show_map);
		// The mask drops the low bits an RGB_565 surface loses (5 bits of red, 6 of green, 5 of
		// blue), so the grey of 170 matches after the buffer's rounding.
		assertEquals("map0_0's neutral city", Color.rgb(170, 170, 170) & 0xf8fcf8, device.view.screen_buffer.getPixel(384, 136) & 0xf8fcf8);
		assertEquals("the map keeps the message", "モヒカンダ「これが戦場だ。」", AHOMESSAGE.str[0]);
		assertNotNull("and the button", Device.button("進む"));
		device.tap("進む");
		assertFalse(AVG.show_map);
		assertFalse(AVG.cg_f);
		// Handing over to the battle clears now_music.
		assertEquals("", PL.now_music);
		assertEquals(Aho.TASK_SLG, Aho.task);
		assertEquals("map0_0", Slg.map_name);
	}

	@Test
	public void choiceJumpsToTheLabelOfTheChosenItem() {
		PL.flag[2] = 0;
		device.scenarioAfter("clear_character");
		device.tap("進む");
		device.tap("すぐに出撃する");
		assertEquals("モヒレッド「新型機ガルガートで出撃だ！」", AVG.now_message);
		assertEquals(0, PL.flag[2]);
	}

	@Test
	public void afterTheBattleTheScenarioLoadsAFileAtALabelAndEnds() {
		// Slg.winner is 0 from Device.start, so the scenario takes its won path here; the
		// lost-battle test sets 1.
		device.scenarioAfter("slg,map0_0");
		assertEquals("kouya", AVG.cg_file_name);
		assertEquals("モヒレッド「勝った！」", AVG.now_message);
		device.tap("進む");
		assertEquals("eraisky", AVG.character_file_name);
		assertEquals("エライスキー「ふふふ、次は時間との勝負だ。」", AVG.now_message);
		device.tap("進む");
		assertEquals(Aho.TASK_SLG, Aho.task);
		assertEquals("map0_1", Slg.map_name);
		// The second map's line leads to the ending, with ending_type 0.
		device.scenarioAfter("slg,map0_1");
		device.tap("進む");
		assertEquals(Aho.TASK_ENDING, Aho.task);
		assertEquals(0, Aho.ending_type);
	}

	@Test
	public void lostBattleShowsGameOverAndTheNextTapRestarts() {
		// Winner 1 is the enemy side, so the scenario shows game over instead of its next line.
		Slg.winner = 1;
		device.scenarioAfter("slg,map0_0");
		assertEquals("ＧＡＭＥ　ＯＶＥＲ", Aho.move_mes_str);
		assertTrue(AVG.game_over_f);
		device.tap("進む");
		device.frames(5);
		assertEquals(Aho.TASK_TITLE, Aho.task);
		assertNotNull(Device.button("初めからプレイ"));
	}

	@Test
	public void theGameOverCommandShowsGameOverAndTheNextTapRestarts() {
		// Starting after the check_flag line makes game_over the next command, whatever the flag
		// holds.
		device.scenarioAfter("check_flag,1,=,1,briefing");
		assertTrue(AVG.game_over_f);
		// The message box is emptied, so no line from before stays on the game over screen.
		assertEquals("no stale dialogue", "", AHOMESSAGE.str[0]);
		device.tap("進む");
		device.frames(5);
		assertEquals(Aho.TASK_TITLE, Aho.task);
	}
}
