/*
 * Field-only record of one meca; search_meca matches on fname.
 */
package net.evsavio.aho2329;

class MECA {
	String fname;
	String name;
	String kind_name;
	int tp,hp,df,sp,av,repair,money,power;
	int[] ap=new int[2];
	int[] anime=new int[2];
}
