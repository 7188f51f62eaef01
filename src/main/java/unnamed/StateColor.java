package unnamed;

public final class StateColor {
	private int fallback;
	private int[][] patterns;
	private int[] colors;
	
	private int index;
	public int state;
	
	/**
	 * A fallback-only color always returns fallback from getValue and ignores setState.
	 */
	public StateColor(int fallback) {
		this.fallback = fallback;
		// An index of -1 marks a fallback-only color; getValue checks for it before touching
		// colors.
		this.index = -1;
	}
	public StateColor(int[][] patterns, int[] colors) {
		// The start state is the first state of the first pattern, so a first setState with that
		// value returns early and leaves index at 0.
		this.state = patterns[0][0];
		this.index = 0;
		this.patterns = patterns;
		this.colors = colors;
	}
	
	public StateColor copy() {
		// Fallback-only colors hold no state, so the same instance is shared.
		if (patterns == null) { return this; }
		StateColor copy = new StateColor(fallback);
		copy.patterns = patterns;
		copy.colors = colors;
		copy.state = state;
		copy.index = index;
		return copy;
	}
	
	/**
	 * Picks the pattern that contains the state; each further round
	 * ignores one more of the bits 1, 8 and 2.
	 */
	public void setState(int state) {
		if (patterns == null) { return; }
		if (state == this.state) { return; }
		if (this.state == state) { return; }
		// The state is stored before the search, so a repeated call with the same value skips the
		// search even when nothing matched.
		this.state = state;
		int index = 0;
		boolean found = false;
		int[][] patterns = this.patterns;
		final int l = patterns.length;
		// Round 0 wants an exact match; rounds 1 to 3 drop bit 1, then bit 8, then bit 2 from both
		// states. The first pattern matching in the earliest round wins.
		for (int round = 0; round < 4; ++round) {
			for (int i = 0; i < l; ++i) {
				int[] pattern = patterns[i];
				for (int j = 0; j < pattern.length; ++j) {
					int testCode = pattern[j];
					int testCode2 = state;
					boolean value = false;
					if (round == 0) {
						value = testCode == state;
					} else {
						if (round > 0) {
							if ((testCode & 1) != 0) {
								testCode ^= 1;
							}
							if ((testCode2 & 1) != 0) {
								testCode2 = state ^ 1;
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
		// colors[i] belongs to patterns[i], so colors needs at least as many entries as patterns.
		return colors[index];
	}
}
