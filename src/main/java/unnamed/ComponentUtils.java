package unnamed;

import java.awt.Component;
import java.awt.Container;
import java.util.function.Consumer;

final class ComponentUtils {

    /** Visits c and, depth first, every component inside it. */
    static void walk(Component c, Consumer<Component> visitor) {
        // The parent is visited before its children; recursion goes as deep as the nesting.
        visitor.accept(c);
        if (c instanceof Container container) {
            for (var child : container.getComponents()) {
                walk(child, visitor);
            }
        }
    }
}
