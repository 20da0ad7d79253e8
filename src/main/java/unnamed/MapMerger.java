package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapMerger {

    /** Keeps a list under key and adds value to it unless it is already there. */
    @SuppressWarnings("unchecked")
    public static void addValue(Map<String, Object> map, String key, Object value) {
        // Whatever is already under key must be a List, else ClassCastException; insertion order
        // is kept.
        List<Object> list = (List<Object>) map.computeIfAbsent(key, k -> new ArrayList<>());
        if (!list.contains(value)) list.add(value);
    }
}
