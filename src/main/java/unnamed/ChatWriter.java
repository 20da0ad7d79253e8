package unnamed;

import java.util.LinkedHashMap;
import java.util.Map;

/** The Markdown of one conversation, with the metadata that becomes its front matter. */
public class ChatWriter extends ContentBuilder {

    /**
     * Insertion order is kept, so the front matter lists keys in the order they were added.
     */
    private final Map<String, Object> metadata = new LinkedHashMap<>();

    public Map<String, Object> metadata() {
        return metadata;
    }
}
