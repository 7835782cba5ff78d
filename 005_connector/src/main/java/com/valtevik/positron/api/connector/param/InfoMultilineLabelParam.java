package com.valtevik.positron.api.connector.param;

/**
 * Multi lane parameter that displays some info text and an optional more info URL at the end of it.
 */
public class InfoMultilineLabelParam extends ConnectorParamBase {

  /**
   * Parameter info to be displayed by the UI.
   */
  private String info = null;

  /**
   * Points to help for the current parameter.
   */
  private String moreInfoURL = null;

  /**
   * Ctor.
   *
   * @param id         The id of the parameter.
   * @param label      The user friendly display name of the parameter that is going to appear in the UI.
   * @param tooltip    An informative message regarding the parameter that is going to appear in UI.
   * @param info       Parameter info to be displayed by the UI.
   * @param moreInfoURL Points to help for the current parameter.
   */
  public InfoMultilineLabelParam(String id, String label, String tooltip, String info, String moreInfoURL) {
    // The type is fixed here, so every instance of this class reports INFO_MULTILANE_LABEL and
    // callers cannot choose another type.
    super(id, ConnectorParamType.INFO_MULTILANE_LABEL, label, tooltip);
    this.info = info;
    // Stored without checks; the URL is optional, so a null passed in is kept and later returned
    // by getMoreInfoURL.
    this.moreInfoURL = moreInfoURL;
  }

  /**
   * @return The parameter info displayed by the UI.
   */
  public String getInfo() {
    return info;
  }

  /**
   * @return Points to help for the current parameter.
   */
  public String getMoreInfoURL() {
    return moreInfoURL;
  }
}
