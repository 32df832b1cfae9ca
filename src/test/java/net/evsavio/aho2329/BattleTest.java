package net.evsavio.aho2329;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The battle scene and its rules. */
@RunWith(RobolectricTestRunner.class)
public class BattleTest {
	private Device device;

	@Before
	public void start() {
		device = new Device().start();
		device.slg("map0_0");
	}

	@Test
	public void battleShowsBothUnitsHitsAndQuotesAndTheLoserExplodesOnTheMap() {
		// Only the hp of units 0 on both sides is set by this test; the rest of the battle comes
		// from map0_0 as loaded in start().
		Slg.bu[0] = 0;
		Slg.bu[1] = 0;
		Aho.unit[0][0].no = 10; // gullgart, a tp 2 meca that the enemy hits as ground
		Aho.unit[0][0].hp = 110;
		Aho.task = Aho.TASK_BATTLE;
		// task_init makes the next frame run the battle's setup, not carry on the scene before it.
		Aho.task_init = true;
		device.frames(1);
		assertNotNull(Aho.image[3]);
		assertNotNull(Aho.image[4]);
		assertNotNull("the portrait", Aho.image[5]);
		assertTrue(AHOMESSAGE.str[0].startsWith("モヒレッド「"));
		// This is the battle's own array, not a copy, so it changes as frames run.
		int[] hp = (int[]) Device.get(Battle.class, "hp");
		while (hp[1] == 60 && Aho.task == Aho.TASK_BATTLE) device.frames(1);
		assertTrue(hp[1] < 60);
		assertEquals(true, Device.get(Battle.class, "show_damage"));
		device.until(Aho.TASK_SLG, 400);
		assertFalse(Aho.unit[1][0].f);
		assertEquals(11, Aho.unit[0][0].lv);
		assertNotNull("the explosion", Device.get(Slg.class, "bombImageObj"));
	}

	@Test
	public void aPilotWithNoQuotesAttacksInSilence() {
		Slg.bu[0] = 0;
		Slg.bu[1] = 0;
		Aho.unit[1][0].hp = 999; // lives to the third exchange
		Aho.task = Aho.TASK_BATTLE;
		Aho.task_init = true;
		device.frames(1);
		// what a quotes file that starts with an empty line or end gives
		((String[][]) Device.get(Battle.class, "pilot_message"))[0] = new String[0];
		device.until(Aho.TASK_SLG, 400);
	}

	/** Sets up attacker 0 (meca a, level la) against target 1 (meca t, level lt) and resolves one attack. */
	private int[] attack(int a, int la, int t, int lt, int target_hp) {
		Slg.bu[0] = 0;
		Slg.bu[1] = 0;
		Aho.unit[0][0].no = a;
		Aho.unit[0][0].lv = la;
		Aho.unit[1][0].no = t;
		Aho.unit[1][0].lv = lt;
		// The battle's setup frame never runs here, so images 3 and 4 get a loaded bitmap before
		// count_damage is called directly.
		Aho.image[3] = Aho.image[4] = Aho.image[100];
		int[] hp = (int[]) Device.get(Battle.class, "hp");
		hp[1] = target_hp;
		Device.call(Battle.class, "count_damage", 0);
		// Copied, since the next call to attack reuses the same static array.
		return Arrays.copyOf((int[]) Device.get(Battle.class, "damage"), 4);
	}

	@Test
	public void damageComesFromApAgainstTheTargetTypeLevelsAndDefence() {
		// galz ap 50 against ground: 75, +50% for the level gap (clamped), /4 strikes, df 30 leaves 70%
		assertArrayEquals(new int[] { 19, 19, 19, 19 }, attack(8, 99, 0, 1, 100));
		// 100 minus four strikes of 19 leaves 24.
		assertEquals(24, ((int[]) Device.get(Battle.class, "hp"))[1]);
		// against a tp 2 meca (raford, df 30) the ground value
		assertArrayEquals(new int[] { 19, 19, 19, 19 }, attack(8, 99, 6, 1, 100));
		// against an aircraft (b12, df 20) ap 20: 30, +15, /4 = 11, 80% = 8
		assertArrayEquals(new int[] { 8, 8, 8, 8 }, attack(8, 99, 5, 1, 100));
	}

	@Test
	public void strikesBelowTheTargetsAvoidMiss() {
		// shadow_eagle avoids 50, and 75 against a level gap of -50: strikes from base 0, 20 and 40 miss
		((int[]) Device.get(Battle.class, "atk_base"))[0] = 0;
		int[] damage = attack(8, 1, 15, 51, 100);
		assertArrayEquals(new int[] { 0, 0, 0 }, Arrays.copyOf(damage, 3));
		// atk_base rises by 20 a strike, so four strikes from 0 leave it at 80.
		assertEquals(80, ((int[]) Device.get(Battle.class, "atk_base"))[0]);
	}

	@Test
	public void hpStopsAtZero() {
		// Four strikes of 19 (76) are more than the 30 hp left.
		attack(8, 99, 0, 1, 30);
		assertEquals(0, ((int[]) Device.get(Battle.class, "hp"))[1]);
	}

	@Test
	public void aDestroyedPilotLosesTenLevelsAndTheSurvivorGainsOne() {
		Slg.bu[0] = 0;
		Slg.bu[1] = 0;
		Aho.unit[0][0].pilot = 1;
		PL.lv[1] = 5;
		Aho.unit[1][0].lv = 98;
		Slg.turn = 0;
		Device.set(Battle.class, "dead", new boolean[] { true, false });
		Device.call(Battle.class, "end_of_battle");
		assertFalse(Aho.unit[0][0].f);
		// 5 - 10 would be below 1; the level stays at 1.
		assertEquals(1, PL.lv[1]);
		assertEquals(99, Aho.unit[1][0].lv);
		assertEquals(Aho.TASK_SLG, Aho.task);
		assertTrue(Slg.battle_end);

		Aho.unit[1][0].lv = 10;
		// Same end of battle, now at turn 20.
		Slg.turn = 20;
		Device.call(Battle.class, "end_of_battle");
		assertEquals("no level after turn 20", 10, Aho.unit[1][0].lv);
	}
}
