package unnamed;

public final class SymmetricTile {
	private int fallback;
	private int[][] patterns;
	private int[] codes;
	
	private int index;
	public int code;
	
	/**
	 * A fallback-only tile always returns fallback from getValue and ignores setCode.
	 */
	public SymmetricTile(int fallback) {
		this.fallback = fallback;
		this.index = -1;
	}
	public SymmetricTile(int[][] patterns, int[] codes) {
		this.code = patterns[0][0];
		this.index = 0;
		this.patterns = patterns;
		this.codes = codes;
	}
	
	public SymmetricTile copy() {
		// Fallback-only tiles hold no state, so the same instance is shared.
		if (patterns == null) { return this; }
		SymmetricTile tile = new SymmetricTile(fallback);
		tile.patterns = patterns;
		tile.codes = codes;
		tile.code = code;
		tile.index = index;
		return tile;
	}
	
	/**
	 * Picks the pattern that contains the code; each further round
	 * ignores one more of the bits 1, 8 and 2.
	 */
	public void setCode(int code) {
		if (patterns == null) { return; }
		if (code == this.code) { return; }
		if (this.code == code) { return; }
		this.code = code;
		int index = 0;
		boolean found = false;
		int[][] patterns = this.patterns;
		final int l = patterns.length;
		// Round 0 wants an exact match; rounds 1 to 3 drop bit 1, then bit 8, then bit 2 from both
		// codes. The first pattern matching in the earliest round wins.
		for (int round = 0; round < 4; ++round) {
			for (int i = 0; i < l; ++i) {
				int[] pattern = patterns[i];
				for (int j = 0; j < pattern.length; ++j) {
					int testCode = pattern[j];
					int testCode2 = code;
					boolean value = false;
					if (round == 0) {
						value = testCode == code;
					} else {
						if (round > 0) {
							if ((testCode & 1) != 0) {
								testCode ^= 1;
							}
							if ((testCode2 & 1) != 0) {
								testCode2 = code ^ 1;
							}
						}
						if (round >= 2) {
							if ((testCode & 8) != 0) {
								testCode ^= 8;
							}
							if ((testCode2 & 8) != 0) {
								testCode2 ^= 8;
							}
						}
						if (round >= 3) {
							if ((testCode & 2) != 0) {
								testCode ^= 2;
							}
							if ((testCode2 & 2) != 0) {
								testCode2 ^= 2;
							}
						}
						
						value = testCode == testCode2;
					}
					if (value) {
						index = i;
						found = true;
						break;
					}
				}
				if (found) { break; }
			}
			if (found) { break; }
		}
		// With no match in any round index falls back to 0, the first pattern.
		this.index = index;
	}
	public int getValue() {
		if (index == -1) {
			return fallback;
		}
		return codes[index];
	}
}
