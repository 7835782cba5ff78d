package com.valtevik.positron.plugin.fix;

import com.valtevik.positron.core.actions.types.PositronAIActionBase;
import com.valtevik.positron.core.plugin.Translator;
import com.valtevik.positron.core.util.ActionMatcherUtil;
import com.valtevik.positron.plugin.assist.AuthorSelectionUtil;
import com.valtevik.positron.plugin.completion.CompletionActionsManager;
import com.valtevik.positron.utilities.json.InputContext;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.swing.Action;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.exml.workspace.api.editor.page.WSTextBasedEditorPage;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Hooks different types of quick fix providers.
 */
public class QuickFixInstaller {

  /**
   * Logger.
   */
  private final Logger
    logger = LoggerFactory.getLogger(QuickFixInstaller.class);
  
  /**
   * A map from opened URLs to the quick assist processor added to the AuthorPage
   * that edits those URLs. 
   */
  private final Map<URL, Object> urlToAddedProcessorMap = new HashMap<>();
  
  /**
   * Constructor.
   */
  public QuickFixInstaller() {
  }
  
  /**
   * (Legacy) Adds the quick assist processor to the given editor page.
   * @param editorPage The editor page to add the processor to. 
   * @param completionActionsManager The completion actions manager.
   */
  public void addQuickAssistProcessor(
		  final WSTextBasedEditorPage editorPage, 
		  final CompletionActionsManager completionActionsManager) {
    // The quick assist classes are loaded by name through reflection. Any failure, including a
    // missing class or method, is caught as Throwable and logged only at debug level, and the page
    // then gets no processor.
    try {
      final Class grClazz = Class.forName("ro.sync.exml.editor.quickassist.QuickAssistProposalGroup");
      final Constructor grConstr = grClazz.getConstructor(String.class, String.class, boolean.class);
      
      final Object gr = grConstr.newInstance(
          Translator.getInstance().getTranslation("AI_Assistant"),
          "/images/DockableFramePositron16.png", true);

      // Let's dynamically add the quick assist processor
      Class processorClass = Class.forName("ro.sync.exml.editor.quickassist.SimpleQuickAssistProcessor");
      // The method is looked up on the runtime class of the page, so it must be public there for
      // getMethod to find it.
      Method addProcessor = ((Object)editorPage).getClass().getMethod("addQuickAssistProcessor", processorClass);
      addProcessor.setAccessible(true);

      // Let's invoke the call with a dynamic proxy.
      Object processorImpl = Proxy.newProxyInstance(QuickFixInstaller.class.getClassLoader(), new Class[] {processorClass}, new InvocationHandler() {
        @Override
        public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
          // Always claims it can assist. Filtering is done when the proposals are computed.
          if("canAssist".equals(method.getName())) {
            return Boolean.TRUE;
          } else if("hashCode".equals(method.getName())) {
            return 0;
          } else if("equals".equals(method.getName())) {
            return proxy == args[0];
          } else if("getPriority".equals(method.getName())) {
            // Must be a boxed Short to match the short return type. Returning an Integer here
            // would fail with a ClassCastException.
            return (short)1;
          } else if("computeQuickAssistProposals".equals(method.getName())) {
            // Create available proposals
            return computeQuickFixProposals(editorPage, completionActionsManager, gr);
          }
          
          // Every other method returns null. An interface method with a primitive return type must
          // be handled above, or the call throws a NullPointerException.
          return null;
          
        }
      });
      addProcessor.invoke(editorPage, processorImpl);
      
      if(editorPage.getParentEditor() != null) {
        // The processor can be removed later only if it was stored under its editor location. A
        // second add for the same URL replaces the stored processor.
        this.urlToAddedProcessorMap.put(editorPage.getParentEditor().getEditorLocation(), processorImpl);
      }
    } catch (Throwable e) {
    	if(logger.isDebugEnabled()) {
    		logger.debug(String.valueOf(e), e);
    	}
    }
  }

  /**
   * (Legacy) Removes the OpenAI quick assist processor from the given editor page.
   * @param hookedPage The editor page to remove the processor from. 
   */
  public void removeQuickAssistProcessor(WSTextBasedEditorPage hookedPage) {
    // Pages without a parent editor, or with no stored processor, are left untouched.
    if(hookedPage != null && hookedPage.getParentEditor() != null) {
      Object processor = this.urlToAddedProcessorMap.remove(hookedPage.getParentEditor().getEditorLocation());
      if(processor != null) {
        try {
          // Let's dynamically call the  removeQuickAssistProcessor 
          Class processorClass = Class.forName("ro.sync.exml.editor.quickassist.SimpleQuickAssistProcessor");
          Method  removeProcessor = hookedPage.getClass().getMethod("removeQuickAssistProcessor", processorClass);
          removeProcessor.setAccessible(true);
          // The stored proxy instance is passed back, relying on identity equals to match the one
          // that was added.
          removeProcessor.invoke(hookedPage, processor);
        } catch (Throwable e) {
          if (logger.isDebugEnabled()) {
            logger.debug(String.valueOf(e), e);
          }
        }
      }
    }
  }
  
  /**
   * (Legacy) Compute the quick assist proposals.
   * @param editorPage The edited page.
   * @param completionActionsManager The completion actions manager.
   * @param parentGroup The parent group.
   * @return a list of proposals as a packed array (without being a type so we can runtime depending classes).  
   * 
   */
  private Object computeQuickFixProposals(
      WSTextBasedEditorPage editorPage, 
      CompletionActionsManager completionActionsManager, 
      final Object parentGroup) throws ClassNotFoundException {
    
    Class proposalInterface = Class.forName("ro.sync.exml.editor.quickassist.IQuickAssistProposal");
    List proposals = new ArrayList<>();
    
    // A null action list yields an empty proposal array.
    List<PositronAIActionBase> complActions = completionActionsManager.getCompletionActions();
    if (complActions != null) {
      
      // Here we have in the action list some custom actions ignored hence 
      // we will call the action only if the action's the document type matches
      String dt = null;
      // dt stays null when no document type is detected, and the match then relies on the content
      // type.
      if (editorPage.getParentEditor().getDocumentTypeInformation() != null) {
        dt = editorPage.getParentEditor().getDocumentTypeInformation().getName();
      }

      Optional<String> currenContentType = Optional.ofNullable(editorPage.getParentEditor().getContentType());
      Optional<String> currentDocumentType = Optional.ofNullable(dt);

      for (final PositronAIActionBase positionAction : complActions) {
        // An action is proposed only when it is flagged as quick assist and matches either the
        // document type name or the content type.
        if (positionAction.getActionDetails().isQuickAssist() && 
            actionMatchesDocumentType(currenContentType, currentDocumentType, positionAction)) {
          Object adapter = 
          Proxy.newProxyInstance(
              QuickFixInstaller.class.getClassLoader(), 
              new Class[] {proposalInterface}, 
              createQuickFixInvocationHandler(editorPage, parentGroup, positionAction, positionAction.getActionDetails().getInputContext()));
          proposals.add(adapter);
        }
      }
    }
    
    // Array.newInstance creates an array typed as the proposal interface, so the caller receives
    // that array type rather than Object[].
    return proposals.toArray((Object[])Array.newInstance(proposalInterface, 0));
  }

  /**
   * Checks whether a completions action matches this document type.
   * @param currenContentType The current content type.
   * @param currentDocumentType The current document type name.
   * @param positionAction The action query.
   * @return <code>true</code> if the action matches the document type or the content type.
   */
  private static boolean actionMatchesDocumentType(
      Optional<String> currenContentType,
      Optional<String> currentDocumentType,
      PositronAIActionBase positionAction) {

    // A match on either the document type name or the content type is enough.
    return ActionMatcherUtil.shouldAddAction(currentDocumentType, positionAction.getActionDetails())
    || 
    ActionMatcherUtil.shouldAddAction(currenContentType, positionAction.getActionDetails());
  }

  /**
   * (Legacy) Creates the quick fix invocation handler. 
   * 
   * @param editorPage The editor page that we attach to. 
   * @param parentGroup The parent group. 
   * @param positionAction The action to invoke.
   * @param inputContext The input context of the action.
   * @return InvocationHandler The invocation handler.
   */
  private static InvocationHandler 
      createQuickFixInvocationHandler(
          final WSTextBasedEditorPage editorPage, 
          final Object parentGroup, 
          final PositronAIActionBase positionAction, 
          final InputContext inputContext) {
    return new InvocationHandler() {
      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        
        String methodName = method.getName();
        if ("isQuickFix".equals(methodName)) {
          return Boolean.FALSE;
        } else if ("apply".equals(methodName)) {
          // Execute the current effect
          
        	// Select the relevant content for OpenAI contractor
        	if(inputContext == InputContext.AUTO_SELECTION_DOCUMENT) {
        		// With AUTO_SELECTION_DOCUMENT, content is selected before the action runs so the
        		// action has input. apply then returns null.
        		AuthorSelectionUtil.selectRelevantContent(editorPage);
        	}
        	
          positionAction.actionPerformed(null);
        } else if ("getStringForFilter".equals(methodName)
            || "getRenderString".equals(methodName)
            || "toString".equals(methodName)) {
          // The action name serves for filtering, rendering and toString alike.
          return positionAction.getValue(Action.NAME);
        } else if ("getDocumentation".equals(methodName)) {
          // Display more details for the fix effect
          String stringBuilder = "";
          // The result is the translated heading, a newline and the short description. On an
          // Author page with auto-selection, a blank line and a note are appended.
          stringBuilder +=   Translator.getInstance().getTranslation("AI_Assistant") + "\n";
          stringBuilder += positionAction.getValue(Action.SHORT_DESCRIPTION);
          if(inputContext == InputContext.AUTO_SELECTION_DOCUMENT && editorPage instanceof WSAuthorEditorPage) {
          	stringBuilder += "\n\n" + Translator.getInstance().getTranslation("No_selection_current_para");
          }
          
          return stringBuilder;
        } else if ("getImportance".equals(methodName)) {
          // Returned as boxed Integers, which match int return types. Any other type would fail at
          // the proxy boundary.
          return 2;
        } else if ("getPresentPosition".equals(methodName)) {
          return 0;
        } else if ("compareTo".equals(methodName)) {
          return 1;
        }  else if ("getImage".equals(methodName)) {
          // No image is supplied for the proposals.
          return null;
        } else if ("getParentGroup".equals(methodName)) {
          return parentGroup;
        }
        return null;
      }
    };
  }
}
