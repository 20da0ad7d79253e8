package unnamed;

import java.awt.Desktop;
import java.net.URI;

import javax.swing.JButton;

/** A button that opens the mail program on a mailto: address; does nothing where that is not supported. */
public class FeedbackButton extends JButton {

    public FeedbackButton(String label, String mailto) {
        super(label);
        addActionListener(e -> {
            try {
                // Needs both desktop support and the MAIL action; otherwise a click does nothing.
                if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.MAIL)) {
                    // A malformed mailto makes URI.create throw; that, like any failure in mail,
                    // is caught and ignored.
                    Desktop.getDesktop().mail(URI.create(mailto));
                }
            } catch (Exception ignored) {
            }
        });
    }
}
