/*
 * Immutable-by-use value holding five long invocation counts labelled by period (month, week, day,
 * hour, minute), with value-based equals and hashCode. The fields are not final, but only the
 * constructor assigns them. No range check is made, so negative counts are accepted.
 */
package io.toro.integrate.core.monitoring;

public final class InvokeCount {

  /**
   * Shared all-zero instance; every field folds to 0, so its hashCode is 31^5 = 28629151, and any
   * other all-zero InvokeCount equals it.
   */
  public static final InvokeCount EMPTY_INVOKES = new InvokeCount(0, 0, 0, 0, 0);

  private long invokesLastMonth;
  private long invokesLastWeek;
  private long invokesLastDay;
  private long invokesLastHour;
  private long invokesLastMinute;

  public InvokeCount(long invokesLastMonth, long invokesLastWeek, long invokesLastDay, long invokesLastHour,
      long invokesLastMinute) {
    super();
    this.invokesLastMonth = invokesLastMonth;
    this.invokesLastWeek = invokesLastWeek;
    this.invokesLastDay = invokesLastDay;
    this.invokesLastHour = invokesLastHour;
    this.invokesLastMinute = invokesLastMinute;
  }

  public long getInvokesLastMonth() {
    return invokesLastMonth;
  }

  public long getInvokesLastWeek() {
    return invokesLastWeek;
  }

  public long getInvokesLastDay() {
    return invokesLastDay;
  }

  public long getInvokesLastHour() {
    return invokesLastHour;
  }

  public long getInvokesLastMinute() {
    return invokesLastMinute;
  }

  @Override
  public String toString() {
    return "InvokeCounts{" +
        "invokesLastMonth=" + invokesLastMonth +
        ", invokesLastWeek=" + invokesLastWeek +
        ", invokesLastDay=" + invokesLastDay +
        ", invokesLastHour=" + invokesLastHour +
        ", invokesLastMinute=" + invokesLastMinute +
        '}';
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Each long is folded by XOR of its high and low 32 bits. For example, 1L << 32 gives
    // 0x100000001, which casts to int 1. Fields are combined in the order day, hour, minute,
    // month, week.
    result = prime * result + (int) (invokesLastDay ^ (invokesLastDay >>> 32));
    result = prime * result + (int) (invokesLastHour ^ (invokesLastHour >>> 32));
    result = prime * result + (int) (invokesLastMinute ^ (invokesLastMinute >>> 32));
    result = prime * result + (int) (invokesLastMonth ^ (invokesLastMonth >>> 32));
    result = prime * result + (int) (invokesLastWeek ^ (invokesLastWeek >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    InvokeCount other = (InvokeCount) obj;
    // Plain == is exact for longs; the set of fields compared must match the set hashed above.
    if (invokesLastDay != other.invokesLastDay) {
      return false;
    }
    if (invokesLastHour != other.invokesLastHour) {
      return false;
    }
    if (invokesLastMinute != other.invokesLastMinute) {
      return false;
    }
    if (invokesLastMonth != other.invokesLastMonth) {
      return false;
    }
    if (invokesLastWeek != other.invokesLastWeek) {
      return false;
    }
    return true;
  }

}
