/*
 * Field-only record; other code fills and reads these values.
 */
package net.evsavio.aho2329;

class EFFECT {
	int direction;
	int type;
	int size_x;
	int size_y;
	int get_x;
	int get_y;
	boolean upper;
	boolean f;
	int x;
	int y;
	int count;
	int py,px;
}
