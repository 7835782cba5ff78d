package com.valtevik.positron.core.actions.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.valtevik.positron.core.actions.ExcludedPositronActions;
import com.valtevik.positron.utilities.json.AIActionDetails;
import com.valtevik.positron.utilities.json.ActionType;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Actions are read from the JSON files of a folder, as the plugins load them.
 */
class AdditionalActionsProviderTest {

  @TempDir
  Path dir;

  private List<AIActionDetails> load(URL folder) {
    return new AdditionalActionsProvider() {
      @Override
      protected URL getAdditionalActionsFolder() {
        return folder;
      }
    }.getActions();
  }

  @Test
  void actionsOfAFolderAreLoadedExpandedAndFiltered() throws Exception {
    Files.writeString(dir.resolve("a.json"),
        "[{\"id\":\"action.one\",\"title\":\"One\",\"type\":\"show-response\",\"prompt_ref\":\"prompts/one.md\"},"
        + "{\"id\":\"action.excluded\",\"title\":\"Excluded\"}]");
    Files.createDirectories(dir.resolve("prompts"));
    Files.writeString(dir.resolve("prompts/one.md"), "Summarize the text.");
    Files.createDirectories(dir.resolve("more"));
    Files.writeString(dir.resolve("more/b.json"), "{\"id\":\"action.two\",\"title\":\"Two\",\"output-action\":\"insert\"}");
    Files.writeString(dir.resolve("c.json"), "{ not json");
    Files.writeString(dir.resolve("notes.txt"), "ignored");

    ExcludedPositronActions excluded = new ExcludedPositronActions(" action.excluded , ");
    List<AIActionDetails> actions = load(dir.toUri().toURL()).stream()
        .filter(a -> !excluded.isExcludedAction(a.getId()))
        .collect(Collectors.toList());

    assertEquals(List.of("action.one", "action.two"), actions.stream().map(AIActionDetails::getId).collect(Collectors.toList()));
    assertNull(actions.get(0).getPromptRef());
    assertEquals("${contextPrompt} Summarize the text.", actions.get(0).getPrompt());
    assertEquals(ActionType.SHOW_RESPONSE, actions.get(0).getComputedType());
    assertEquals(ActionType.INSERT_SCHEMA_AWARE, actions.get(1).getComputedType());
  }

  @Test
  void builtInActionsCoverEachInteractorType() throws Exception {
    List<AIActionDetails> builtIn = load(getClass().getResource("/oxygen-ai-positron-utilities-actions"));
    // Besides the pseudo actions, one action for each type the interactor factory maps.
    assertEquals(9, builtIn.stream().filter(action -> !action.isPseudoAction())
        .map(AIActionDetails::getComputedType).distinct().count());
  }
}
