package edu.garsalio.ric.utilities;

/**
 * Steps through every combination of r indices chosen from 0 to n - 1, in lexicographic order.
 * With n = 4 and r = 2 the calls to getNext give {0, 1}, {0, 2}, {0, 3}, {1, 2}, {1, 3}, {2, 3}.
 */
public class CombinationGenerator {

	private final int[] indices;
	private final int n;
	private boolean more;
	private boolean started;

	public CombinationGenerator(int n, int r) {
		if (r > n || r < 1)
			throw new IllegalArgumentException("Cannot choose " + r + " of " + n + "!");
		this.n = n;
		indices = new int[r];
		for (int ctr = 0; ctr < r; ctr++)
			indices[ctr] = ctr;
		more = true;
		started = false;
	}

	public boolean hasMore() {
		return more;
	}

	/**
	 * The returned array is a copy, so the caller may keep or change it.
	 */
	public int[] getNext() {
		if (!more)
			throw new IllegalStateException("No combinations left!");

		if (started) {
			int r = indices.length;
			// Finds the rightmost index that can still move right, then resets those after it.
			int ctr = r - 1;
			while (indices[ctr] == n - r + ctr)
				ctr--;
			indices[ctr]++;
			for (int ctrJ = ctr + 1; ctrJ < r; ctrJ++)
				indices[ctrJ] = indices[ctrJ - 1] + 1;
		}
		started = true;

		// The last combination is n - r, ..., n - 1; once it is handed out nothing is left.
		more = indices[0] != n - indices.length;

		return indices.clone();
	}

}
