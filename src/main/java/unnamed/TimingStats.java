package unnamed;

/**
 * Keeps track of timing statistics over time, and computes the minimum,
 * average, or maximum execution time. Timings are measured with
 * {@link System#currentTimeMillis()}.
 */
public final class TimingStats {
  private int minTime = Integer.MAX_VALUE;
  public int maxTime;
  private int lastTime;
  public int count;
  private long totalTime;
  /**
   * -1 marks "not started", so stop without start adds no sample.
   */
  private long startTime = -1;  // Start time in ms

  /**
   * Starts timing.
   */
  public void start() {
    startTime = System.currentTimeMillis();
  }

  /**
   * Stops timing and adds a sample. Does nothing if {@link #start()} was not
   * called since the last stop.
   */
  public void stop() {
    if (startTime != -1) {
      // The elapsed time is truncated to int; this is fine for durations under about 24 days.
      int duration = (int)(System.currentTimeMillis() - startTime);
      lastTime = duration;
      totalTime += duration;
      ++count;
      if (minTime > duration) {
        minTime = duration;
      }
      if (maxTime < duration) {
        maxTime = duration;
      }
      startTime = -1;
    }
  }

  /**
   * Returns the minimum time, in ms.
   */
  public int getMinTime() {
    // With no samples this returns 0 instead of Integer.MAX_VALUE.
    return (count > 0) ? minTime : 0;
  }

  public int getMinimum() {
    return getMinTime();
  }

  public int getMaximum() {
    return maxTime;
  }

  /**
   * Returns the average time, in ms.
   */
  public int getAverageTime() {
    return (count > 0) ? (int)(totalTime / count) : 0;
  }

  public String toString() {
    // The format is min,average,max:last. For example, samples 10 and 30 give "10,20,30:30".
    return "" + getMinTime() + "," + getAverageTime() + "," + maxTime 
            + ":" + lastTime;
  }
}
