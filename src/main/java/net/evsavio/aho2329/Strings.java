/*
 * Loads strings.dat into a two-row table keyed by the number that starts each line; get returns
 * the second text field for that number.
 */
package net.evsavio.aho2329;

import java.lang.reflect.Array;

import net.evsavio.Tools.Tools;

//文字列データを保管するクラス
class Strings
{
	static String[][] data;

	public static void init()
	{
		String[] tmp_data = Tools.read_text("strings.dat");
		int count = 0;
		for (int i = 0; i < tmp_data.length; i++)
		{
			Tools.trace(i + ":" + tmp_data[i]);
			if (tmp_data[i].length() >= 1)
			{
				count++;
			}
		}
		// There is one column per non-empty line, so each line's leading number must be below that
		// count, and each line can fill at most two fields.
		int[] dimensions = { 2, count };
		data = (String[][]) Array.newInstance(String.class, dimensions);
		for (int i = 0; i < tmp_data.length; i++)
		{
			tmp_data[i] = tmp_data[i].replace("\t", "");
			String[] divided_line = tmp_data[i].split(";");
			if (divided_line != null && divided_line.length >= 2)
			{
				// For "3;a;b", once tabs are removed, data[0][3] becomes "a" and data[1][3]
				// becomes "b", so get(3) returns "b". Lines with no ';' are skipped.
				int num = Integer.parseInt(divided_line[0]);
				for (int l = 1; l < divided_line.length; l++)
				{
					data[l - 1][num] = divided_line[l];
				}
			}
		}
		System.gc();

	}

	public static String get(int num)
	{
		return data[1][num];
	}
}
