package com.valtevik.positron.core.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.DocumentURL;
import com.valtevik.positron.utilities.functions.Memory;
import com.valtevik.positron.utilities.functions.ProductNames;
import com.valtevik.positron.utilities.functions.XMLElement;
import com.valtevik.positron.utilities.functions.parameters.AddToTocProperties;
import com.valtevik.positron.utilities.functions.parameters.InvokeActionParams;
import com.valtevik.positron.utilities.functions.parameters.SaveDocumentProperties;
import com.valtevik.positron.utilities.functions.parameters.SearchKeywords;
import com.valtevik.positron.utilities.functions.parameters.ValidateDocumentProperties;

import java.util.Map;
import java.util.function.Function;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;

/**
 * Util class for getting function parameters description.
 */
public class ParamsDescriptionUtil {

  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(ParamsDescriptionUtil.class);

  /**
   * Get a meaningful description message for UI chat message display. 
   * 
   * @param signature The function signature.
   * @param serializeParameters The function serialized parameters.
   * @param actionNameMapper Mapper to translate an action ID to the corresponding action name. Can be <code>null</code>.
   * 
   * @return The UI description.
   */
  public static String getUIFunctionCallWithParamsDescription(ChatFunctionSignature signature, String serializeParameters, Function<String, String> actionNameMapper) {
    // A null signature yields a null message.
    String message = null;
    if (signature != null) {
      message = "Calling function: '" + signature.getName()+ "'";
      String paramsDescription = signature.getUIDecriptionForChatMessage();
      if(paramsDescription != null && !paramsDescription.isEmpty()) {
        // A non-empty UI description replaces the generic "Calling function" text instead of being
        // added to it.
        message = paramsDescription;
      }
      // An empty JSON object has nothing to describe, so it is not deserialized. Otherwise a
      // suffix is added, e.g. "Calling function: 'save' (file.xml)".
      if(serializeParameters != null && !serializeParameters.isEmpty() && !"{}".equals(serializeParameters)) {
        String descr = getParamsDescription(signature, serializeParameters, actionNameMapper);
        if(descr != null && !descr.isEmpty()) {
          message += " " + descr;
        }
      }
    }
    return message;
  }

  /**
   * Get the description of the function parameters.
   * 
   * @param functionSignature Function meta-data.
   * @param serializeParameters JSON serialized parameters.
   * @param actionNameMapper Mapper to translate an action ID to the corresponding action name. Can be <code>null</code>.
   * 
   * @return The description of the function parameters.
   */
  public static String getParamsDescription(ChatFunctionSignature functionSignature, String serializeParameters, Function<String, String> actionNameMapper) {
    String paramsDescription = null;
    try {
      // Malformed JSON is only logged at debug level and gives a null description. The caller then
      // shows the message without parameters.
      Object deserializeArguments = functionSignature.deserializeArguments(serializeParameters);
      if(deserializeArguments != null) {
        paramsDescription = getParamsDescription(deserializeArguments, actionNameMapper);
      }
    } catch (JsonProcessingException e) {
      log.debug(e.getMessage(), e);
    }
    return paramsDescription;
  }

  /**
   * Get a meaningful parameters description.
   * 
   * @param params The parameters object.
   * @param actionNameMapper Mapper to translate an action ID to the corresponding action name. Can be <code>null</code>.
   * 
   * @return The parameters description.
   */
  private static String getParamsDescription(Object params, Function<String, String> actionNameMapper) {
    // Only the listed parameter types are described, and any other type gives null.
    // ValidateDocumentProperties gives an empty string, which the caller treats the same as null
    // and appends nothing. Most branches wrap the value in parentheses.
    String description = null;
    if(params instanceof SaveDocumentProperties) {
      SaveDocumentProperties fileProperties = (SaveDocumentProperties) params;
      if(fileProperties.url != null) {
        description = "(" + URLUtil.getDescription(fileProperties.url) + ")";
      }
    } else if(params instanceof XMLElement) {
      XMLElement elem = (XMLElement) params;
      if(elem.xmlElement != null) {
        description = "(" + elem.xmlElement + ")";
      }
    } else if(params instanceof SearchKeywords) {
      SearchKeywords kw = (SearchKeywords) params;
      // There is no null check here, so null keywords print as "(null)". The same holds for
      // product names below.
      description = "(" + kw.keywords + ")";
    }  else if(params instanceof ProductNames) {
      ProductNames productNames = (ProductNames) params;
      description = "(" + productNames.productNames + ")";
    } else if(params instanceof DocumentURL) {
      DocumentURL docURL = (DocumentURL) params;
      if(docURL.docURL != null) {
        description = "(" + URLUtil.getDescription(docURL.docURL)  + ")";
      }
    } else if(params instanceof AddToTocProperties) {
      AddToTocProperties addToTocProperties = (AddToTocProperties) params;
      if(addToTocProperties.ditaMapURL != null) {
        description = "(" + URLUtil.getDescription(addToTocProperties.ditaMapURL)  + ")";
      }
    } else if (params instanceof InvokeActionParams) {
      InvokeActionParams invokeParms = (InvokeActionParams) params;
      if(actionNameMapper != null) {
        // The mapper result is used as is, so an unknown ID that maps to null prints "(null)".
        description = "(" + actionNameMapper.apply(invokeParms.actionId)  + ")";
      } else {
        description = "(" + invokeParms.actionId  + ")";
      }
    } else if (params instanceof ValidateDocumentProperties) {
      //nothing to add because the editor will be displayed by default on the UI
      description = "";
    } else if (params instanceof Memory) {
      description = "(" + ((Memory) params).rule + ")";
    }
    else if (params instanceof Map<?, ?>) {
        // Generic map arguments are described only when they carry a String "keywords" entry.
        Map<?, ?> map = (Map<?, ?>) params;
        Object kw = map.get("keywords");
        if (kw instanceof String) {
            description = "(" + kw + ")";
        }
    }
    return description;
  }
  

}
