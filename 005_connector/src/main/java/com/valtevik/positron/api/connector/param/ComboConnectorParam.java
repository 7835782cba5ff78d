package com.valtevik.positron.api.connector.param;

import java.util.List;

/**
 * Representation for the combo box connector parameter.
 * 
 *
 */
public class ComboConnectorParam extends FieldConnectorParamBase {
  /**
   * The values of the combo box. 
   */
  private List<String> values;

  /**
   * Constructor for the combo box connector parameter.
   * 
   * @param id      The parameter id. It's used for displaying the provider's
   *                params and also for filtering the SDK options (ex. models list).
   * @param label   The displayed name of the param.
   * @param tooltip The tooltip text. Can be empty or null.
   * @param values  The values of the combo box param.
   */
  public ComboConnectorParam(String id, String label, String tooltip, List<String> values) {
    // The type is always COMBO_BOX. The field base also gives it a default value and a read-only
    // flag.
    super(id, ConnectorParamType.COMBO_BOX, label, tooltip);
    // The list is kept by reference, so later changes by the caller show through getValues.
    this.values = values;

  }

  /**
   * @return The values of the combo box.
   */
  public List<String> getValues() {
    return values;
  }

}
