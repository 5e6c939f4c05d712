/*
 * Tracks a growing retry delay. The first nextBackOffMillis call returns the initial interval, and
 * each later call multiplies the previous one, capped at maxInterval; reset makes the next call
 * start over from the initial interval.
 */
package com.raltatia.datacollection.utils;

/**
 * With this we implement a basic exponential back off
 */

public class ExponentialBackOff {

  public long initialInterval = 15000;
  public double multiplier = 1.5;
  public long maxInterval = 10 * 60 * 1000;
  /**
   * -1 marks "no delay handed out yet" and is what reset restores.
   */
  public long currentInterval = -1;

  /**
   * Starts at 60 s and caps at 30 min, with the default multiplier of 1.5.
   */
  public static ExponentialBackOff createDefault() {
    ExponentialBackOff exponentialBackOff = new ExponentialBackOff();
    exponentialBackOff.setInitialInterval(60000);
    exponentialBackOff.setMaxInterval(30 * 60 * 1000);

    return exponentialBackOff;
  }

  public long getInitialInterval() {
    return this.initialInterval;
  }

  public void setInitialInterval(long initialInterval) {
    this.initialInterval = initialInterval;
  }

  public long getMaxInterval() {
    return this.maxInterval;
  }

  public void setMaxInterval(long maxInterval) {
    this.maxInterval = maxInterval;
  }

  public double getMultiplier() {
    return this.multiplier;
  }

  public long nextBackOffMillis() {
    long maxInterval = this.getMaxInterval();
    if (this.currentInterval >= maxInterval) {
      return maxInterval;
    } else {
      if (this.currentInterval < 0L) {
        long initialInterval = this.getInitialInterval();
        this.currentInterval = initialInterval < maxInterval ? initialInterval : maxInterval;
      } else {
        // The product is truncated to a long. With createDefault the delays go 60000, 90000,
        // 135000, 202500 and so on, until they reach 1800000 ms; every later call returns 1800000
        // ms.
        long nextInterval = (long) ((double) this.currentInterval * this.getMultiplier());
        this.currentInterval = nextInterval <= maxInterval ? nextInterval : maxInterval;
      }

      return this.currentInterval;
    }
  }

  public void reset() {
    this.currentInterval = -1L;
  }
}
