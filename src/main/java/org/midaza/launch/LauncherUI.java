package org.midaza.launch;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

/**
 * Minimalistic wrapper around a swing message dialog, providing an
 * error notification method.
 */
public class LauncherUI {
    
    static public void reportErrorUI(String message, String titleApp) {
        try {
            // Failure is ignored; the dialog then uses the default look.
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch(Throwable t) { }
        try {
            // Failures, such as running headless, are swallowed so reporting an error never
            // throws.
            JOptionPane.showMessageDialog(null, message, titleApp + " error", JOptionPane.ERROR_MESSAGE);
        } catch(Throwable t) {
            // The error couldn't be reported
        }
    }
}
