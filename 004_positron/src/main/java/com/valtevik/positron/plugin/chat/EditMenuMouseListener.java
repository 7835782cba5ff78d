package com.valtevik.positron.plugin.chat;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

/**
 * This class can be used to add popup menu capability. The component to which
 * it is added takes ownership of the popup menu only while it is displayed.
 */
abstract class EditMenuMouseListener extends MouseAdapter {

	/**
	 * The menu to be shown.
	 */
	private final Supplier<JPopupMenu> menuSupplier;

	/**
	 * The component to which this is added.
	 */
	private final JComponent component;

	/**
	 * Constructor.
	 * 
	 * @param component     The component to which to add this.
	 * @param menuSupplier  The supplier of the edit menu to show.
	 */
	public EditMenuMouseListener(JComponent component, Supplier<JPopupMenu> menuSupplier) {
		super();
		
		this.menuSupplier = menuSupplier;

		this.component = component;
	}

	@Override
	public void mousePressed(MouseEvent e) {
		// The popup trigger comes on press on some platforms and on release on others, so both
		// events go through the same check.
		mouseReleased(e);
	}
	
	
	@Override
	public void mouseReleased(MouseEvent e) {
		if (e.isPopupTrigger()) {
			if (shouldShowMenu()) {
				final JPopupMenu menu = menuSupplier.get();
				// A menu that already has a parent is not shown again, so a press and a release
				// that are both triggers show it only once.
				if (menu != null && menu.getParent() == null) {
					e.consume();
					component.add(menu);
					menu.show(component, e.getX(), e.getY());
					// Removal is deferred to a later event, after show has run. The component owns
					// the menu only briefly and the same instance can be shown again.
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							component.remove(menu);
						}
					});
				}
			}
		}
	}

	
	/**
	 * @return true if it is OK to show the menu.
	 */
	protected abstract  boolean shouldShowMenu();
	
}
