package com.valtevik.positron.plugin.recordexamples;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.util.DefaultIndenter;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.common.annotations.VisibleForTesting;
import com.valtevik.positron.plugin.CustomActionsLoader;
import com.valtevik.positron.plugin.chat.ChatUserInputInteractor;
import com.valtevik.positron.plugin.chat.favorites.FavoritesManager;
import com.valtevik.positron.plugin.recordexamples.PositronActionDetails.PositronActionType;
import com.valtevik.positron.utilities.json.OutputAction;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.io.IOUtil;
import ro.sync.ecss.extensions.api.CancelledByUserException;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Saves instructions and examples as a favorite or as a Positron action.
 * 
 */
public class InstructionsSaver {
  /**
   * End of line.
   */
  private static final String EOL = "\n";
  /**
   * Indent.
   */
  private static final String INDENT = "  ";

  /**
   * Logger.
   */
  private static final Logger LOGGER = LoggerFactory.getLogger(InstructionsSaver.class.getName());

  /**
   * Input and user selection.
   */
  private static final String INPUT_AND_USER_SELECTION = "Input: ${selection}";

  /**
   * Input label.
   */
  static final String INPUT_LABEL = "Input:";
  /**
   * Output label.
   */
  static final String OUTPUT_LABEL = "Output:";

  /**
   * Sepearator 
   * 
   * @see #serializeInstructionsWithExamples(InstructionsWithExamples)
   */
  static final String SEPARATOR = "###";

  /**
   * Positron custom actions loader.
   */
  private Supplier<CustomActionsLoader> customActionsLoaderSupplier;
  
  /**
   * Favorites prompts manager.
   */
  private FavoritesManager favoritesManager;
  
  /**
   * {@link ChatUserInputInteractor} supplier.
   */
  private Supplier<ChatUserInputInteractor> chatUserInputInteractorSupplier;

  /**
   * Constructor.
   * 
   * @param customActionsLoaderSupplier Custom actions loader.
   * @param favoritesManager Favorites prompts manager.
   * @param chatUserInputInteractorSupplier Chat user input interactor supplier.
   */
  public InstructionsSaver(
      Supplier<CustomActionsLoader> customActionsLoaderSupplier, 
      FavoritesManager favoritesManager,
      Supplier<ChatUserInputInteractor> chatUserInputInteractorSupplier) {
    this.customActionsLoaderSupplier = customActionsLoaderSupplier;
    this.favoritesManager = favoritesManager;
    this.chatUserInputInteractorSupplier = chatUserInputInteractorSupplier;
  }

  /**
   * Let the user decide how to save the instructions and examples.
   * 
   * @param prompt Instructions and examples.
   *  
   * @throws CancelledByUserException     User canceled.
   * @throws IOException                  If the positron action file can not be written.
   */
  public void saveAsChosenByUser(InstructionsWithExamples prompt) throws CancelledByUserException, IOException {
    // This text is what the user edits in the dialog. The action branch parses it back, so its
    // layout must stay readable by deserializeInstructionsWithExamplesText.
    String serializedPrompt = serializeInstructionsWithExamples(prompt);

    InstructionsSaverDialog promptSaverDialog = new InstructionsSaverDialog(serializedPrompt);

    // 1 means the user confirmed the dialog
    if(promptSaverDialog.showDialog() == 1) {
      String promptTextFromDlg = promptSaverDialog.getInstructionsText();

      switch (promptSaverDialog.getInstructionsSavingModeChosenByUser()) {
      case AS_FAVORITE_PROMPT:
        // The favorite keeps the edited text as is, including the trailing "Input: ${selection}"
        // line.
        favoritesManager.addFavoritePrompt(promptTextFromDlg, promptSaverDialog.getFavoritePromptName(), true);
        
        // Put the prompt in the chat view.
        chatUserInputInteractorSupplier.get().setUserInput(promptTextFromDlg);
        break;
      case AS_POSITRON_ACTION:
        PositronActionDetails positronActionDetails = promptSaverDialog.getPositronActionDetails();
        
        // Update the type of action choosed by the user
        positronActionDetails.setActionType(promptSaverDialog.getUserActionType());
        saveAsPositronAction(
            // Deserialized the prompt to revert the user changes
            deserializeInstructionsWithExamplesText(promptTextFromDlg), 
            positronActionDetails);
        
        // Open action file in the WEditor
        try {
          // By this point the file is written and the actions are reloaded. A failure to open it
          // is only logged.
          PluginWorkspaceProvider.getPluginWorkspace().open(positronActionDetails.getActionFile().toURI().toURL(), "Text");
        } catch (IOException e) {
          LOGGER.error(e.getMessage(), e);
        }
      }
    } else {
      throw new CancelledByUserException();
    }
  }

  /**
   * Deserialize a text to a {@link InstructionsWithExamples} object.
   * 
   * @param text Text to deserialize.
   * @return Instructions and examples represented by the text.
   */
  @VisibleForTesting
  protected InstructionsWithExamples deserializeInstructionsWithExamplesText(String text) {
    // The text before the first "###" is the description, and the text after it holds the
    // examples. For "Fix\n###\nInput:\na\nOutput:\nb", the description is "Fix".
    String[] split = text.split(SEPARATOR);
    String description = split[0].trim();
    String examplesText = split.length > 1 ? split[1].trim() : "";

    // Cuts the trailing selection placeholder and everything after it, so the placeholder never
    // becomes an example.
    int indexOfUserSelectionInput = examplesText.indexOf(INPUT_AND_USER_SELECTION);
    if(indexOfUserSelectionInput != -1) {
      examplesText = examplesText.substring(0, indexOfUserSelectionInput).trim();
    }

    List<DiffEntry> examples = new ArrayList<>();

    // Each pass removes one Input/Output pair from the front. "Input:\na\nOutput:\nb" yields input
    // "Input:\na\n", output "Output:\nb" and the entry ("a", "b").
    while (!examplesText.isBlank()) {
      String input = examplesText.substring(0, examplesText.indexOf("Output:"));

      // Remove input
      examplesText = examplesText.substring(input.length());

      int indexOfNextInput = examplesText.indexOf("Input:");

      // Without a further "Input:", the last output runs to the end of the text.
      String output = indexOfNextInput != -1? examplesText.substring(0, indexOfNextInput): examplesText.substring(0);

      // Remove output
      examplesText = examplesText.substring(output.length());
      // Labels are stripped and contents trimmed. The entries carry -1 indexes.
      examples.add(new DiffEntry(input.replace("Input:", "").trim(), output.replace("Output:", "").trim()));
    }

    return new InstructionsWithExamples(description, examples);
  }

  /**
   * Saves the instructions amd examples to the {@code actionFile} in Positron actions JSON format. 
   * 
   * @param prompt Prompt to serialize.
   * @param positronActionDetails Positron action details.
   * 
   * @throws IOException If the the file can not be created
   */
  @VisibleForTesting
  protected void saveAsPositronAction(InstructionsWithExamples prompt, PositronActionDetails positronActionDetails) throws IOException {
    String jsonSerialization = serializeAsPositronActionJSON(
        prompt, 
        positronActionDetails.getName(), 
        positronActionDetails.getDescription(), 
        positronActionDetails.getActionType()
        );

    File actionFile = positronActionDetails.getActionFile();
    File parentFile = actionFile.getParentFile();
    // Create folders if necessary
    if (parentFile!=null && !parentFile.exists()) {
      // Missing parent folders are created before the file is written.
      parentFile.mkdirs();
    }

    IOUtil.saveInURLWithUTF8(actionFile.toURI().toURL(), jsonSerialization);
    // Reloads custom actions so the action just saved becomes available.
    customActionsLoaderSupplier.get().loadCustomActions();
  }
  
  /**
   * <pre>
   * 
   * [ {
  "id" : "my.action",
  "title" : "My action",
  "description" : "Action description",
  "output-action" : ...,
  "prompt" : "Instructions",
  "examples" : [ {
    "prompt" : "Initial content",
    "completion" : "Modified content"
  } ]
} ]
   * </pre>
   * 
   * @param prompt Instructions.
   * @param actionName Positron action name.
   * @param actionDescr Positron action description.
   * @param positronActionType Positron action type.
   * @return String representation in Positron action JSON format.
   * @throws JsonProcessingException If the JSON cannot be written.
   */
  @VisibleForTesting
  String serializeAsPositronActionJSON(
      InstructionsWithExamples prompt, 
      String actionName, 
      String actionDescr, 
      PositronActionDetails.PositronActionType positronActionType) throws JsonProcessingException {
    // Pretty printing uses a two-space indent and "\n" line ends on every platform.
    ObjectMapper mapper = new ObjectMapper()
        .enable(SerializationFeature.INDENT_OUTPUT); // enable pretty printing
    DefaultPrettyPrinter pp = new DefaultPrettyPrinter().withObjectIndenter(new DefaultIndenter(INDENT, EOL));
    mapper.setDefaultPrettyPrinter(pp);

    ArrayNode actions = mapper.createArrayNode();

    ObjectNode action = mapper.createObjectNode();
    // Id is derived from the name: lowercased, trimmed, runs of spaces collapsed, spaces turned
    // into dots. "  My  Action " gives "my.action".
    String id =  actionName
        .toLowerCase()
        .trim()
        .replaceAll(" +", " ")
        .replace(" ", ".");
    action.put("id", id);
    action.put("title", actionName);
    
    // A blank description is left out of the JSON. actionDescr must not be null.
    if (!actionDescr.isBlank()) {
      action.put("description", actionDescr);
    }
    action.put("output-action", serializeActionType(positronActionType));
    action.put("prompt", prompt.getInstructionsText());

    ArrayNode exampleNodes = mapper.createArrayNode();

    List<DiffEntry> examples = prompt.getExamples();
    // The "examples" key is written only when at least one example exists.
    if (!examples.isEmpty()) {
      examples
      .forEach(diffEntry -> {
        ObjectNode example = mapper.createObjectNode();
        // Line breaks become spaces, so "<a>\n<b/>" is stored as "<a> <b/>".
        example.put("prompt", diffEntry.getInitialContent().replace(EOL, " "));
        example.put("completion", diffEntry.getModifiedContent().replace(EOL, " "));
        exampleNodes.add(example);
      });
    
      action.set("examples", exampleNodes);
    }

    actions.add(action);
    return mapper.writer().writeValueAsString(actions);
  }

  /**
   * @return The action type as text.
   * 
   * @param actionType Action type.
   */
  private String serializeActionType(PositronActionType actionType) {
    // Only REPLACE_CONTENT maps to REPLACE; every other type maps to INSERT.
    return actionType == PositronActionType.REPLACE_CONTENT
        ? OutputAction.REPLACE.toString()
            : OutputAction.INSERT.toString();
  }

  /**
   * Serialize the given instructions as text.
   * 
   * <pre>
   * Description
   * Rules
   * ###
   * Input:
   * <condition name="current-build-version">
   *   <or>
   *     <and>
   *       <gteq/>
   *       <property name="version.majmin"/>
   *       <string-value value="24.1"/>
   *     </and>
   *   
   *     <and>
   *       <eq/>
   *       <property name="version.majmin"/>
   *       <string-value value="23.1"/>
   *       <and>
   *         <gteq/>
   *         <property name="version.release"/>
   *         <string-value value="11"/>         
   *       </and>
   *     </and>
   * 
   *     <and>
   *       <eq/>
   *       <property name="version.majmin"/>
   *       <string-value value="23.0"/>
   *       <and>
   *         <gteq/>
   *         <property name="version.release"/>
   *         <string-value value="32"/>
   *       </and>
   *     </and>
   * 
   *   </or>  
   * </condition>
   * Output:
   * <condition name="current-build-version">
   *   <or>
   *     <and>
   *       <gteq/>
   *       <property name="version.majmin"/>
   *       <string-value value="20.1"/>
   *     </and>
   * 
   *     <and>
   *       <eq/>
   *       <property name="version.majmin"/>
   *       <string-value value="19.1"/>
   *       <and>
   *         <gteq/>
   *         <property name="version.release"/>
   *         <string-value value="11"/>         
   *       </and>
   *     </and>
   * 
   *     <and>
   *       <eq/>
   *       <property name="version.majmin"/>
   *       <string-value value="19.0"/>
   *       <and>
   *         <gteq/>
   *         <property name="version.release"/>
   *         <string-value value="32"/>
   *       </and>
   *     </and>  
   *   </or>  
   * </condition>
   * Input: ${selection}
   * Output:
   * </pre>
   * 
   * At the end the text contains the {@link InstructionsSaver#INPUT_AND_USER_SELECTION}.
   * 
   * @param prompt Prompt to serialize.
   * @return The prompt and their examples as text.
   */
  @VisibleForTesting
  protected String serializeInstructionsWithExamples(InstructionsWithExamples prompt) {
    // Layout: the instructions, "###", one Input/Output block per example, then the selection
    // placeholder and an empty "Output:" label.
    StringBuilder strb = new StringBuilder();
    strb
    .append(prompt.getInstructionsText()).append(EOL);

    strb
    .append(SEPARATOR).append(EOL);

    // Contents are written verbatim, across several lines. Parsing back relies on "###", "Input:"
    // and "Output:" not appearing inside them.
    prompt.getExamples().forEach(diffEntry -> {
      strb
      .append(INPUT_LABEL).append(EOL)
      .append(diffEntry.getInitialContent()).append(EOL)
      .append(OUTPUT_LABEL).append(EOL)
      .append(diffEntry.getModifiedContent()).append(EOL);
    });

    strb
    .append(INPUT_AND_USER_SELECTION).append(EOL)
    .append(OUTPUT_LABEL).append(EOL);

    return strb.toString();
  }
}
