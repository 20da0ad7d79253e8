package unnamed;

import java.awt.Image;
import java.io.IOException;

import javax.imageio.ImageIO;

/** The application icon, from the resource icons/chatkeeper.png. */
public final class AppIcons {
    /**
     * Cached after the first load; a null result is cached too and never retried.
     */
    private static Image image;
    private static boolean loaded;

    /** Reads the icon; null when it is absent or unreadable. */
    public static Image loadIcon() {
        try (var in = AppIcons.class.getResourceAsStream("/icons/chatkeeper.png")) {
            return in == null ? null : ImageIO.read(in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Synchronized, so concurrent first calls read the resource only once.
     */
    public static synchronized Image appImage() {
        if (!loaded) {
            image = loadIcon();
            loaded = true;
        }
        return image;
    }

    /**
     * Loads the icon ahead of its first use.
     */
    public static void preload() {
        appImage();
    }
}
