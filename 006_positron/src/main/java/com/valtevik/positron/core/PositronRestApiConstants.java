package com.valtevik.positron.core;

/**
 * Positron REST service constants
 * 
 *
 */
public class PositronRestApiConstants {
  public static final String SERVICE_NAME = "Oxygen AI Positron";
  public static final String DEFAULT_AI_SERVICE_URL = "https://ai-service.example";
  public static final String AUTH_DETAILS_API = "/api/authDetails";
  
  public static final String CHAT_MESSAGE_PSEUDO_ACTION_ID = "pseudoaction.chat.message";

  public static final String REFACTORING_ACTION_ID = "ai-based-refactoring";
  /**
   * The parameter name to give the AI instructions.
   */
  public static final String REFACTORING_INSTRUCTION_PARAM = "aiInstruction";
  
  public static final String QUICK_FIX_PSEUDO_ACTION_ID = "pseudoaction.quick.fix";
  
  public static final String USAGE_REPORT_API = "/api/v1/usage";

  /**
   * The Positron SaaS address path to manage subscriptions
   */
  public static final String SUBSCRIPTION_ADDRESS_PATH = "/subscriptions";
 }
