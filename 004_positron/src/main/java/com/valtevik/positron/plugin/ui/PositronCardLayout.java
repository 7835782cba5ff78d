package com.valtevik.positron.plugin.ui;

import java.awt.CardLayout;

/**
 * The card layout of the assistant panels.
 */
public class PositronCardLayout extends CardLayout {
}
