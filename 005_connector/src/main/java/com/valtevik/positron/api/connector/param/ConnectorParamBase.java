package com.valtevik.positron.api.connector.param;

/**
 * Base of the connector parameters: the identifier, the type that selects the editor, the label
 * and the tooltip.
 */
public abstract class ConnectorParamBase {

  /**
   * The parameter identifier.
   */
  private final String id;

  /**
   * The parameter type.
   */
  private final ConnectorParamType type;

  /**
   * The displayed name.
   */
  private final String label;

  /**
   * The tooltip text, can be empty or <code>null</code>.
   */
  private final String tooltip;

  /**
   * Constructor.
   *
   * @param id      The parameter id.
   * @param type    The parameter type.
   * @param label   The displayed name of the param.
   * @param tooltip The tooltip text. Can be empty or null.
   */
  protected ConnectorParamBase(String id, ConnectorParamType type, String label, String tooltip) {
    this.id = id;
    this.type = type;
    this.label = label;
    this.tooltip = tooltip;
  }

  /**
   * @return The parameter id.
   */
  public String getId() {
    return id;
  }

  /**
   * @return The parameter type.
   */
  public ConnectorParamType getType() {
    return type;
  }

  /**
   * @return The displayed name.
   */
  public String getLabel() {
    return label;
  }

  /**
   * @return The tooltip text.
   */
  public String getTooltip() {
    return tooltip;
  }

  /**
   * @return The default value of the parameter, <code>null</code> when the parameter has none.
   */
  public Object getDefaultValue() {
    return null;
  }
}
