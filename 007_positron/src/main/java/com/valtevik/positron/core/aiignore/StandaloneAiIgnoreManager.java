/*
 * Decides whether a local file is excluded from AI use by walking up its parent directories and
 * testing every ".ai-ignore" file found there, line by line, as wildcard rules. It also appends
 * new rules to the ignore file beside a resource and opens that file in the workspace editor.
 * Rules become regular expressions through RegExpUtil with forPaths set to true. Nothing is
 * cached, so each check rereads the ignore files from disk.
 */
package com.valtevik.positron.core.aiignore;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Optional;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ro.sync.basic.util.URLUtil;
import ro.sync.exml.workspace.api.PluginWorkspace;
import ro.sync.exml.workspace.api.PluginWorkspaceProvider;

/**
 * Implementation of {@code AiIgnoreManager} that works with files in the file system.
 */
public class StandaloneAiIgnoreManager implements AiIgnoreManager {
  /**
   * Logger for logging.
   */
  private static final Logger log = LoggerFactory.getLogger(StandaloneAiIgnoreManager.class);

  /**
   * Name of the ai ignore file
   */
  private static final String AI_IGNORE_FILE = ".ai-ignore";

  @Override
  public boolean isIgnoredFromAiIgnoreFile(URL resourceToCheck) {
    boolean isIgnored = false;
    if(resourceToCheck != null) {
      File absoluteFile = URLUtil.getAbsoluteFileFromFileUrl(resourceToCheck);
      if(absoluteFile != null) {
        // Directories always yield false, so only non-directory resources are tested against
        // rules.
        if(!absoluteFile.isDirectory()) {
          isIgnored = checkParentDirectoriesForIgnoreRule(absoluteFile, resourceToCheck);
        }
      }
    }
    return isIgnored;
  }

  private boolean checkParentDirectoriesForIgnoreRule(File file, URL resourceToCheck) {
    File directory = file.getParentFile();
    // The walk ends at the first ancestor whose ignore file matches, or at the root, where
    // getParentFile returns null. Any match anywhere up the chain wins; a nearer file cannot
    // cancel a farther one.
    while (directory != null && directory.isDirectory()) {
      File aiIgnoreFile = getAiIgnoreFile(directory);
      if (aiIgnoreFile != null && matchesIgnoreRules(aiIgnoreFile, resourceToCheck)) {
        return true;
      }
      directory = directory.getParentFile();
    }
    return false;
  }

  private File getAiIgnoreFile(File directory) {
    File aiIgnoreFile = new File(directory, AI_IGNORE_FILE);
    return aiIgnoreFile.isFile() ? aiIgnoreFile : null;
  }

  private boolean matchesIgnoreRules(File aiIgnoreFile, URL resourceToCheck) {
    try (BufferedReader reader = new BufferedReader(
        new InputStreamReader(new FileInputStream(aiIgnoreFile), StandardCharsets.UTF_8))) {

      // Computed once per ignore file, relative to that file's own location, and reused for every
      // rule in it.
      String relativePath = URLUtil.uncorrect(URLUtil.makeRelative(URLUtil.correct(aiIgnoreFile), resourceToCheck));
      String line;
      while ((line = reader.readLine()) != null) {
        // Blank lines and lines beginning with "#" after trimming are treated as comments and
        // skipped.
        if (isValidIgnoreRule(line)) {
          if (isMatch(line.trim(), relativePath, resourceToCheck)) {
            return true;
          }
        }
      }
    } catch (IOException | PatternSyntaxException e) {
      // A read error or bad pattern abandons the rest of this file and counts as no match, so the
      // walk still goes on to higher directories.
      logError(aiIgnoreFile, e);
    }
    return false;
  }

  private boolean isValidIgnoreRule(String line) {
    return line != null && !line.trim().isEmpty() && !line.trim().startsWith("#");
  }

  private boolean isMatch(String rule, String relativePath, URL resourceToCheck) {
    // For example, "*.xml" becomes "(.*?)\.xml" and must match the whole external URL, while
    // "docs/a.xml" becomes "docs/a\.xml" and must equal the relative path exactly. Backslashes in
    // rules become "/".
    String input = rule.startsWith("*") ? resourceToCheck.toExternalForm() : relativePath;
    Pattern pattern = Pattern.compile(RegExpUtil.convertWildcardToRegexp(rule, true));
    return pattern.matcher(input).matches();
  }

  private void logError(File aiIgnoreFile, Exception e) {
    if (log.isDebugEnabled()) {
      log.debug(e.getMessage(), e);
    }
    log.error("Cannot read content of ai-ignore file: " + URLUtil.clearUserInfo(aiIgnoreFile.toURI().toASCIIString()));
  }

  @Override
  public void addToAiIgnore(List<URL> resourcesToAdd) {
    if (resourcesToAdd == null || resourcesToAdd.isEmpty()) {
      return;
    }

    for (URL url : resourcesToAdd) {
      File absoluteFile = URLUtil.getAbsoluteFileFromFileUrl(url);
      if (absoluteFile != null) {
        addResourceToIgnoreFile(absoluteFile, url);
      }
    }
  }

  private void addResourceToIgnoreFile(File file, URL url) {
    File parentDirectory = file.getParentFile();
    // The empty Exception is passed only so that a stack trace is logged.
    if (parentDirectory == null || !parentDirectory.exists()) {
      log.error("Unable to handle ai-ignore files for parent dir: " + parentDirectory, new Exception());
      return;
    }

    // The rule is always written beside the resource, either into the existing ignore file there
    // or into a new one; it is never written to an ancestor.
    Path aiIgnoreFilePath = Optional.ofNullable(getAiIgnoreFile(parentDirectory))
        .map(File::toPath)
        .orElse(Paths.get(new File(parentDirectory, AI_IGNORE_FILE).toURI()));

    String ruleToAdd = file.isDirectory()
        ? file.getName() + "/*"
            : URLUtil.extractFileName(URLUtil.uncorrect(url.toExternalForm()));

            try {
              // The editor opens only after the write succeeds.
              appendToIgnoreFile(aiIgnoreFilePath, ruleToAdd);
              openAiIgnoreFileInEditor(aiIgnoreFilePath);
            } catch (MalformedURLException e) {
              log.error("Failed to open .ai-ignore file in editor: " + aiIgnoreFilePath, e);
            } catch (IOException e) {
              log.error("Cannot write to .ai-ignore file: " + aiIgnoreFilePath, e);
            }
  }
  
  private void appendToIgnoreFile(Path ignoreFilePath, String rule) throws IOException {
    // The separator is added only when the file already has content, so a new file does not begin
    // with an empty line.
    if (ignoreFilePath.toFile().exists() && Files.size(ignoreFilePath) > 0) {
      rule = System.lineSeparator() + rule;
    }

    // CREATE with APPEND makes the file if it is missing and never truncates the existing rules.
    Files.write(ignoreFilePath, rule.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
        StandardOpenOption.APPEND);
  }
  
  private void openAiIgnoreFileInEditor(Path ignoreFilePath) throws MalformedURLException {
    PluginWorkspace pluginWorkspace = PluginWorkspaceProvider.getPluginWorkspace();
    // Without a workspace the rule is still written, but nothing is opened.
    if (pluginWorkspace == null) {
      return;
    }
    URL aiIgnoreUrl = ignoreFilePath.toUri().toURL();
    pluginWorkspace.open(aiIgnoreUrl, null, "text/plain");
  }

}
