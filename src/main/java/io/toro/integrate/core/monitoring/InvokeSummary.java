/*
 * Pairs one InvokeCount with one InvokeCost and compares the pair by value. Both parts are
 * required at construction, so equals and hashCode can rely on the components' own value
 * semantics.
 */
package io.toro.integrate.core.monitoring;

import com.google.common.base.Preconditions;

import java.util.Objects;

public final class InvokeSummary {

  private final InvokeCount invokeCount;
  private final InvokeCost invokeCost;

  public InvokeSummary(InvokeCount invokeCount, InvokeCost invokeCost) {
    // Guava throws NullPointerException with the given message, so a constructed summary never
    // holds a null part.
    Preconditions.checkNotNull(invokeCount, "invokeCount must not be null");
    Preconditions.checkNotNull(invokeCost, "invokeCost must not be null");
    this.invokeCount = invokeCount;
    this.invokeCost = invokeCost;
  }

  public InvokeCost getInvokeCost() {
    return invokeCost;
  }

  public InvokeCount getInvokeCount() {
    return invokeCount;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    } else if (obj == null) {
      return false;
    } else if (InvokeSummary.class != obj.getClass()) {
      return false;
    }
    InvokeSummary summary = (InvokeSummary) obj;
    return Objects.equals(invokeCost, summary.invokeCost)
        && Objects.equals(invokeCount, summary.invokeCount);
  }

  @Override
  public int hashCode() {
    // Combines the cost hash then the count hash, consistent with the two fields equals compares.
    return Objects.hash(invokeCost, invokeCount);
  }

}
