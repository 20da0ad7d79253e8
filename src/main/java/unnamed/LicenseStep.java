/*
 * Shows whether the license check reports a license and offers a button to enter a key. The step's
 * state follows the validation step and never fails on its own account.
 */
package unnamed;

import com.martiansoftware.chatkeeper.lib.LicenseCheck;
import com.martiansoftware.chatkeeper.lib.SyncSettings;

import javax.swing.JButton;
import javax.swing.JLabel;

/** Whether ChatKeeper is licensed, and what an unlicensed sync leaves out. */
class LicenseStep extends ChatKeeperWindow.Step {
    private final JLabel status = new JLabel();

    LicenseStep(ChatKeeperWindow window) {
        super(window, "License");
    }

    @Override
    void buildPanel(ContentPanel b) {
        final var enter = new JButton("Enter License Key…");
        enter.addActionListener(e -> {
            // apply reads the license check anew, so calling it here puts the check's current
            // answer on the label.
            Activation.requestActivation(enter);
            apply(settings);
        });
        b.addRow(status);
        b.addSpacer();
        b.addRow(ContentPanel.line(enter));
    }

    @Override
    void apply(SyncSettings s) {
        status.setText(LicenseCheck.getInstance().isLicensed() ? "ChatKeeper is licensed. Thank you!"
                : "<html>Without a license, ChatKeeper syncs only your first 30 conversations,<br>"
                + "with no date range and no images.</html>");
        setState(window.validationStep.stateFor(true));
    }
}
