package com.valtevik.positron.api.connector.param;

import com.valtevik.positron.api.connector.dto.ModelDescriptor;

import java.util.List;
import java.util.function.Supplier;

/**
 * Representation for the models combo box connector parameter: the user chooses one of the models
 * that the connector lists, and the model identifier is stored as the value.
 */
public class ModelsComboConnectorParam extends FieldConnectorParamBase {

  /**
   * Gives the models to choose from.
   */
  private final Supplier<List<ModelDescriptor>> modelSupplier;

  /**
   * Constructor.
   *
   * @param id            The parameter id.
   * @param label         The displayed name of the param.
   * @param tooltip       The tooltip text. Can be empty or null.
   * @param modelSupplier Gives the models to choose from.
   */
  public ModelsComboConnectorParam(String id, String label, String tooltip, Supplier<List<ModelDescriptor>> modelSupplier) {
    super(id, ConnectorParamType.MODEL_COMBO_BOX, label, tooltip);
    this.modelSupplier = modelSupplier;
  }

  /**
   * @return Gives the models to choose from.
   */
  public Supplier<List<ModelDescriptor>> getModelSupplier() {
    return modelSupplier;
  }
}
