package com.valtevik.positron.core.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.valtevik.positron.core.HostFakes;
import com.valtevik.positron.core.actions.types.ActionInteractorFactory;
import com.valtevik.positron.core.actions.types.BaseActionInteractor;
import com.valtevik.positron.core.interactions.ContentInserter;
import com.valtevik.positron.utilities.AIRequestUtil;
import com.valtevik.positron.utilities.json.AIActionDetails;

import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.sync.exml.workspace.api.util.UtilAccess;
import ro.sync.util.editorvars.EditorVariables;

/**
 * The parameters of an action are expanded from the options and the document open in the editor.
 */
class ParamsExpanderTest {

  @TempDir
  Path dir;

  private final Map<String, String> options = new HashMap<>();

  @BeforeEach
  void installWorkspace() throws Exception {
    UtilAccess util = HostFakes.fake(UtilAccess.class, (name, args) -> "expandEditorVariables".equals(name)
        ? EditorVariables.expandEditorVariables((String) args[0], args[1] == null ? null : args[1].toString()) : null);
    HostFakes.installWorkspace(options, (name, args) -> "getUtilAccess".equals(name) ? util : null);
    Path contextFile = dir.resolve("ai-context.md");
    Files.writeString(contextFile, "Project notes.");
    options.put("oxygen.positron.plugin.context.info", "Use British spelling.");
    options.put("oxygen.positron.plugin.additional.context.file", contextFile.toString());
    options.put("oxygen.positron.plugin.memory", "The user likes lists.");
  }

  /**
   * The editor's side: a DITA topic opened from a server, with credentials in its URL.
   */
  private static ContentInserter document(String location) {
    return HostFakes.fake(ContentInserter.class, (name, args) -> {
      switch (name) {
        case "getEditorLocation": return location;
        case "getProjectRootURL": return new URL("http://user:secret@127.0.0.1:8080/docs/");
        case "getContentType": return Optional.of("text/xml");
        case "getDocumentTypeName": return Optional.of("DITA");
        default: return null;
      }
    });
  }

  @Test
  void actionParametersExpandFromOptionsAndDocument() throws Exception {
    AIActionDetails details = AIRequestUtil.defaultObjectMapper().readValue("{\"id\":\"action.x\",\"type\":\"show-response\","
        + "\"expand-params\":[{\"name\":\"docType\",\"value\":\"${contentTypeDescription}\",\"prefix\":\"Type: \"},"
        + "{\"name\":\"file\",\"value\":\"${currentFileURL} in ${pdu}\"},"
        + "{\"name\":\"tone\",\"value\":\"formal\",\"choice-type\":\"single-choice\"},"
        + "{\"name\":\"length\",\"value\":\"short\",\"choice-type\":\"single-choice\"}]}", AIActionDetails.class);
    ParamsExpander.storeActionParams("action.x", Map.of("tone", new LinkedHashSet<>(List.of("friendly", "plain"))));
    BaseActionInteractor interactor = ActionInteractorFactory.createActionInteractor(details, null);
    interactor.setCompletionInserter(document("http://user:secret@127.0.0.1:8080/docs/t.dita"));

    Map<String, String> params = interactor.getExpandedActionParams();

    assertEquals("Use British spelling.\n\nProject notes.\n\nThe user likes lists.", params.get("contextPrompt"));
    assertEquals("Type: DITA valid XML elements ", params.get("docType"));
    assertEquals("http://127.0.0.1:8080/docs/t.dita in http://127.0.0.1:8080/docs/", params.get("file"));
    // A stored choice wins over the value in the action.
    assertEquals("friendly plain", params.get("tone"));
    assertEquals("short", params.get("length"));
  }

  @Test
  void extraContextGoesFirstAndIsConsumed() {
    options.put("oxygen.positron.plugin.enable.memory", "false");
    Map<String, String> params = new HashMap<>();
    params.put(ParamsExpander.EXTRA_CONTEXT_INFO_PARAM, "Selected: <p/>");
    AIActionDetails details = new AIActionDetails();
    ParamsExpander.expandParams("action.y", details.getExpandParams(), null, params);

    assertEquals("Selected: <p/>\nUse British spelling.\n\nProject notes.", params.get("contextPrompt"));
    assertFalse(params.containsKey(ParamsExpander.EXTRA_CONTEXT_INFO_PARAM));
  }

  @Test
  void documentLocationFollowsTheEditor() throws Exception {
    AIActionDetails details = AIRequestUtil.defaultObjectMapper().readValue(
        "{\"id\":\"action.z\",\"expand-params\":[{\"name\":\"file\",\"value\":\"${currentFileURL}\"}]}", AIActionDetails.class);
    Map<String, String> params = ParamsExpander.expandParams("action.z", details.getExpandParams(), null);
    assertEquals("NO_DOCUMENT_OPEN_IN_EDITOR", params.get("file"));

    ParamsExpander.updateDocumentLocationParams(details.getExpandParams(), document("http://127.0.0.1/b.xml"), params);
    assertEquals("http://127.0.0.1/b.xml", params.get("file"));
  }
}
