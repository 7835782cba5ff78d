/*
 * Extends the completion response with the credits usage information sent by the server. Its
 * equals, hashCode and toString use only that one field, so the choices and any other inherited
 * data play no part in them.
 */
package com.valtevik.positron.core.api;

import com.valtevik.positron.api.connector.dto.CompletionResponse;

/**
 * Completion response that also carries credits usage information.
 */
public class PositronCompletionResponse extends CompletionResponse {
  private CreditsUsageInfo creditsUsageInfo;

  public CreditsUsageInfo getCreditsUsageInfo() {
    return this.creditsUsageInfo;
  }

  public void setCreditsUsageInfo(CreditsUsageInfo creditsUsageInfo) {
    this.creditsUsageInfo = creditsUsageInfo;
  }

  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    if (!(o instanceof PositronCompletionResponse))
      return false;
    PositronCompletionResponse other = (PositronCompletionResponse) o;
    // Asking the other object as well keeps equality symmetric: a subclass that overrides canEqual
    // can refuse to equal this class.
    if (!other.canEqual(this))
      return false;
    Object this$creditsUsageInfo = getCreditsUsageInfo(),
        other$creditsUsageInfo = other.getCreditsUsageInfo();
    return !((this$creditsUsageInfo == null) ? (other$creditsUsageInfo != null)
        : !this$creditsUsageInfo.equals(other$creditsUsageInfo));
  }

  protected boolean canEqual(Object other) {
    return other instanceof PositronCompletionResponse;
  }

  @Override
  public int hashCode() {
    int PRIME = 59;
    int result = 1;
    Object $creditsUsageInfo = getCreditsUsageInfo();
    // The result starts at 1, so a null credits info gives 1 * 59 + 43 = 102, and any other value
    // gives 59 plus that value's hash.
    return result * 59 + (($creditsUsageInfo == null) ? 43 : $creditsUsageInfo.hashCode());
  }

  @Override
  public String toString() {
    return "PositronCompletionResponse(creditsUsageInfo=" + getCreditsUsageInfo() + ")";
  }

}
