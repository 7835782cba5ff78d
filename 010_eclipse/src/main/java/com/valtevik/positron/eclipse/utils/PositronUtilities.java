package com.valtevik.positron.eclipse.utils;

import com.valtevik.positron.eclipse.PositronPlugin;

import javax.inject.Inject;
import javax.inject.Singleton;

import lombok.experimental.UtilityClass;

import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.dialogs.PreferencesUtil;

/**
 * Re-usable utility class to get the active editor and open
 * the Positron preferences.
 * 
 */
@Singleton
@UtilityClass
public final class PositronUtilities {

  /**
   * Static field injection; stays null until the injector sets it, and getCurrentEditor depends on
   * it.
   */
  @Inject
  static IWorkbench workbench;

  /**
   * @return The active editor if there is one.
   */
  public static IEditorPart getCurrentEditor() {
    // While the workbench is closing, null is returned instead of querying the window.
    if (!workbench.isClosing()) {
      return workbench.getActiveWorkbenchWindow().getActivePage()
          .getActiveEditor();
    }
    return null;
  }

  /**
   * Open the preferences dialog and display a list of pages.
   *
   * @param shell  The shell to use.
   * @param mainPageID The id of main preference page.
   * @param pages  The ids of additional preference pages.
   */
  public static void showPreferences(Shell shell, String mainPageID, String[] pages) {
    // The main page ID is computed as a one-element array; the extra pages get the same plugin
    // prefix.
    PreferencesUtil.createPreferenceDialogOn(shell,
        computePreferencesPageID(mainPageID)[0], computePreferencesPageID(pages), null)
        .open();
  }

  /**
   * Computes the IDs for the given preferences pages.
   *
   * @param suffixes The suffixes for the preferences pages.
   * @return The IDs.
   */
  public static String[] computePreferencesPageID(String... suffixes) {
    // With plugin ID "a.b", suffix "chat" yields "a.b.preferences.chat"; no suffixes give an empty
    // array.
    String[] computedIDs = new String[suffixes.length];
    String pluginID = PositronPlugin.getPluginID();
    for (int i = 0; i < suffixes.length; i++) {
      StringBuilder computedID = new StringBuilder(pluginID);
      computedID.append(".preferences.").append(suffixes[i]);
      computedIDs[i] = computedID.toString();
    }
    return computedIDs;
  }
}
