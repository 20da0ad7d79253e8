/*
 * Drives license activation through Swing dialogs: requestActivation asks for a key, turns away a
 * blank one, and reports whether LicenseCheck accepted it. showWelcome shows a fixed message for a
 * license that is already active.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.LicenseCheck;

import java.awt.Component;

import javax.swing.JOptionPane;

final class Activation {
    private static final String TITLE = "Activate ChatKeeper";

    /** Asks for a license key and tries to activate it. */
    static void requestActivation(Component parent) {
        // Returns null when the dialog is cancelled or closed, which ends here without any
        // message.
        final var key = JOptionPane.showInputDialog(parent, "Enter your ChatKeeper license key:", TITLE,
                JOptionPane.QUESTION_MESSAGE);
        if (key == null) {
            return;    // cancelled
        }
        if (key.isBlank()) {
            JOptionPane.showMessageDialog(parent, "Please enter a license key.", TITLE, JOptionPane.WARNING_MESSAGE);
            return;
        }
        // Surrounding spaces are stripped before the key is handed over, so a pasted "  ABC " is
        // activated as "ABC".
        if (LicenseCheck.getInstance().activate(key.strip())) {
            JOptionPane.showMessageDialog(parent, "Thank you! ChatKeeper is now licensed.", TITLE,
                    JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(parent, "Sorry, that license key was not accepted.", TITLE,
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    static void showWelcome(Component parent) {
        JOptionPane.showMessageDialog(parent, "Welcome back to ChatKeeper! Your license is active.", "ChatKeeper",
                JOptionPane.INFORMATION_MESSAGE);
    }
}
