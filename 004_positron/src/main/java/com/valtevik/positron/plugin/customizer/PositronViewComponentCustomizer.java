/*
 * Puts the Positron assistant panel into the side view whose ID matches the product's side view
 * ID, and sets that view's icon and title. Views with any other ID pass through unchanged.
 */
package com.valtevik.positron.plugin.customizer;

import com.valtevik.positron.plugin.AIPositronInfoProvider;
import com.valtevik.positron.plugin.PositronAssistantPanel;
import com.valtevik.positron.plugin.util.IconsLoader;

import ro.sync.exml.workspace.api.standalone.ViewComponentCustomizer;
import ro.sync.exml.workspace.api.standalone.ViewInfo;

public class PositronViewComponentCustomizer implements ViewComponentCustomizer {
	
	private PositronAssistantPanel positronAssistantPanel;
	
	/**
	 * Constructor.
	 * 
	 * @param positronAssistantPanel The Assistant panel.
	 */
	public PositronViewComponentCustomizer(PositronAssistantPanel positronAssistantPanel) {
		this.positronAssistantPanel = positronAssistantPanel;
	}
	
	@Override
	public void customizeView(ViewInfo viewInfo) {
		
		// The expected ID is read from AIPositronInfoProvider on each call rather than cached
		// here.
		if (AIPositronInfoProvider.getInstance().getInfo().getSideViewID().equals(viewInfo.getViewID())) {
			viewInfo.setIcon(IconsLoader.loadIcon("/images/DockableFramePositron16.png"));
			viewInfo.setTitle(AIPositronInfoProvider.getInstance().getInfo().getProductName());
			viewInfo.setComponent(positronAssistantPanel);
		}
	}

}
