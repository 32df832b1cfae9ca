/*
 * Holds a position and two button states; it has no behaviour.
 */
package net.evsavio.aho2329;

class KEY {
	int x,y;
	boolean[] button=new boolean[2];
}
