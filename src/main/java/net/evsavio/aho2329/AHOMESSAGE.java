/*
 * Static message text slots and two flags, shared across the game without instances.
 */
package net.evsavio.aho2329;

class AHOMESSAGE{
	
	static String[] str = new String[4];
	
	static boolean f;
	
	static boolean auto_return;

}
