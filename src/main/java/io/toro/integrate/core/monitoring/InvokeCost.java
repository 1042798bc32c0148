/*
 * Immutable value holding five double cost totals labelled by period (month, week, yesterday,
 * hour, minute), with value-based equals and hashCode. Only the constructor assigns the fields, so
 * an instance can be shared freely; no validation is done, so negative, NaN or infinite values are
 * stored as given.
 */
package io.toro.integrate.core.monitoring;

public final class InvokeCost {

  /**
   * Shared all-zero instance. Each 0.0 field has bit pattern 0, so hashCode gives 31^5 = 28629151.
   * Any new InvokeCost(0, 0, 0, 0, 0) equals it, but one built with -0.0 does not.
   */
  public static final InvokeCost EMPTY_COST = new InvokeCost(0, 0, 0, 0, 0);

  private final double costLastMonth;
  private final double costLastWeek;
  private final double costYesterday;
  private final double costLastHour;
  private final double costLastMinute;

  public InvokeCost(double costLastMonth, double costLastWeek, double costYesterday, double costLastHour,
      double costLastMinute) {
    this.costLastMonth = costLastMonth;
    this.costLastWeek = costLastWeek;
    this.costYesterday = costYesterday;
    this.costLastHour = costLastHour;
    this.costLastMinute = costLastMinute;
  }

  public double getCostLastHour() {
    return costLastHour;
  }

  public double getCostLastMinute() {
    return costLastMinute;
  }

  public double getCostLastMonth() {
    return costLastMonth;
  }

  public double getCostLastWeek() {
    return costLastWeek;
  }

  public double getCostYesterday() {
    return costYesterday;
  }

  @Override
  public String toString() {
    return "InvokeCost [costLastMonth=" + costLastMonth + ", costLastWeek=" + costLastWeek + ", costYesterday="
        + costYesterday + ", costLastHour=" + costLastHour + ", costLastMinute=" + costLastMinute + "]";
  }

  /**
   * Folds each field's 64-bit pattern to 32 bits by XOR of its high and low halves, then combines
   * them with multiplier 31 in the order hour, minute, month, week, yesterday; it must use the
   * same bit patterns as equals so that equal objects hash alike.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    long temp;
    temp = Double.doubleToLongBits(costLastHour);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(costLastMinute);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(costLastMonth);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(costLastWeek);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(costYesterday);
    result = prime * result + (int) (temp ^ (temp >>> 32));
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
    // The class is final, so this exact-class check behaves like an instanceof test.
    if (getClass() != obj.getClass()) {
      return false;
    }
    InvokeCost other = (InvokeCost) obj;
    // Comparing bit patterns instead of using == makes NaN equal NaN and 0.0 differ from -0.0,
    // which keeps equals consistent with hashCode.
    if (Double.doubleToLongBits(costLastHour) != Double.doubleToLongBits(other.costLastHour)) {
      return false;
    }
    if (Double.doubleToLongBits(costLastMinute) != Double.doubleToLongBits(other.costLastMinute)) {
      return false;
    }
    if (Double.doubleToLongBits(costLastMonth) != Double.doubleToLongBits(other.costLastMonth)) {
      return false;
    }
    if (Double.doubleToLongBits(costLastWeek) != Double.doubleToLongBits(other.costLastWeek)) {
      return false;
    }
    if (Double.doubleToLongBits(costYesterday) != Double.doubleToLongBits(other.costYesterday)) {
      return false;
    }
    return true;
  }

}
