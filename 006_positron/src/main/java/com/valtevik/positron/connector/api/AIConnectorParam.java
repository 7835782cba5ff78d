/*
 * Describes one setting that a connector asks the user for. The type picks the input widget, the
 * id is the key under which the entered value appears in the connector's resolved parameter map,
 * and the remaining fields only shape how the widget is shown.
 */
package com.valtevik.positron.connector.api;

import java.util.List;

public class AIConnectorParam {

	private final AIConnectorParamType type;
	private final String id;
	private String label;
	private String tooltip;
	private String placeholderText;
	private Object defaultValue;
	private List<Object> values;
	private boolean isEditable = true;

	/**
	 * Type and id are fixed at construction. Everything else is set afterwards through the chained
	 * setters.
	 */
	public AIConnectorParam(AIConnectorParamType type, String id) {
		super();
		this.type = type;
		this.id = id;
	}

	public String getLabel() {
		return label;
	}

	public AIConnectorParam setLabel(String label) {
		this.label = label;
		return this;
	}

	public String getTooltip() {
		return tooltip;
	}

	public AIConnectorParam setTooltip(String tooltip) {
		this.tooltip = tooltip;
		return this;
	}

	public Object getDefaultValue() {
		return defaultValue;
	}

	public AIConnectorParam setDefaultValue(Object defaultValue) {
		this.defaultValue = defaultValue;
		return this;
	}

	public List<Object> getValues() {
		return values;
	}

	/**
	 * Holds the choices offered by a COMBO_BOX parameter.
	 */
	public AIConnectorParam setValues(List<Object> values) {
		this.values = values;
		return this;
	}

	public AIConnectorParamType getType() {
		return type;
	}

	public String getId() {
		return id;
	}

	public String getPlaceholderText() {
		return placeholderText;
	}

	public AIConnectorParam setPlaceholderText(String placeholderText) {
		this.placeholderText = placeholderText;
		return this;
	}

	public boolean isEditable() {
		return isEditable;
	}

	/**
	 * Unlike the other setters, this one returns nothing, so it cannot end a setter chain.
	 */
	public void setEditable(boolean isEditable) {
		this.isEditable = isEditable;
	}

}
