/*
 * Static player progress: flag and level arrays sized by Aho constants, the last map, current
 * music and script position, plus parallel arrays of meca-change pilots and names.
 */
package net.evsavio.aho2329;

class PL
{
	static int[] flag = new int[Aho.AVG_FLAG_MAX];
	static int[] lv = new int[Aho.PILOT_MAX];
	static String last_map_name;
	static String now_music;
	static int scenario;
	// スクリプト関連
	static String scen_file;
	static int file = 0;
	static int reading_line;
	static int dummy0, dummy1, dummy2, dummy3, dummy4, dummy5, dummy6, dummy7,
			dummy8, dummy9;
	static int[] change_meca_pilot = new int[Aho.CHANGE_MECA_MAX];
	static String[] change_meca_name = new String[Aho.CHANGE_MECA_MAX];

}
