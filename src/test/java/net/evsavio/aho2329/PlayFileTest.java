/*
 * Saves play files through Ahoutil, overwrites the live statics, then loads the files back to see
 * what each one restores. Slot 100 is the suspend file: only it brings back the turn, money, units
 * and map, while a numbered slot keeps the scenario line, flags, music, background and meca
 * changes. Each test starts on map0_0.
 */
package net.evsavio.aho2329;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Play files (Ahoutil): what they keep, the suspend file, deleting, meca changes. */
@RunWith(RobolectricTestRunner.class)
public class PlayFileTest {
	@Before
	public void start() {
		new Device().start().slg("map0_0");
		// change_meca_pilot is static, so a meca change another test left would otherwise be saved
		// too.
		Arrays.fill(PL.change_meca_pilot, 0);
	}

	@Test
	public void playFilesKeepTheScenarioAndOnly100KeepsTheMap() {
		PL.scen_file = "scen0";
		PL.reading_line = 12;
		PL.flag[7] = 3;
		PL.now_music = "music2";
		AVG.cg_file_name = "umi";
		Slg.turn = 4;
		Slg.money[1] = 77;
		Aho.unit[0][0].x = 5;
		Ahoutil.save_play_file(2);
		Ahoutil.save_play_file(100);
		// Every saved value is overwritten with another, so a load that restores nothing fails the
		// checks.
		PL.reading_line = 0;
		PL.flag[7] = 0;
		PL.now_music = "";
		AVG.cg_file_name = "";
		Slg.turn = 0;
		Slg.money[1] = 0;
		Aho.unit[0][0].x = 1;

		assertTrue(Ahoutil.load_play_file(2));
		assertEquals(12, PL.reading_line);
		assertEquals(3, PL.flag[7]);
		assertEquals("music2", PL.now_music);
		assertEquals("umi", AVG.cg_file_name);
		// Slot 2 leaves turn 0 and x 1 as overwritten: a numbered file carries no map state.
		assertEquals(0, Slg.turn);
		assertEquals(1, Aho.unit[0][0].x);

		assertTrue(Ahoutil.load_play_file(100));
		assertEquals(4, Slg.turn);
		assertEquals(77, Slg.money[1]);
		assertEquals(5, Aho.unit[0][0].x);
		assertTrue(Aho.unit[1][0].f);
		assertEquals(7, Slg.map_size_x);
		assertEquals(11, Slg.map[0][0]);

		Ahoutil.delete_play_file(2);
		assertFalse(Ahoutil.load_play_file(2));
		// A slot that was never saved loads as false, like a deleted one.
		assertFalse("never saved", Ahoutil.load_play_file(6));
	}

	@Test
	public void aMecaChangeStaysThroughAFileAndGoesWithIt() {
		PL.change_meca_pilot[0] = 2;
		PL.change_meca_name[0] = "gullgart";
		Ahoutil.save_play_file(1);
		// Clearing the changes and calling set_pilot_meca puts pilot 2 back in the garzer; loading
		// slot 1 applies the gullgart again and leaves pilot 1 in the galz.
		Arrays.fill(PL.change_meca_pilot, 0);
		Ahoutil.set_pilot_meca();
		assertEquals("garzer", Aho.pilot[2].meca);
		assertTrue(Ahoutil.load_play_file(1));
		assertEquals("gullgart", Aho.pilot[2].meca);
		assertEquals("galz", Aho.pilot[1].meca);
	}
}
