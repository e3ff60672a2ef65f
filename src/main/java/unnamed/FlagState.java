/*
 * Keeps one shared nesting depth and six TimingStats buckets, chosen by direction and by first or
 * last. push raises the depth and records each level with Codec; from the third level on, it calls
 * abort, which sets active. reset clears depth and the flags but keeps maxDepth and the stats.
 * describe builds a comma-separated status string from the depth and a flag that sticks once the
 * network sender has counted 16384 bytes.
 */
package unnamed;

public final class FlagState {
    	private static final FlagState INSTANCE = new FlagState();
    	private final TimingStats forwardFirst;
    	private final TimingStats forwardLast;
    	private final TimingStats backwardFirst;
    	private final TimingStats backwardLast;
    	private final TimingStats mapForward;
    	private final TimingStats mapBackward;
    	private boolean flagged;
    	private int depth;
    	private int maxDepth;
	public boolean active;

	public static FlagState getInstance(){
		return INSTANCE;
	}

	private FlagState(){
		forwardFirst = new TimingStats();
		forwardLast = new TimingStats();
		backwardFirst = new TimingStats();
		backwardLast = new TimingStats();
		mapForward = new TimingStats();
		mapBackward = new TimingStats();
		reset();
	}

	public final void reset(){
		flagged = false;
		active = false;
		depth = 0;
	}

	public final void abort() {
		active = true;
		Codec.record(depth, "d");
	}

	public final boolean isShallow() {
		if(depth > 1) {
			return false;
		} else {
			return true;
		}
	}

	public final boolean isTopLevel() {
		if(depth > 0) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Returns 1 while depth is positive and 2 at depth 0.
	 */
	public final int getLevel() {
		if(depth > 0) {
			return 1;
		} else {
			return 2;
		}
	}

	public final boolean isEmpty() {
		// maxDepth is only raised in push and reset leaves it alone, so this reports whether push
		// has ever run.
		if(maxDepth <= 0) {
			return true;
		} else {
			return false;
		}
	}

	private boolean updateFlag() {
		// The flag is sticky: once totalBytes reaches 16384 it stays true until reset.
		flagged |= NetworkSender.getInstance().totalBytes >= 16384;
		return flagged;
	}

	/**
	 * forward chooses the forward pair when set, the backward pair otherwise; first picks within
	 * each pair.
	 */
	public final TimingStats select(boolean first, boolean forward) {
		if(forward) {
			if(!first) {
				return forwardLast;
			} else {
				return forwardFirst;
			}
		} else {
			if(first) {
				return backwardFirst;
			} else {
				return backwardLast;
			}
		}
	}

	public final String describe() {
		StringBuffer sb = new StringBuffer();
		// At depth 0 with the flag unset, the result is "2-0,m0,F,nT,Sn,Fr".
		sb.append("").append(getLevel()).append("-").append(0).append(",");
		sb.append("m").append(depth).append(",");
		sb.append(isShallow()? "F,": "nF,");

		sb.append(updateFlag()? "T,": "nT,");
		sb.append(updateFlag()? "Fn,": "Sn,");
		sb.append(false? "Sr": "Fr");
		return sb.toString();
	}

	/**
	 * Depth 1 records "t". Depth 2 records "f" only when op.allowsRetry is set; otherwise the loop
	 * goes straight on to depth 3, where abort runs. For example, starting from 0 with allowsRetry
	 * false, the first push stops at 1 and the second ends at 3 with abort.
	 */
	public final void push(ImageOps op) {
		while (true) {
			depth++;
			maxDepth = Math.max(maxDepth, depth);

			switch (depth) {
				case 1: {
					Codec.record(depth, "t");
					return;
				}
				case 2: {
					if (!op.allowsRetry) {
						continue;
					}
					Codec.record(depth, "f");
					return;
				}
				default: {
					abort();
					return;
				}
			}
		}
	}

    public final TimingStats pick(boolean forward) {
		if(!forward) {
			return mapBackward;
		} else {
			return mapForward;
		}
	}

	public final void dump() {
		Codec.recordStats(forwardFirst, backwardFirst, forwardLast, backwardLast, mapForward, mapBackward);
	}

	public static int defaultCount() {
		return 0;
	}

	public static boolean alwaysTrue() {
		return true;
	}

	public final boolean refreshFlag(){
		return updateFlag();
	}
}
