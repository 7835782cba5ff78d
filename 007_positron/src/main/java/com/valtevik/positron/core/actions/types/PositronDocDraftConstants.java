package com.valtevik.positron.core.actions.types;

/**
 * Doc draft constant values.
 */
public class PositronDocDraftConstants {

  /**
   * The automatic action name for generating the documentation draft.
   */
  static final String GENERATE_DOCUMENTATION_DRAFT_ACTION_NAME = "Generate Documentation Draft";
  
  /**
   * Doc draft configuration file extension.
   */
  static final String DOC_DRAFT_CONFIG_FILE_EXTENSION = "xml";

  /**
   * Doc draft configuration template file.
   */
  static final String DOC_DRAFT_GENERATION_CONFIGURATION_TEMPLATE_FILE = "AI Doc Draft Configuration.xml";
  
  /**
   * Doc draft generation configuration framework name.
   */
  public static final String DOC_DRAFT_GENERATION_CONFIGURATION_FRAMEWORK_NAME = "AI Positron Documentation Draft Generation Configuration";

  /**
   * Fallback content for the doc draft configuration file.
   */
  public static final String CONFIG_FILE_FALLBACK_CONTENT =
      "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + 
        "<doc-draft>\n" +
        "  <title>Generate Documentation Draft</title>\n" +
        "  <instructions>\n" +
        "    <draft-summary></draft-summary>\n" +
        "    <instruction></instruction>\n" +
        "    <image href=\"\"/>\n" +
        "  </instructions>\n" +
        "</doc-draft>";

  /**
   * Root model element name.
   */
  static final String ROOT_ELEMENT_NAME = "doc-draft";

  /**
   * Href attribute name.
   */
  static final String HREF_ATTRIBUTE = "href";
  
  /**
   * Image model element name.
   */
  static final String IMAGE_MODEL_ELEMENT = "image";
  
  /**
   * Draft summary model element name.
   */
  static final String DRAFT_SUMMARY_MODEL_ELEMENT = "draft-summary";

  /**
   * Similar topic model element name.
   */
  static final String SIMILAR_TOPIC_MODEL_ELEMENT_NAME = "similar-topic";
  
  /**
   * Similar topic parameter name.
   */
  static final String SIMILAR_TOPIC_PARAM_NAME = "draft-similar-topic";

  /**
   * Draft audience model element name.
   */
  static final String AUDIENCE_MODEL_ELEMENT_NAME = "audience";
  
  /**
   * Draft audience parameter name.
   */
  static final String AUDIENCE_PARAM_NAME = "draft-audience";

  /**
   * Draft context model element name.
   */
  static final String DRAFT_CONTEXT_MODEL_ELEMENT_NAME = "context";
  
  /**
   * Draft context parameter name.
   */
  static final String DRAFT_CONTEXT_PARAM_NAME = "draft-context";

  /**
   * Draft instructions model element name.
   */
  static final String USER_INSTRUCTIONS_MODEL_ELEMENT_NAME = "instructions";
  
  /**
   * Draft instruction model element name.
   */
  static final String USER_INSTRUCTION_MODEL_ELEMENT_NAME = "instruction";

  /**
   * Image file hrefs parameter name.
   */
  static final String IMAGE_HREFS_PARAM_NAME = "img-hrefs";
  
  /**
   * ctor.
   */
  private PositronDocDraftConstants() {
    // The private constructor already blocks callers from other classes. Throwing here also stops
    // instantiation from inside this class or through reflection, so the constants can only be
    // reached statically.
    throw new UnsupportedOperationException(
        "Instantiation of this utility class is not allowed!");
  }
}
