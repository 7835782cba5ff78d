package com.valtevik.positron.plugin.recordexamples;

import com.valtevik.positron.api.connector.dto.Pair;

/**
 * Difference entry between the two sides.
 *
 */
public class DiffEntry {

  /**
   * Initial content.
   */
  private String initialContent;
  
  /**
   * The modified content.
   */
  private String modifiedContent;
  /**
   * {@link #initialContent} min and max indexes.
   */
  private Pair<Integer, Integer> initialContentIndexes;
  
  /**
   * The {@link #modifiedContent} min and max indexes.
   */
  private Pair<Integer, Integer> modifiedContentIndexes;
  
  /**
   * Constructor.
   * 
   * @param initialContent Initial content
   * @param modifiedContent Modified content by user.
   */
  public DiffEntry(String initialContent, String modifiedContent) {
    // All four indexes are -1, meaning unknown. InstructionsSaver builds entries this way when
    // parsing edited text.
    this(
        initialContent, modifiedContent, 
        Integer.valueOf(-1), Integer.valueOf(-1),
        Integer.valueOf(-1), Integer.valueOf(-1));
  }
  
  /**
   * Constructor.
   * 
   * @param initialContent Initial content.
   * @param modifiedContent Modified content.
   * @param initialContentStartIndex Initial content start index of difference.
   * @param initialContentEndIndex Initial content end index of difference.
   * @param modifiedContentStartIndex Modified content start index of difference.
   * @param modifiedContentEndIndex Modified content end index of difference.
   */
  public DiffEntry(
      String initialContent,
      String modifiedContent, 
      Integer initialContentStartIndex, Integer initialContentEndIndex,
      Integer modifiedContentStartIndex, Integer modifiedContentEndIndex) {
    
    this.initialContent = initialContent;
    this.modifiedContent = modifiedContent;
    
    // Each pair is (start, end). Entries built from a diff have an exclusive end, because
    // EditorRecorder passes the end to substring.
    this.initialContentIndexes = new Pair<>(initialContentStartIndex, initialContentEndIndex);
    this.modifiedContentIndexes = new Pair<>(modifiedContentStartIndex, modifiedContentEndIndex);
  }

  /**
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Prints only the two contents, each starting on its own line. Indexes are left out.
    return "DiffEntry [\n"
        + "    initialContent:\n" + initialContent + ",\n    modifiedContent:\n" + modifiedContent + "]";
  }

  /**
   * @return The initial editor content.
   */
  public String getInitialContent() {
    return initialContent;
  }

  /**
   * @return The modified content
   */
  public String getModifiedContent() {
    return modifiedContent;
  }

  /**
   * @return The {@link #initialContent} min and max index. If the indexes are not known the pair's value is {@code -1,-1}.
   */
  public Pair<Integer, Integer> getInitialContentIndexes() {
    return initialContentIndexes;
  }

  /**
   * @return The {@link #modifiedContent} min and max index. If the indexes are not known the pair's value is {@code -1,-1}.
   */
  public Pair<Integer, Integer> getModifiedContentIndexes() {
    return modifiedContentIndexes;
  }
}
