package com.valtevik.positron.utilities.action;

/**
 * A place to access the IDs of important actions and the IDs of any actions which the client
 * needs to recognize from a predefined configuration file. 
 */
public class PositronAIActionConstants {
  // Hidden actions.

  /**
   * The ID of the action used for splitting a DITA topic into multiple topics..
   */
  public static final String SPLIT_TOPIC_ACTION_ID = "action.split.topic";
  
  /**
   * The ID of the action used for reusing the name of the DITA products.
   */
  public static final String REUSE_PRODUCT_NAMES_ACTION_ID = "action.reuse.product.names";

  /**
   * The ID of the action used for replacing selected text with reused content.
   */
  public static final String REUSE_COMPONENT_ACTION_ID = "action.find.reusable.component";
  
  /**
	 * Update Content based on Images action name.
	 */
  public static final String UPDATE_CONTENT_BASED_ON_IMAGES_NAME = "Update Content Based on Images";

  /**
   * The action ID for generating DITA topics from a markdown input
   */
  public static final String CREATE_TOPICS_ACTION_ID = "action.create.ai.topics";
  
  /**
   * The ID that identifies the new DITA topic creation action.
   */
  public static final String NEW_DITA_TOPIC_ACTION_ID = "action.new.topic";
    
  /*
   * The action id for the sent draft documentation
   */
  public static final String EXPAND_DRAFT_ACTION_ID = "action.expand.topic.draft";
  
  /*
   * The action id for improving topic structure 
   */
  public static final String IMPROVE_STRUCTURE_ACTION_ID = "action.improve.structure";
  
  /*
   * The action id for generating documentation draft
   */
  public static final String GENERATE_DOCUMENTATION_DRAFT_ACTION_ID = "generate.doc.draft";
  
  /**
   * The action ID template for translating text. We need this to recognize the translate to actions
   * by id because they are dynamically generated
   */
  public static final String TRANSLATE_TO_ANY_LANG_ACTION_ID = "action.translate.to.lang";
  
  /**
   * The action ID prefix for translating text. We need this to recognize the translate to actions
   * by id because they are dynamically generated
   */
  public static final String TRANSLATE_ACTION_ID_PREFIX = "action.translate.to.";
  
  /**
   * All the content of a document is updated by analyzing the images of that document. 
   */
  public static final String UPDATE_DOCUMENT_CONTENT_BY_ANALYZING_IMAGES = "update.document.content.by.analyzing.images";
  
  // Built-in actions.

  static final String ANSWER_QUESTIONS_ACTION_ID = "action.answer.questions";
  
  /**
   * CORRECT_GRAMMAR and IMPROVE_READABILITY, like ANSWER_QUESTIONS and FOLLOW_INSTRUCTIONS, are
   * values in ActionsUtil.oldToNewActionIDs. Those entries are literals, so renaming one of these
   * IDs also requires editing that map, or obsolete IDs will no longer resolve.
   */
  public static final String CORRECT_GRAMMAR_ACTION_ID = "action.correct.grammar";
  
  /**
   * Package-private, unlike the public IDs around it, so it is visible only inside this package.
   */
  static final String FOLLOW_INSTRUCTIONS_ACTION_ID = "action.follow.instructions";
  
  public static final String IMPROVE_READABILITY_ACTION_ID = "action.improve.readability";
  
  /**
   * This ID is not a value in ActionsUtil.oldToNewActionIDs, so no obsolete ID maps to it.
   */
  public static final String USE_ACTIVE_VOICE_ACTION_ID = "action.use.active.voice";
  
  /**
   * Proofread and resolve comments action IDs.
   */
  public static final String PROOFREAD_ACTION_ID = "action.add.comments.proof.read";
  /**
   * Paired with PROOFREAD_ACTION_ID under the comment above.
   */
  public static final String RESOLVE_COMMENTS_ACTION_ID = "action.resolve.comments";
  
  // Built-in actions using action parameters.
  
  // MARKETING_COPY_ACTIONS
  static final String JOIN_ITEMS_ACTION_ID = "action.join.items";
  /**
   * These IDs are also the values the old marketing IDs map to in ActionsUtil.oldToNewActionIDs.
   * Each one must match its literal there exactly.
   */
  static final String GENERATE_QUESTIONS_ACTION_ID = "action.generate.questions";
  static final String FEATURES_ADVANTAGES_BENEFITS_ACTION_ID = "action.features.advantages.benefits";
  static final String PAIN_AGITATE_SOLUTION_ACTION_ID = "action.pain.agitate.solution";
  static final String SUMMARIZE_ACTION_ID = "action.summarize";
  static final String SHORT_DESCRIPTION_ACTION_ID = "action.short.description";
  
  // Obsolete action IDs. For maintaining backward compatibility with older POSITRON versions.
  static final String OLD_ACTION_ANSWERS_REPORT = "action.answers.report";
  /**
   * This ID is not a key in ActionsUtil.oldToNewActionIDs, so getActionDetails searches the
   * repository for it unchanged.
   */
  static final String OLD_ACTION_CONTINUE_IDEA = "action.continue.idea";
  /**
   * Each remaining OLD_ACTION_* value equals a key in ActionsUtil.oldToNewActionIDs. That map uses
   * literals, not these constants, so the two lists must be kept in step by hand.
   */
  static final String OLD_ACTION_FIX_GRAMMAR = "action.fix.grammar";
  static final String OLD_ACTION_GENERATE_CONTENT = "action.generate.content";
  static final String OLD_ACTION_GRAMMAR_CORRECTION = "action.grammar.correction";
  static final String OLD_ACTION_JOIN = "action.join";
  static final String OLD_ACTION_QUESTIONS_REPORT = "action.questions.report";
  static final String OLD_ACTION_REWRITE_FEATURES_ADVANTAGES_BENEFITS = "action.rewrite.features.advantages.benefits";
  static final String OLD_ACTION_REWRITE_PAIN_AGITATE_SOLUTION = "action.rewrite.pain.agitate.solution";
  static final String OLD_ACTION_SUMMARIZE_REPORT = "action.summarize.report";
  static final String OLD_ACTION_SUMMARIZE_SHORT_DESC = "action.summarize.short.desc";
  
	/**
	 * Action progress message for generate image alternate text action.
	 */
	public static final String GENERATE_IMAGE_ALTERNATE_TEXT = "generate.img.alternate.text";
  
	/**
	 * Document type placeholder. This placeholder is to be replaced with the
	 * actual prompt which indicates the actual type of the document (e.g. DITA Topic).
	 */
	public static final String DOCUMENT_TYPE = "#Document type#\n{0}";
  
	/**
	 * Additional selection context. This context is used to indicate that the
	 * user made a selection in the document that is used to generate the prompt.
	 */
	public static final String ADDITIONAL_SELECTION_CONTEXT_PREFIX = "#Selection#";
	
	/**
	 * Update Content based on Images action id.
	 */
	public static final String UPDATE_CONTENT_BASED_ON_IMAGES_ID = "update.document.content.by.analyzing.images";
	
  /**
   * A pseudo action ID used to track history with AI history service.
   */
  public static final String QUICK_FIX_PSEUDO_ACTION_ID = "pseudoaction.quick.fix";
  
  /**
   * A pseudo action ID used to track history with AI history service.
   */
  public static final String CHAT_MESSAGE_PSEUDO_ACTION_ID = "pseudoaction.chat.message";
  
  /**
   * A pseudo action ID used to track history with AI history service.
   */
  public static final String HISTORY_INTENT_ACTION_ID = "pseudoaction.history.user.intent";
	
  /**
   * A pseudo action used to track history.
   */
  public static final String COPILOT_REWRITE_CONTENT_BASED_ON_INSTRUCTIONS_PSEUDO_ACTION_ID = "pseudoaction.copilot.rewrite.content.based.on.instructions";
	
	/**
	 * The refactoring action id.
	 */
	public static final String REFACTORING_ACTION_ID = "ai-based-refactoring";
	
	/**
	 * The refactoring instruction action parameter id.
	 */
	public static final String REFACTORING_INSTRUCTION_PARAM = "aiInstruction";

  /**
   * Constant that we use to check if Oxygen AI Positron plugin is installed
   */
	public static final String OXYGEN_AI_POSITRON_INSTALLED_PROPERTY = "oxygen.ai.positron.installed";
	
	
	/**
	 * Property for getting an example prompt for the user defined action in plugin configuration.
	 * 
	 */
	public static final String USER_PROMP_ACTION_EXAMPLE_PARAM = "prompt-example";
	
  
  /**
   * Private constructor to prevent instantiation.
   */
  private PositronAIActionConstants() {
    throw new UnsupportedOperationException(
        "Instantiation of this utility class is not allowed!");
  }
}
