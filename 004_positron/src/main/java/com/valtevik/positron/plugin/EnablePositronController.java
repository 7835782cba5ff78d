package com.valtevik.positron.plugin;

/**
 * Interface for the controller that handles the enable/disable of the Positron plugin.
 * 
 *
 */
public interface EnablePositronController {
  
  /**
   * Reconfigure the other components after enabling the Positron plugin.
   */
  void reconfigurePositronUIComponents();
}
