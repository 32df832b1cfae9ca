package net.evsavio.aho2329;

	/**
	 * Per-unit battle state. pilot indexes the pilot data.
	 */
	class UNIT {
		int hp;
		int x;
		int y;
		int lv;
		boolean f;
		int no;
		boolean moved;
		int pilot; // for get pilots data
	}
