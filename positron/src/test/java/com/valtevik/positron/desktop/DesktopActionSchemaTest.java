/*
 * Checks the host's validation of JSON files: files in the actions folder are checked against the
 * actions schema, and a JSON file elsewhere is not. One FilesValidator is used for both runs in
 * the first test, so its failed state and report reflect the latest validate call.
 */
package com.valtevik.positron.desktop;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.valtevik.positron.core.tools.internal.FilesValidator;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The host's validation of the action files: the plugin's rules give a file its document type, whose schema the
 * plugin's catalog resolves.
 */
class DesktopActionSchemaTest {

  @Test
  void actionFilesAreValidatedAgainstTheirSchema() throws Exception {
    // Starting the host sets up DesktopHost.dir, including its actions folder.
    DesktopHost.start();
    File good = new File(DesktopHost.dir, "actions/good-actions.json");
    Files.writeString(good.toPath(), "[{\"id\": \"action.good\", \"title\": \"Good\", \"type\": \"show-response\","
        + " \"prompt\": \"Summarize.\"}]");
    File bad = new File(DesktopHost.dir, "actions/bad-action.json");
    // The newline puts the invalid "type" on the second line, which the report must name.
    Files.writeString(bad.toPath(), "{\"id\": \"action.bad\", \"title\": \"Bad\",\n \"type\": \"no-such-type\","
        + " \"prompt\": \"Summarize.\"}");
    FilesValidator validator = new FilesValidator();
    validator.validate(List.of(good.toURI().toURL()));
    // The report is the failure message, so a failed run shows why.
    assertFalse(validator.isValidationFailed(), validator.generateValidationReport());
    validator.validate(List.of(bad.toURI().toURL()));
    assertTrue(validator.isValidationFailed());
    String report = validator.generateValidationReport();
    assertTrue(report.contains("\"line\":\"2\""), report);
  }

  @Test
  void aJSONFileOutsideTheActionsFolderIsNotValidatedAsActions() throws Exception {
    DesktopHost.start();
    File tasks = new File(DesktopHost.dir, "tasks.json");
    // This content has an id, a title and a type but would not pass as an action, so passing shows
    // that the file's location decides the schema.
    Files.writeString(tasks.toPath(), "[{\"id\": 1, \"title\": \"Buy milk\", \"type\": \"errand\", \"context\": \"home\"}]");
    FilesValidator validator = new FilesValidator();
    validator.validate(List.of(tasks.toURI().toURL()));
    assertFalse(validator.isValidationFailed(), validator.generateValidationReport());
  }
}
