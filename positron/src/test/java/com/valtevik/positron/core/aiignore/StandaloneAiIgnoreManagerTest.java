package com.valtevik.positron.core.aiignore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.core.HostFakes;
import com.valtevik.positron.core.interactions.authorpage.OpenAIPrefixExtractorForAuthorPage;
import com.valtevik.positron.utilities.json.InputContext;

import java.io.File;
import java.io.StringReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ro.sync.ecss.extensions.api.AuthorDocumentController;
import ro.sync.ecss.extensions.api.AuthorSelectionModel;
import ro.sync.ecss.extensions.api.ContentInterval;
import ro.sync.ecss.extensions.api.node.AuthorDocument;
import ro.sync.ecss.extensions.api.node.AuthorElement;
import ro.sync.ecss.extensions.api.node.AuthorNode;
import ro.sync.ecss.extensions.api.node.AuthorParentNode;
import ro.sync.exml.workspace.api.editor.WSEditor;
import ro.sync.exml.workspace.api.editor.page.author.WSAuthorEditorPage;

/**
 * Files matched by an .ai-ignore file of a parent folder are kept from the AI.
 */
class StandaloneAiIgnoreManagerTest {

  @TempDir
  Path dir;

  /**
   * The files that the workspace was asked to open.
   */
  private final List<URL> opened = new ArrayList<>();

  @BeforeEach
  void installWorkspace() {
    HostFakes.installWorkspace(new HashMap<>(), (name, args) -> "open".equals(name) ? opened.add((URL) args[0]) : null);
    // As the desktop plugin does when it starts.
    AiIgnoreManagerProvider.setAiIgnoreChecker(new StandaloneAiIgnoreManager());
  }

  @AfterEach
  void removeChecker() {
    AiIgnoreManagerProvider.setAiIgnoreChecker(null);
  }

  private File file(String relative) throws Exception {
    File f = dir.resolve(relative).toFile();
    f.getParentFile().mkdirs();
    Files.writeString(f.toPath(), "<topic/>");
    return f;
  }

  @Test
  void filesMatchingARuleOfAParentFolderAreIgnored() throws Exception {
    Files.writeString(dir.resolve(".ai-ignore"), "# comment\n\nsecret/*.xml\n");
    StandaloneAiIgnoreManager manager = new StandaloneAiIgnoreManager();
    assertTrue(manager.isIgnoredFromAiIgnoreFile(file("secret/a.xml").toURI().toURL()));
    assertFalse(manager.isIgnoredFromAiIgnoreFile(file("secret/a.dita").toURI().toURL()));
    assertFalse(manager.isIgnoredFromAiIgnoreFile(file("public/a.xml").toURI().toURL()));
    assertFalse(manager.isIgnoredFromAiIgnoreFile(dir.resolve("secret").toUri().toURL()));
  }

  @Test
  void addToAiIgnoreWritesTheRuleThatThenApplies() throws Exception {
    File topic = file("docs/t.xml");
    File folder = dir.resolve("docs/private").toFile();
    folder.mkdirs();
    StandaloneAiIgnoreManager manager = new StandaloneAiIgnoreManager();
    assertFalse(manager.isIgnoredFromAiIgnoreFile(topic.toURI().toURL()));

    manager.addToAiIgnore(List.of(topic.toURI().toURL(), folder.toURI().toURL()));

    assertEquals("t.xml" + System.lineSeparator() + "private/*",
        Files.readString(dir.resolve("docs/.ai-ignore"), StandardCharsets.UTF_8));
    assertTrue(manager.isIgnoredFromAiIgnoreFile(topic.toURI().toURL()));
    assertTrue(manager.isIgnoredFromAiIgnoreFile(file("docs/private/p.xml").toURI().toURL()));
    // The rules file is opened in the editor after each write.
    URL rules = dir.resolve("docs/.ai-ignore").toUri().toURL();
    assertEquals(List.of(rules, rules), opened);
  }

  private static AuthorNode node(Class<? extends AuthorParentNode> type, int start, int end, URL base,
      AuthorNode... children) {
    return HostFakes.fake(type, (name, args) -> {
      switch (name) {
        case "getStartOffset": return start;
        case "getEndOffset": return end;
        case "getXMLBaseURL": return base;
        case "getContentNodes": return List.of(children);
        case "getRootElement": return children[0];
        default: return null;
      }
    });
  }

  @Test
  void contextHoldingAnIgnoredFileIsRefused() throws Exception {
    Files.writeString(dir.resolve(".ai-ignore"), "secret/*");
    URL main = file("main.xml").toURI().toURL();
    URL included = file("secret/t.xml").toURI().toURL();
    // An author page showing main.xml, which includes a topic from the ignored folder.
    String xml = "<map><p>Intro</p><topic>Secret</topic></map>";
    int pStart = xml.indexOf("<p>");
    int pEnd = xml.indexOf("</p>") + 3;
    AuthorNode paragraph = node(AuthorElement.class, pStart, pEnd, main);
    AuthorNode topic = node(AuthorElement.class, xml.indexOf("<topic>"), xml.indexOf("</topic>") + 7, included);
    AuthorNode root = node(AuthorElement.class, 0, xml.length() - 1, main, paragraph, topic);
    AuthorNode document = node(AuthorDocument.class, 0, xml.length(), main, root);
    int[] fragment = new int[2];
    AuthorDocumentController controller = HostFakes.fake(AuthorDocumentController.class, (name, args) -> {
      switch (name) {
        case "getAuthorDocumentNode": return document;
        case "getCommonParentNode": return root;
        case "createDocumentFragment":
          fragment[0] = (int) args[0];
          fragment[1] = (int) args[1];
          return null;
        case "serializeFragmentToXML": return xml.substring(fragment[0], fragment[1] + 1);
        default: return null;
      }
    });
    AuthorSelectionModel selection = HostFakes.fake(AuthorSelectionModel.class,
        (name, args) -> "getSelectionInterval".equals(name) ? new ContentInterval(pStart, pEnd + 1) : null);
    WSEditor editor = HostFakes.fake(WSEditor.class,
        (name, args) -> "createContentReader".equals(name) ? new StringReader(xml) : null);
    WSAuthorEditorPage page = HostFakes.fake(WSAuthorEditorPage.class, (name, args) -> {
      switch (name) {
        case "getAuthorSelectionModel": return selection;
        case "getBalancedSelection": return new int[] {(int) args[0], (int) args[1]};
        case "getParentEditor": return editor;
        default: return null;
      }
    });
    OpenAIPrefixExtractorForAuthorPage extractor = new OpenAIPrefixExtractorForAuthorPage(controller, page);

    // A selection that leaves the included topic out may be sent.
    assertEquals("<p>Intro</p>", extractor.getCurrentContextInfo(true, InputContext.SELECTION).getUsableContent());
    // The whole document holds it.
    assertThrows(OperationCancelledByAiIgnoreException.class,
        () -> extractor.getCurrentContextInfo(true, InputContext.DOCUMENT));

    Files.writeString(dir.resolve(".ai-ignore"), "other/*");
    assertEquals(xml, extractor.getEntireDocumentContent(true).getUsableContent());
  }
}
