/*
 * Holds one pilot's level, name, meca and fname strings.
 */
package net.evsavio.aho2329;

//パイロット情報を管理
class PILOT
{
	int lv;
	String name;	//名前
	String meca;
	String fname;
}
