package com.valtevik.positron.eclipse.utils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IContributionItem;
import org.eclipse.jface.action.IMenuCreator;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.Separator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.CoolBar;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;

/**
 * Action that displays a popup menu when clicked.
 */
public class PopupMenuAction extends Action implements IMenuCreator {
  /**
   * Holds Action and IContributionItem entries; a null entry becomes a separator and any other
   * type is skipped when the menu is built.
   */
  private List<Object> actionsList = new ArrayList<>();
  private Menu menu;
  private ActionContributionItem item;
  /**
   * Set only while this action is rendered in a ToolBar; run() needs it to open the drop-down.
   */
  private ToolItem toolItem = null;
  private Action mainAction = null;

  /**
   * Constructor.
   *
   * @param tooltipText    Tooltip text.
   * @param imageDescriptor ImageDescriptor for icon.
   */
  public PopupMenuAction(String tooltipText, ImageDescriptor imageDescriptor) {
    // The drop-down style makes the tool item show an arrow and ask this action, as menu creator,
    // for its menu.
    super(tooltipText, AS_DROP_DOWN_MENU);
    setImageDescriptor(imageDescriptor);
    setToolTipText(tooltipText);
    this.setMenuCreator(this);
    item = new ActionContributionItem(this) {
      @Override
      public void fill(ToolBar parent, int index) {
        super.fill(parent, index);
        // Keeps the created tool item so run() can send it a simulated arrow click.
        PopupMenuAction.this.toolItem =
            parent.getItem(index >= 0 ? index : parent.getItemCount() - 1);
      }

      @Override
      public void fill(Composite parent) {
        super.fill(parent);
        // Other containers have no ToolItem, so run() cannot open the popup from there.
        PopupMenuAction.this.toolItem = null;
      }

      @Override
      public void fill(CoolBar parent, int index) {
        super.fill(parent, index);
        PopupMenuAction.this.toolItem = null;
      }

      @Override
      public void fill(Menu parent, int index) {
        super.fill(parent, index);
        PopupMenuAction.this.toolItem = null;
      }

      @Override
      public void dispose() {
        super.dispose();
        // After disposal run() does nothing unless a main action is set.
        PopupMenuAction.this.toolItem = null;
      }
    };
  }

  /**
   * @return The contribution item for toolbar.
   */
  public ActionContributionItem getToolbarContributorItem() {
    return item;
  }
  
  /**
   * Add an action to action list.
   * @param action The action to add.
   */
  public void addAction(Action action) {
    actionsList.add(action);
  }
  
  /**
   * Set the main action, run when this action is invoked.
   * @param action The main action.
   */
  public void setAction(Action action) {
    this.mainAction = action;
  }
  
  /**
   * Add a contribution item to action list.
   * @param ci
   */
  public void addContributionItem(IContributionItem ci) {
    actionsList.add(ci);
  }
  
  /**
   * Called each time before the actions are populated on the menu.
   */
  public List<Object> repopulateActionsList(List<Object> actions) {
    // Hook for subclasses: the returned list replaces actionsList and is passed in again on the
    // next call.
    return actions;
  }

  /**
   * Run the main action if there is one, otherwise show the popup menu.
   */
  @Override
  public void run() {
    // The main action takes precedence; the popup opens only when there is none and a live tool
    // item exists.
    if (mainAction != null) {
      mainAction.run();
    } else if (item != null && toolItem != null && !toolItem.isDisposed()) {
      // In case there are more actions run the default popup menu
      Event event = new Event();
      // The ARROW detail makes the drop-down item treat the selection as an arrow click, placing
      // the menu at the item's bottom-left corner.
      event.detail = SWT.ARROW;
      Rectangle bounds = toolItem.getBounds();
      event.x = bounds.x;
      event.y = bounds.y + bounds.height;
      toolItem.notifyListeners(SWT.Selection, event);
    }
  }

  /**
   * Dispose of resources.
   */
  @Override
  public void dispose() {
    // Only the menu from the latest getMenu call is held, so only that one is disposed here.
    if (menu != null) {
      menu.dispose();
    }
  }

  /**
   * Get the menu for a control.
   * 
   * @param parent The control to get the menu for.
   * @return The created menu.
   */
  @Override
  public Menu getMenu(Control parent) {
    // A little dance to get rid of the old menu
    if (menu != null) {
      // Each call builds a fresh menu, so the previous one is disposed to keep only one alive.
      menu.dispose();
    }
    MenuManager newMenuMgr = new MenuManager("NewPopupMenu");
    // The manager is disposed with the parent control; its listener is removed when the menu goes.
    DisposeListener mgrDisposer = new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        newMenuMgr.dispose();
      }
    };
    parent.addDisposeListener(mgrDisposer);
    menu = newMenuMgr.createContextMenu(parent);
    menu.addDisposeListener(new DisposeListener() {
      @Override
      public void widgetDisposed(DisposeEvent e) {
        if (!parent.isDisposed()) {
          parent.removeDisposeListener(mgrDisposer);
        }
      }
    });
    // The menu is filled from whatever if listed in the actionsList.
    this.actionsList = repopulateActionsList(actionsList);
    for (int i = 0; i < actionsList.size(); i++) {
      Object obj = actionsList.get(i);
      if (obj == null) {
        newMenuMgr.add(new Separator());
      } else if (obj instanceof Action) {
        newMenuMgr.add((Action) obj);
      } else if (obj instanceof IContributionItem) {
        // Types other than Action and IContributionItem are ignored.
        newMenuMgr.add((IContributionItem) obj);
      }
    }
    return menu;
  }

  /**
   * Get the menu for a menu.
   * 
   * @param parent The menu to get the menu for.
   * @return The created menu.
   */
  @Override
  public Menu getMenu(Menu parent) {
    // A little dance to get rid of the old menu
    if (menu != null) {
      menu.dispose();
    }
    // This variant fills the items directly, without a MenuManager.
    menu = new Menu(parent);
    // The menu is filled from whatever if listed in the actionsList.
    this.actionsList = repopulateActionsList(actionsList);
    for (int i = 0; i < actionsList.size(); i++) {
      Object action = actionsList.get(i);
      if (action == null) {
      	Separator sep = new Separator();
      	sep.fill(menu, -1);
      } else if (action instanceof Action) {
        // A new contribution item is created for each action on every call.
        ActionContributionItem cItem = new ActionContributionItem((Action)action);
        cItem.fill(menu, -1);
      } else if (action instanceof IContributionItem) {
        ((IContributionItem)action).fill(menu, -1);
      }
    }
    return menu;
  }
  
  /**
   * Clear the actions from the action list.
   */
  public void clearActions() {
    actionsList.clear();
  }
}
