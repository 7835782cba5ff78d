/* Part of the desktop host stand-in: the host's project indexer, in its plainest form (the project folder, searched
   for the keywords at each search). */
package com.valtevik.positron.stubs.desktop;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Finds the project files that hold the most of the searched words.
 */
public class DesktopProjectIndexer {

  private static final Set<String> TEXT_EXTENSIONS = Set.of("xml", "dita", "ditamap", "md", "txt", "html", "json");

  private final Path folder;

  /**
   * @param folder The project's folder.
   */
  public DesktopProjectIndexer(Path folder) {
    this.folder = folder;
  }

  /**
   * @return The files holding at least one of the words, those holding the most first.
   */
  public List<URL> search(String searchString, int maxMatches) {
    List<String> words = Arrays.stream(searchString.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+"))
        .filter(w -> !w.isEmpty()).distinct().collect(Collectors.toList());
    Map<Path, Long> scores = new LinkedHashMap<>();
    try (Stream<Path> files = Files.walk(folder, 5)) {
      files.filter(Files::isRegularFile).filter(f -> TEXT_EXTENSIONS.contains(extension(f))).forEach(f -> {
        try {
          String text = new String(Files.readAllBytes(f), StandardCharsets.UTF_8).toLowerCase(Locale.ROOT);
          long score = words.stream().filter(text::contains).count();
          if (score > 0) {
            scores.put(f, score);
          }
        } catch (IOException e) {
          // An unreadable file is not indexed.
        }
      });
    } catch (IOException e) {
      // An unreadable folder is not indexed.
    }
    return scores.entrySet().stream().sorted(Map.Entry.<Path, Long>comparingByValue(Comparator.reverseOrder()))
        .limit(maxMatches).map(e -> {
          try {
            return e.getKey().toUri().toURL();
          } catch (MalformedURLException ex) {
            throw new IllegalStateException(ex);
          }
        }).collect(Collectors.toList());
  }

  /**
   * @return None: the stand-in indexes no reusable components.
   */
  public List<Object> searchInReusableComponents(String searchString, int maxMatches) {
    return List.of();
  }

  private static String extension(Path file) {
    String name = file.getFileName().toString();
    return name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
  }
}
