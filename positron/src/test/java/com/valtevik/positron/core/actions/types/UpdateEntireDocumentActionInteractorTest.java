package com.valtevik.positron.core.actions.types;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.valtevik.positron.core.HostFakes;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * A correction of the whole document replaces the document's root.
 */
class UpdateEntireDocumentActionInteractorTest {

  @Test
  void applyingWithoutAResponseReplacesTheRootWithTheSuggestion() throws Exception {
    List<Object> replaced = new ArrayList<>();
    UpdateEntireDocumentActionInteractor interactor = new UpdateEntireDocumentActionInteractor(new AIActionDetails());
    interactor.setCompletionInserter(HostFakes.fake(ContentInserter.class, (name, args) -> {
      if (name.startsWith("preview") || name.startsWith("replace")) {
        replaced.add(name + ": " + args[0]);
      }
      return null;
    }));
    interactor.setAiInitialSuggestion("```xml\n<topic id=\"t\"><title>A</title></topic>\n```", null, null);
    interactor.previewDocumentModifications(null);
    interactor.applyChangesToDocument(null);
    assertEquals(List.of("previewReplaceSelectionWithSuggestion: <topic id=\"t\"><title>A</title></topic>",
        "replaceSelectionWithSuggestion: <topic id=\"t\"><title>A</title></topic>"), replaced);
  }
}
