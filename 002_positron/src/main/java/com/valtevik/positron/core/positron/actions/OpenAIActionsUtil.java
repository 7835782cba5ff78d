package com.valtevik.positron.core.positron.actions;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.utilities.json.AIActionComplexDetails;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OpenAIActions utility class
 *
 */
public class OpenAIActionsUtil {

  /**
   * The logger.
   */
  private static final Logger logger = LoggerFactory.getLogger(OpenAIActionsUtil.class.getName());
  /** 
   * Target classes
   */
  private static final String TARGET_CLASSES = "/target/classes/";
  /** 
   * Resources folder
   */
  private static final String SRC_MAIN_RESOURCES = "/src/main/resources/";
  
  
  /**
   * Read the JSON file describing the AI actions.
   * 
   * @param resource a JSON with the actions description
   * @return The list of AI actions.
   * @throws IOException Problems reading the JSON file.
   */
  public static List<AIActionComplexDetails> readActionsDetails(Optional<URL> resource) throws IOException {
    List<AIActionComplexDetails> list = new ArrayList<>();
    ObjectMapper objectMapper = new ObjectMapper();

    // Built as List<AIActionComplexDetails> because generic type arguments are erased; reading
    // with List.class alone would give maps instead of details objects.
    JavaType type  = objectMapper.getTypeFactory().constructParametricType(List.class, AIActionComplexDetails.class);
    
    Optional<URL> actionsJSONFile = getJSONResource(resource);
    // A missing resource yields an empty list, not an exception. The error is logged in
    // getJSONResource.
    if (actionsJSONFile.isPresent()) {
      list.addAll(objectMapper.readValue(actionsJSONFile.get(), type));
    }

    return list;
  }

  /**
   * Get the URL of the JSON which describes the OpenAI actions.
   * 
   * @param resource a JSON with the actions description 
   * @return The URL of the resource.
   * @throws MalformedURLException Path issue.
   */
  private static Optional<URL> getJSONResource(Optional<URL> resource) throws MalformedURLException {
    if (resource.isPresent()) {
      String res = resource.get().toExternalForm();
      
      // In TEST environment will take the file directly from source: only for development.
      if (res.contains(TARGET_CLASSES)) { // this is a development indicator, for jar it will be never the case
        /* 
         * here we is DEV environment, for example run from Eclipse
         * for jar will be inside jar. 
         */
        resource = Optional.of(new URL(res.replace(TARGET_CLASSES, SRC_MAIN_RESOURCES) ));
      }
    } else {
      logger.error("Could not find the JSON file containing the action definitions.");
    }
    return resource;
  }
}
