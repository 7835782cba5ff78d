package com.valtevik.positron.core.tools;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.valtevik.positron.core.tools.thread.strategy.ThreadFunctionCallStrategy;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.functions.ChatFunctionSignature;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelper;
import com.valtevik.positron.utilities.functions.FunctionsAndRAGHelperProvider;
import com.valtevik.positron.utilities.functions.IFunctionSignaturesRepository;
import com.valtevik.positron.utilities.functions.RAGFunctionSignature;
import com.valtevik.positron.utilities.functions.WriteFunctionSignature;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Base abstract functions executor.
 *
 *
 */
public abstract class ToolsExecutorBase implements IFunctionSignaturesRepository {
  
  /**
   * Logger.
   */
  private static final Logger log = LoggerFactory.getLogger(ToolsExecutorBase.class);
  
  /**
   * JSON Mapper.
   */
  private ObjectMapper objectMapper = AIRequestUtil.defaultObjectMapper();
  
  /**
   * Executors for the functions.
   */
  protected Map<String, FunctionExecutor> functionExecutors = new HashMap<>();

  /**
   * Constructor.
   */
  protected ToolsExecutorBase() {
    // Subclass implementations of loadToolsExecutors and createExternalFunctionInstance run here,
    // before the subclass's own field initializers. They must not rely on subclass instance state.
    reloadFunctions();
  }
  
  /**
   * Reloads the functions
   */
  protected final void reloadFunctions() {
    // The whole map is replaced, so executors added earlier through addFunctionExecutorForTC are
    // dropped on reload. External functions load afterwards and win over same-named built-ins.
    functionExecutors = loadToolsExecutors();
    loadExternalAIFunctions();
  }
  
  /**
   * Check if the workspace has external functions and load them from there.
   */
  private void loadExternalAIFunctions() {
    // The list is empty when the workspace offers no provider, but the provider itself may return
    // null.
    List<Object> externalFunctionsList = loadExternalFunctionsList();
    
    if (externalFunctionsList != null) {
      for(Object externalFunction : externalFunctionsList) {
        loadExternalFunction(externalFunction);
      }
    }
  }

  /**
   * Load the external functions list from the workspace.
   * 
   * @return The external functions list
   */
  @SuppressWarnings("unchecked")
  private List<Object> loadExternalFunctionsList() {
    // Default result when the workspace lacks the provider or any reflective step fails.
    List<Object> functionsList = new ArrayList<Object>();
    
    try {
      // Load a functions provider from the workspace.
      PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
      // Looked up by reflection so this runs against workspaces without the method. Any failure,
      // including a null provider, is swallowed and leaves only the built-in functions.
      Method getAIFunctionsProvider = pluginWorkspace.getClass().getMethod("getExternalAIFunctionsProvider");
      Object aiFunctionProvider = getAIFunctionsProvider.invoke(pluginWorkspace);
      
      // Load the functions list from the functions provider.
      Method loadAIFunctions = aiFunctionProvider.getClass().getMethod("loadAIFunctions");
      // Unchecked cast: element types are not checked here, because each element is read
      // reflectively later.
      functionsList = (List<Object>)loadAIFunctions.invoke(aiFunctionProvider);
    } catch (Throwable e) {
      // Do nothing, not supported by this version
    }
    
    return functionsList;
  }

  /**
   * Load a external function from the workspace.
   * 
   * @param externalFunction The external function to load.
   */
  private void loadExternalFunction(Object externalFunction) {
    // Each external function is loaded on its own, so a failure skips only this one. All five
    // public methods must exist on its runtime class, or nothing is registered for it.
    try {
      // Load all methods needed to execute the external function.
      Method getNameMethod = externalFunction.getClass().getMethod("getName");
      Method getDescriptionMethod = externalFunction.getClass().getMethod("getDescription");
      Method getUIDecriptionMethod = externalFunction.getClass().getMethod("getUIDecription");
      Method getParameterDescriptionsMethod = externalFunction.getClass().getMethod("getParameterDescriptions");
      Method executeFunctionMethod = externalFunction.getClass().getMethod("executeFunction", String.class, Map.class);
      
      // Get the name and the description.
      Object functionName = getNameMethod.invoke(externalFunction);
      Object functionDescription = getDescriptionMethod.invoke(externalFunction);
      // A name is required. A non-String value throws ClassCastException, which is caught and
      // logged below. Description and the other strings may be null.
      if (functionName == null || ((String)functionName).isEmpty()) {
        log.error("External function cannot be load. Name is required.");
      } else {
        // Create the external function instance and put it to the functions list.
        ExternalFunctionExecutor externalFunctionExecutor = createExternalFunctionInstance((String)functionName,
            (String)functionDescription,
            (String) getUIDecriptionMethod.invoke(externalFunction), 
            (String)getParameterDescriptionsMethod.invoke(externalFunction),
            executeFunctionMethod,
            externalFunction);
        
        // Registration is keyed by the signature name, so a same-named built-in or an earlier
        // external function is replaced.
        if (functionExecutors.containsKey(externalFunctionExecutor.getFunctionSignature().getName())) {
          log.debug("Overriding the default function with an external one: " + externalFunctionExecutor.getFunctionSignature().getName());
        }
        functionExecutors.put(externalFunctionExecutor.getFunctionSignature().getName(), externalFunctionExecutor);
      }
    } catch (Throwable e) {
      // Also catches InvocationTargetException thrown by the external object's own getters.
      log.error(e.getMessage(), e);
    }
  }
  
  /**
   * Creates an external function instance.
   * 
   * Can be overridden to add more functionalities. 
   * 
   * @param name                  The name.
   * @param description           The description.
   * @param uiDescription         The UI description.
   * @param parametersSchema      The parameters schema.
   * @param executionMethod       The method to execute the function.
   * @param executionObject       The object on which the method will be called.
   * 
   * @return The external function executor.
   */
  protected ExternalFunctionExecutor createExternalFunctionInstance(
      String name,
      String description, 
      String uiDescription,
      String parametersSchema,
      Method executionMethod,
      Object executionObject) {
    return new ExternalFunctionExecutor(name,
        description,
        uiDescription,
        parametersSchema,
        executionMethod,
        executionObject);
  }

  
  /**
   * Load executor for all functions.
   * 
   * @return The functions executors.
   */
  abstract protected Map<String, FunctionExecutor> loadToolsExecutors();
  
  /**
   * Check if a function can be executed based on name.
   * 
   * @param name  Function name.
   * 
   * @return <code>true</code> if an executor exists.
   */
  public boolean isAbleToExecuteFunction(String name) {
    // A disabled function still counts as executable here; executeFunction checks enablement
    // separately.
    return functionExecutors.containsKey(name);
  }
  
  /**
   * Executes a function.
   * 
   * @param name The name of the function to execute.
   * @param arguments The arguments for the function, this has to be a JSON as a string.
   *            
   * @return The result after the execution or an empty string if find no function.
   * 
   * @throws CannotExecuteFunctionException Only in case of not validated function or failed AI Ignore validation.
   */
  public String executeFunction(String toolId, String name, String arguments) throws CannotExecuteFunctionException {
    // An unknown name yields an empty string, not an exception.
    String toRet = "";
    if (!functionExecutors.containsKey(name)) {
      log.error("Cannot found an executor for function: {}", name);
    } else {
      // Executes it
      FunctionExecutor functionExecutor = functionExecutors.get(name);
      
      // The overload repeats this check, so subclasses calling it directly get the same answer.
      if(!functionExecutor.getFunctionSignature().isEnabled()) {
        return "Function is not available."; 
      }
      
      toRet = executeFunction(toolId, functionExecutor, arguments);
    }
    
    return toRet;
  }

  /**
   * Executes the function using its executor.
   * 
   * @param executor  The executor to use.
   * @param arguments The JSON arguments as string to send to the executor.
   * 
   * @return The result of the execution.
   * 
   * @throws CannotExecuteFunctionException Only in case of not validated function or failed AI Ignore validation.
   */
  protected String executeFunction(String toolId, FunctionExecutor executor, String arguments)
      throws CannotExecuteFunctionException {
    // Result rules: a null result gives "", a String is returned as is, and anything else is
    // serialized to JSON. If serialization fails, the error is logged and "" is returned.
    // CannotExecuteFunctionException from the executor propagates.
    String toRet = "";
    
    Object functionResult = null;
    try {
      if (executor.getFunctionSignature().isEnabled()) {
        // A non-null value means the call was declined; its message becomes the tool result and
        // the executor never runs.
        String disabledFunctionResult = checkWarnForDisabledFunction(executor, arguments);
        
        if (disabledFunctionResult != null) {
          toRet = disabledFunctionResult;
        } else {
          functionResult = executor.executeWithSerializedArguments(toolId, arguments);
      
          if (functionResult != null) {
            if (functionResult instanceof String) {
              toRet = (String) functionResult;
            } else {
              toRet = objectMapper.writeValueAsString(functionResult);
            }
          }
        }
      } else {
        toRet = "Function is not available.";
      }
    } catch (JsonProcessingException e) {
      log.error(e.getMessage());
    }
    
    return toRet;
  }

  /**
   * Checks if the function is disabled and warn the user if needed.
   * 
   * @param executor The function executor.
   * @param serializeArguments The arguments.
   * 
   * @return The result of the check.
   */
  private String checkWarnForDisabledFunction(FunctionExecutor executor, String serializeArguments) {
    // Returns null when the call may proceed.
    RAGDisabledException ex = null;
    ChatFunctionSignature functionSignature = executor.getFunctionSignature();
    // Without a helper no confirmation is asked and every call proceeds.
    FunctionsAndRAGHelper helper = FunctionsAndRAGHelperProvider.getProjectRAGHelper();

    if (helper != null) {
      // Project-resource RAG functions take the first branch. While it applies, the write check is
      // skipped even if RAG confirmation is off.
      if (functionSignature instanceof RAGFunctionSignature
          && ((RAGFunctionSignature)functionSignature).accessesProjectResources()) {
        if (helper.isRAGEnabledForChatAndActions() && helper.isAskConfirmationRAGFunctions()) {
          ex = new RAGDisabledException(functionSignature, serializeArguments); 
        }
      } else if (isWriteFunctionWithConfirmation(functionSignature, helper, executor.requireUserConfirmation())) {
        ex = new WriteDisabledException(functionSignature, serializeArguments);
      }
      
      if (ex != null) {
        try {
          // The default implementation always throws, so every flagged call is declined unless an
          // override returns normally. WriteDisabledException is a subclass, so it is caught here
          // too.
          checkContinueDisabledToolCall(ex);
        } catch (RAGDisabledException e) {
          return e.getMessage();
        } 
      }
    }
    
    return null;
  }

  /**
   * Check is write function and need an user confirmation.
   * 
   * @param functionSignature The function signature.
   * @param helper The function helper.
   * @param requireUserConfirmation If requires confirmation.
   * 
   * @return <code>true</code> if requires confirmation.
   */
  private boolean isWriteFunctionWithConfirmation(ChatFunctionSignature functionSignature,
      FunctionsAndRAGHelper helper, boolean requireUserConfirmation) {
    // All four conditions must hold for a write call to need confirmation.
    return requireUserConfirmation && functionSignature instanceof WriteFunctionSignature
        && helper.isWriteEnabledForChatAndActions()
        && helper.isAskConfirmationWriteFunctions();
  }

  /**
   * Can check with user and gives exception in case he doesn't want to continue.
   * 
   * This method can be overwritten to add custom behavior.
   * 
   * @param ex The exception with information about the disabled function.
   * 
   * @throws RAGDisabledException
   */
  protected void checkContinueDisabledToolCall(RAGDisabledException ex) throws RAGDisabledException {
    // Default: always decline.
    throw ex;
  }
  
  /**
   * Add (or overrides if exists) a function executor for a Tool Call function. 
   * 
   * @param functionExecutor The generic function executor for Tool Calls.
   */
  public void addFunctionExecutorForTC(FunctionExecutor functionExecutor) {
    // A same-named executor, built-in or external, is replaced.
    functionExecutors.put(functionExecutor.getFunctionSignature().getName(), functionExecutor);
  }
  
  /**
   * Gets the Request Thread policy dedicated and implemented by the specific Function Executor.
   * 
   * @param functionName The function name.
   * 
   * @return the corresponding Function Execution Thread policy.
   */
  public ThreadFunctionCallStrategy getFunctionCallsRequestThreadStrategy(String functionName) {
    // Unknown functions default to DISCARD_ALL_CALLS.
    ThreadFunctionCallStrategy toRet = ThreadFunctionCallStrategy.DISCARD_ALL_CALLS;
    FunctionExecutor functionExecutor = functionExecutors.get(functionName);
    if (functionExecutor != null) {
      toRet = functionExecutor.getFunctionCallsRequestThreadStrategy();
    }
    
    return toRet;
  }
  
  /**
   * Search for a function signature.
   * 
   * @param name Search for a function having that name.
   * 
   * @return The function signature.
   */
  public ChatFunctionSignature searchForFunctionSignature(String name) {
    FunctionExecutor functionExecutor = functionExecutors.get(name);
    
    return functionExecutor != null ? functionExecutor.getFunctionSignature(): null;
  }
  
  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> getAvailableFunctionNames() {
    // This is a live view of the current map. A reload replaces the map, so a set obtained before
    // it does not reflect the reload.
    return functionExecutors.keySet();
  }
  
}
