/*
 * Holds string constants for the license code: the component name a license must carry, plus two
 * web page links.
 */
package com.valtevik.positron.plugin.license.validate;

public class LicenseComponentConstants {
	
    /**
     * checkComponent rejects any license whose Component field differs from this exact,
     * case-sensitive value.
     */
    public static final String AI_POSITRON = "AI-Positron";
    
    public static final String TRIAL_REQUEST_LINK = "https://www.product-vendor.example/ai_positron/register.html";
    public static final String SUBSCRIPTION_BUY_LINK = "https://www.product-vendor.example/ai_positron/buy.html?licenseType=enterprise";
	
}
