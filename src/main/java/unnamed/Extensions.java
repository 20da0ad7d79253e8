package unnamed;

import java.util.Optional;

final class Extensions {

    /** The text after the last dot of a file name; empty when there is no dot. */
    static Optional<String> extensionOf(String name) {
        final int dot = name.lastIndexOf('.');
        // "a.tar.gz" gives "gz", ".bashrc" gives "bashrc", and "name." gives an empty string.
        return dot < 0 ? Optional.empty() : Optional.of(name.substring(dot + 1));
    }
}
