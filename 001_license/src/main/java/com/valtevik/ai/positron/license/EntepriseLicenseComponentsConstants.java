/*
 * Holds the component identifiers that the license checker compares with a license's Component
 * field, plus two vendor page addresses kept as plain strings.
 */
package com.valtevik.ai.positron.license;

public class EntepriseLicenseComponentsConstants {
    public static final String AI_POSITRON = "AI-Positron";
    public static final String AI_POSITRON_FOR_WEB_AUTHOR = "AI-Positron-WA";
  public static final String TRIAL_REQUEST_LINK = "https://www.product-vendor.example/ai_positron/register.html";
  public static final String SUBSCRIPTION_BUY_LINK = "https://www.product-vendor.example/ai_positron/buy.html?licenseType=enterprise";

}
