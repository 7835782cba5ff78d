/* Stand-in for the host editor's class DocumentPositionedInfo: a problem with its place in a document. */
package ro.sync.document;

public class DocumentPositionedInfo {
  private final int severity;
  private final String message;
  private String systemID;
  private final int line;
  private final int column;
  private final int endLine;
  private final int endColumn;
  private int offset = -1;
  private int length = -1;
  private String engineName;
  private Object additionalInfo;
  private int messageHighlightOffset = -1;
  private String errorKey;

  /**
   * @param severity 0 info, 1 warning, 2 error, 3 fatal.
   */
  public DocumentPositionedInfo(int severity) {
    this(severity, null);
  }

  public DocumentPositionedInfo(int severity, String message) {
    this(severity, message, null, -1, -1, -1, -1);
  }

  /**
   * Lines and columns start at 1; -1 means unknown.
   */
  public DocumentPositionedInfo(int severity, String message, String systemID, int line, int column, int endLine, int endColumn) {
    this.severity = severity;
    this.message = message;
    this.systemID = systemID;
    this.line = line;
    this.column = column;
    this.endLine = endLine;
    this.endColumn = endColumn;
  }

  public int getSeverity() {
    return severity;
  }

  public String getSeverityAsString() {
    switch (severity) {
      case 0:
        return "info";
      case 1:
        return "warning";
      case 2:
        return "error";
      default:
        return "fatal";
    }
  }

  public String getMessage() {
    return message;
  }

  public String getSystemID() {
    return systemID;
  }

  public int getLine() {
    return line;
  }

  public int getColumn() {
    return column;
  }

  public int getEndLine() {
    return endLine;
  }

  public int getEndColumn() {
    return endColumn;
  }

  public int getOffset() {
    return offset;
  }

  public int getLength() {
    return length;
  }

  /**
   * Sets the place of the problem as document offsets.
   */
  public void setOffsets(int offset, int length) {
    this.offset = offset;
    this.length = length;
  }

  public String getEngineName() {
    return engineName;
  }

  public void setEngineName(String engineName) {
    this.engineName = engineName;
  }

  public Object getAdditionalInfo() {
    return additionalInfo;
  }

  public void setAdditionalInfo(Object additionalInfo) {
    this.additionalInfo = additionalInfo;
  }

  /**
   * @return The offset in the message of the part that names the problem, -1 if there is none.
   */
  public int getMessageHighlightOffset() {
    return messageHighlightOffset;
  }

  /**
   * @return The key of the kind of problem, as given by the engine that reported it.
   */
  public String getErrorKey() {
    return errorKey;
  }

  public static final int SEVERITY_INFO = 0;

  public static final int SEVERITY_ERROR = 2;

  public void setSystemID(String systemID) {
    this.systemID = systemID;
  }
}
