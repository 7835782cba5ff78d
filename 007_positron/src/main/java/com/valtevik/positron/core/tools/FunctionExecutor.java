package com.valtevik.positron.core.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Interface for a generic call that is available in the
 * involved prompt.
 * </p>
 * <p>
 * This is later going to be used for retrieval-augmented generation
 * forming part of the prompt, including in-application actions
 * or resource searches.
 * </p>
 */
public interface FunctionExecutor {

 /**
  * Get the details about a chat function:
  * its name, the parameter they accept and the type of their
  * result.
  * 
  * @return function description.
  */
 public ChatFunctionSignature getFunctionSignature();
 
 /**
  * Execute a function call with arguments coming in serialized
  * JSON format. This is more suitable for langchain direct accesses
  * but does not apply to Mistral
  * @param toolId The function call ID.
  * @param serializedArguments The JSON functions call parameters.
  *  
  * @return The return of the call. For now this can be a string,
  * later we can also use a JSON format supported by Mistral for the
  * case when the call set additional resources that are not sent to
  * the LLM as part of the prompt but are actually part of the UI
  * (like links to internal files). 
  * @throws CannotExecuteFunctionException Cannot execute the function.
  */
 public default Object executeWithSerializedArguments(String toolId, String serializedArguments) throws CannotExecuteFunctionException {
   // Parse the serialized arguments and run
   Object toRet = null;
   // Default path: the signature turns the JSON text into its argument object, which is then given
   // to execute.
   try {
     Object deserializeArguments = this.getFunctionSignature().deserializeArguments(serializedArguments);
     toRet = this.execute(toolId, deserializeArguments);
   } catch(JsonProcessingException e) {
     Logger logger = LoggerFactory.getLogger(FunctionExecutor.class);
     // A parse failure is not thrown. The message becomes the call result so the model sees why
     // its arguments were rejected; it is logged only at debug level.
     String errorMsg = "Cannot deserialize function arguments: " + e.getMessage();
     logger.debug(errorMsg, e);
     toRet = errorMsg;
   }
   return toRet;
 }
 
 /**
  * Run the function for the arguments.
  * 
  *@param toolId The function call ID.
  *
  * @param arguments Arguments received by the service over the preferred
  * interface (for now the ToolsInvocator would give us the arguments
  * as deserialized objects, but the MistralAIStreamingChatService prefers 
  * the serializeArguments definition).
  *     
  * @return The return of the call. For now this can be a string,
  * later we can also use a JSON format supported by Mistral for the
  * case when the call set additional resources that are not sent to
  * the LLM as part of the prompt but are actually part of the UI
  * (like links to internal files). 
  * 
  * @throws CannotExecuteFunctionException Cannot execute the function.
  */
 public Object execute(String toolId, Object arguments) throws CannotExecuteFunctionException;
 
 /**
  * Returns an information that tells if the user needs to confirm the execution of the function.
  * It is used currently only to detect if the provider of the function is external or not.
  * 
  * @return <code>true</code> if the function needs user confirmation and <code>false</code> otherwise.
  */
 public default boolean requireUserConfirmation() {
   // Defaults to no confirmation; an implementation that needs one must override this.
   return false;
 }
 
 /**
  * Gives information about how the thread that performs a function call should behave.
  * 
  * @return A {@link ThreadFunctionCallStrategy} based on which the thread that performs a function call will behave.
  */
 public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy();
}
