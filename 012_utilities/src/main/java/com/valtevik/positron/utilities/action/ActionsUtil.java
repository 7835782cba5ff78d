package com.valtevik.positron.utilities.action;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.utilities.exceptions.InvalidParamException;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.Engine;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A set of utility methods to help with AI actions: map obsolete action IDs, retrieve AI actions details,
 *  expand prompt references, etc.
 */
public class ActionsUtil {
  /**
   * Logger for logging.
   */
  private static final Logger logger = LoggerFactory.getLogger(ActionsUtil.class.getName());
  
  /**
   * A prefix for all the hidden actions added by the agent.
   */
  public static final String AGENT_HIDDEN_ACTION_PREFIX = "agent.hidden.action.";
  
  /**
   * Maps obsolete action IDs to their current IDs.
   */
  final static Map<String,String> oldToNewActionIDs;
  /**
   * Maps obsolete IDs to current ones. Lookup is a single hop, so each value must be a current ID
   * and never another old key. The keys are literals, so they must be kept in step with the
   * OLD_ACTION_* constants by hand.
   */
  static
  {
    Map<String, String> tempMap = new HashMap<String, String>();
    tempMap.put("action.answers.report", "action.answer.questions");
    tempMap.put("action.fix.grammar", "action.correct.grammar");
    tempMap.put("action.generate.content", "action.follow.instructions");
    tempMap.put("action.grammar.correction", "action.improve.readability");
    tempMap.put("action.join", "action.join.items");
    tempMap.put("action.questions.report", "action.generate.questions");
    tempMap.put("action.rewrite.features.advantages.benefits", "action.features.advantages.benefits");
    tempMap.put("action.rewrite.pain.agitate.solution", "action.pain.agitate.solution");
    tempMap.put("action.summarize.report", "action.summarize");
    tempMap.put("action.summarize.short.desc", "action.short.description");

    // Wrapped as unmodifiable because the field is package-visible and shared by all callers.
    oldToNewActionIDs = Collections.unmodifiableMap(tempMap);
  }
  
  
  
  private ActionsUtil() {
    throw new UnsupportedOperationException(
        "Instantiation of this utility class is not allowed!");
  }
  
  /**
   * Get the action details based on a given ID.
   * 
   * @param id The ID of the action for which we search the corresponding action details.
   * @param actionsRepository The repository that contains the available actions.
   * @param actionParams Custom action parameters, used to choose the engine.
   * 
   * @return A DTO with the details of the searched action.
   * 
   * @throws InvalidParamException When no action with the given ID is found.
   */
  public static AIActionDetails getActionDetails(
      String id, 
      IActionsRepository actionsRepository, 
      Map<String, String> actionParams) throws InvalidParamException {
    // The error below reports the ID as the caller gave it, not the mapped one.
    String idToSearchFor = id;
    if (oldToNewActionIDs.keySet().contains(idToSearchFor)) {
      idToSearchFor = oldToNewActionIDs.get(idToSearchFor);
    }

    AIActionDetails actionDetails = actionsRepository.searchForActionDetails(idToSearchFor);
    
    // searchForActionDetails returns null for unknown IDs.
    if (actionDetails == null) {
    	throw new InvalidParamException("Invalid action ID: " + id);
    }
    
    // The result is a copy only when an engine was applied. Otherwise it is the repository's own
    // instance.
    actionDetails = getActionDetailsWithNewEngine(actionParams, actionDetails);

    return actionDetails;
  }

  /**
   * Copies the AI action details and sets the imposed engine if applicable.
   * 
   * @param actionParams      Custom action parameters:
   *                          - imposed.engine.model, the engine imposed on the action;
   *                          - default.engine.model, the engine used when the action does not
   *                            specify one in its configuration.
   *                          
   * @param actionDetails AIActionDetails that will receive the engine.
   */
  public static AIActionDetails getActionDetailsWithNewEngine(
      Map<String, String> actionParams,
      AIActionDetails actionDetails) {
    // The input is returned unchanged when cloning fails, when the clone is null, when
    // actionParams is null, or when no engine applies.
    AIActionDetails actionDetailsToReturn = actionDetails;
    
    try {
      // copy, otherwise the original object is also modified
      AIActionDetails clonedActionDetails = (AIActionDetails)cloneJSONSerializableObject(actionDetails, AIActionDetails.class);
      if (clonedActionDetails != null && actionParams != null) {
        /*
         * If Positron should impose an engine, make sure it does it over the engine specified in the action's configuration or over the default engine.
         */
        String newEngineParamName = null;
        // A key present with a null value counts as absent. An imposed engine overrides both the
        // action's own engine and the default.
        boolean shouldUseImposedEngineParam = actionParams.getOrDefault("imposed.engine.model", null) != null;
        if (shouldUseImposedEngineParam) {
          newEngineParamName = "imposed.engine.model";
        } else if (shouldUseDefaultEngineInActionDetails(actionParams, actionDetails)) {
          // The default engine is applied only when the action's configuration sets no engine.
          newEngineParamName = "default.engine.model";
        }

        if (newEngineParamName != null) {
          Engine engine = new Engine(actionParams.get(newEngineParamName));
          clonedActionDetails.getParameters().setEngine(engine);
          actionDetailsToReturn = clonedActionDetails;
        }
      }
    } catch (IOException e) {
      // Cloning errors are logged and not rethrown, so the caller still gets usable details.
      logger.error(e.getMessage(), e);
    }

    return actionDetailsToReturn;
  }

  /**
   * Whether or not the engine specified in the given actionParams should be set in the action's configuration.
   * 
   * @param actionParams      Custom action parameters:
   *                          - imposed.engine.model, the engine imposed on the action;
   *                          - default.engine.model, the engine used when the action does not
   *                            specify one in its configuration.
   * @param actionDetails     The details of the AI action.
   *                          
   * @return true or false.
   */
  private static boolean shouldUseDefaultEngineInActionDetails(Map<String, String> actionParams, AIActionDetails actionDetails) {
    return Objects.isNull(actionParams.getOrDefault("imposed.engine.model", null))
        && actionParams.containsKey("default.engine.model")
        && (actionDetails != null) && (actionDetails.getParameters().getEngine() == null);
  }
  
  /**
   * Clones an object.
   * 
   * @param object Object.
   * @param objectClass object class
   * @return a copy
   * @throws IOException
   */
  public static Object cloneJSONSerializableObject(Object object, Class objectClass) throws IOException {
    // Deep copy through a Jackson JSON round trip. Only properties Jackson serializes survive into
    // the copy.
    ObjectMapper objectMapper = new ObjectMapper();
    
    StringWriter sw = new StringWriter();
    objectMapper.writeValue(sw, object);
    sw.close();
    return objectMapper.readValue(new StringReader(sw.toString()), objectClass);
  }
  
  /**
   * Expand the prompt references to actual content.
   * 
   * @param actionDetails the list of action details.
   * @param url the definitions URL
   */
  public static void expandPromptRef(Collection<AIActionDetails> actionDetails, URL url) {
  	 // A null collection is ignored. Items are updated in place, and items without a promptRef are
  	 // skipped.
  	 if (actionDetails != null) {
       Iterator<AIActionDetails> iter = actionDetails.iterator();
       while (iter.hasNext()) {
       	AIActionDetails details = iter.next();
       	if (details.getPromptRef() != null) {
       		expandPromptRef(url, details);
       	}
       }
     }
  }

	private static void expandPromptRef(URL url, AIActionDetails details) {
		String prHref = details.getPromptRef();
		try {
			// The href is resolved against the definitions URL, so a relative href is read from
			// next to the definitions file.
			URL prRef = new URL(url, prHref);
			String promptRefContent = readUTF8URL(prRef);
			// Unescaping applies only to names ending in ".md" or ".markdown", and that suffix
			// check is case-sensitive.
			if (isMarkdown(prHref)) {
				promptRefContent = unescapeEditorVariables(promptRefContent);
			}
			// promptRef is cleared only after a successful read. A failed read leaves both
			// promptRef and prompt untouched.
			details.setPromptRef(null);
			
			String prompt = details.getPrompt();
			if (prompt != null) {
				// Any existing inline prompt is kept first, followed by a newline and then the
				// referenced content.
				promptRefContent = prompt + "\n" + promptRefContent;
			}
			details.setPrompt(promptRefContent);
		} catch (IOException e) {
			logger.error("Problem expanding promptref " + prHref, e);
		}
	}

	private static boolean isMarkdown(String prHref) {
		return prHref.endsWith(".md") || prHref.endsWith(".markdown");
	}
	
	/**
	 * Unescapes the editor variables if they are found.
	 * 
	 * @param content the content to unescape
	 * 
	 * @return the fixed content
	 */
	public static String unescapeEditorVariables(String content) {
		// Turns "$\{name\}" into "${name}", matching non-greedily per occurrence. Because '.' does
		// not match a newline, an escape that spans lines is left as is. The contains() check
		// skips the regex when there is nothing to do.
		if (content.contains("$\\{")) {
			content = content.replaceAll("\\$\\\\\\{(.*?)\\\\}", "\\$\\{$1\\}");
		}
		return content;
	}
	
	/**
	 * Read the contents of the given URL in UTF-8 and return it as a String.
	 * 
	 * @param url the URL
	 * @return the content.
	 * 
	 * @throws IOException problem reading the URL content.
	 */
	private static String readUTF8URL(URL url) throws IOException {
    StringBuilder result = new StringBuilder();
  	// The try-with-resources closes the connection stream. The BOM is dropped before decoding so
  	// the text does not start with U+FEFF.
  	try (InputStream originalIs = url.openConnection().getInputStream()) {
  		InputStream is = consumeUTF8BOM(originalIs);
    	try (BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
        char[] buffer = new char[1024];
        int len = -1;
        while ((len = in.read(buffer)) != -1) {
        	result.append(buffer, 0, len);
        }
    	}
  }
    
    return result.toString();
	}

	private static InputStream consumeUTF8BOM(InputStream in) throws IOException {
		BufferedInputStream bin = new BufferedInputStream(in);
		// mark(3) allows reset() after reading up to three bytes. Any start other than EF BB BF,
		// including a stream shorter than three bytes, rewinds so that no content is lost.
		bin.mark(3);
		
		try {
			// Skip BOM for UTF-8.
			if (bin.read() != 0xEF || bin.read() != 0xBB || bin.read() != 0xBF) {
				bin.reset();
			}
		} catch (IOException e) {
			// Go back to the start of the stream.
			bin.reset();
		}
		return bin;
	}

	/**
	 * Read the prompt reference from the extra files gathered in the action.
	 * 
	 * @param actionDetails the details in which there might be references to prompts
	 * @param path the path within the AI files folder to the file with the action.
	 * @param extraDefinitions all the extra definitions that are known.
	 */
	public static void expandPromptRef(Collection<AIActionDetails> actionDetails, String path, Map<String, byte[]> extraDefinitions) {
  	 if (actionDetails != null) {
       Iterator<AIActionDetails> iter = actionDetails.iterator();
       while (iter.hasNext()) {
       	AIActionDetails details = iter.next();
       	if (details.getPromptRef() != null) {
       		expandPromptRef(path, extraDefinitions, details);
       	}
       }
     }
  }

	private static void expandPromptRef(String path, Map<String, byte[]> extraDefinitions, AIActionDetails details) {
		String prHref = details.getPromptRef();
		try {
			String parentPath = "";
			// The parent folder of path, with its trailing slash, is prepended to the href.
			// "actions/a.json" with "p.md" looks up "actions/p.md". A path without a slash uses
			// the href as is. "../" segments are not resolved.
			int indexOfSlash = path.lastIndexOf('/');
			if (indexOfSlash != -1) {
				parentPath = path.substring(0, indexOfSlash + 1);
			}
			
			String ref = parentPath + prHref;
			byte[] content = extraDefinitions.get(ref);
			if (content != null) {
				String promptRefContent = new String(content, "UTF-8");
				if (isMarkdown(prHref)) {
					promptRefContent = unescapeEditorVariables(promptRefContent);
				}
				details.setPromptRef(null);
				
				String prompt = details.getPrompt();
				if (prompt != null) {
					promptRefContent = prompt + "\n" + promptRefContent;
				}
				details.setPrompt(promptRefContent);
			} else {
				// A missing entry leaves promptRef set and the prompt unchanged. The whole
				// extraDefinitions map is written to the log.
				logger.error("Could not find content referenced with prompt_ref for action: " + details.getId() + 
						" reference: " + ref + " gathred content: " + extraDefinitions);
			}
		} catch (IOException e) {
			logger.error("Problem expanding promptref " + prHref, e);
		}
	}
}
