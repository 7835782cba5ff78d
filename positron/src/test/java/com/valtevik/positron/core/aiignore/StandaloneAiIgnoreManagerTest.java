package com.valtevik.positron.core.aiignore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Files matched by an .ai-ignore file of a parent folder are kept from the AI.
 */
class StandaloneAiIgnoreManagerTest {

  @TempDir
  Path dir;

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
  }
}
