/*
 * Reads a ChatGPT export into Conversation objects, each wrapping the raw JSON map Moshi produced.
 * Accessors read values on demand through the map, list and str helpers. These fall back to empty
 * values or a default when a key is missing or has the wrong type, so malformed entries yield
 * defaults instead of exceptions. load finds conversations.json in a folder, as the file itself or
 * inside a zip, and read parses its top-level array. messages walks the mapping tree from
 * current_node to the root.
 */
package com.martiansoftware.openai.chatgpt.types;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.JsonDataException;
import com.squareup.moshi.JsonReader;
import com.squareup.moshi.Moshi;
import okio.Okio;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * One conversation of a ChatGPT export, over the map Moshi reads for it.
 */
public class Conversation {

    private static final String FILE = "conversations.json";
    /**
     * Reading as Object makes Moshi return JSON objects as Map, arrays as List and numbers as
     * Double.
     */
    private static final JsonAdapter<Object> adapter = new Moshi.Builder().build().adapter(Object.class);

    private final Map<String, Object> json;

    Conversation(Map<String, Object> json) {
        this.json = json;
    }

    /**
     * Loads every conversation of an export: a zip holding conversations.json at any depth, the
     * conversations.json file itself, or a folder holding it.
     */
    public static List<Conversation> load(Path export) throws IOException {
        // A folder without conversations.json stays a folder and reaches the final error.
        if (Files.isDirectory(export) && Files.isRegularFile(export.resolve(FILE))) export = export.resolve(FILE);
        String name = String.valueOf(export.getFileName());
        // The name must match conversations.json exactly, including case, while the .zip suffix
        // check ignores case.
        if (Files.isRegularFile(export) && name.equals(FILE)) {
            return read(Files.newInputStream(export));
        }
        if (Files.isRegularFile(export) && name.toLowerCase().endsWith(".zip")) {
            try (ZipInputStream zin = new ZipInputStream(Files.newInputStream(export))) {
                // The first entry named conversations.json, at the root or any depth, wins; later
                // ones are never read.
                for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                    if (e.getName().equals(FILE) || e.getName().endsWith("/" + FILE)) return read(zin);
                }
            }
            throw new IOException("No " + FILE + " found in " + export);
        }
        throw new IOException("Not a ChatGPT export (a .zip, a " + FILE + ", or a folder holding one): " + export);
    }

    @SuppressWarnings("unchecked")
    private static List<Conversation> read(InputStream in) throws IOException {
        List<Conversation> result = new ArrayList<>();
        try (JsonReader reader = JsonReader.of(Okio.buffer(Okio.source(in)))) {
            // The top level must be an array. An object there raises JsonDataException, and an
            // element that is not an object fails the Map cast; both become IOException.
            reader.beginArray();
            while (reader.hasNext()) result.add(new Conversation((Map<String, Object>) adapter.fromJson(reader)));
            reader.endArray();
        } catch (JsonDataException | ClassCastException e) {
            throw new IOException("Not a valid " + FILE + ": " + e.getMessage(), e);
        }
        return result;
    }

    public String title() {
        String t = str(json.get("title"), "");
        // A missing, non-string or blank title all give "Untitled".
        return t.isBlank() ? "Untitled" : t;
    }

    public String conversationId() {
        // Falls back to the "id" key, then to null.
        return str(json.get("conversation_id"), str(json.get("id"), null));
    }

    public Instant createTime() {
        return instant(json.get("create_time"));
    }

    public Instant updateTime() {
        return instant(json.get("update_time"));
    }

    /**
     * The messages of the current branch, root first: from current_node up through the parents.
     */
    public List<Message> messages() {
        Map<String, Object> mapping = map(json.get("mapping"));
        List<Message> result = new ArrayList<>();
        Object id = json.get("current_node");
        // The bound of mapping.size()+1 steps stops a parent cycle from looping forever. A missing
        // node maps to an empty map, whose absent parent ends the walk, and nodes without a
        // message map are passed over.
        for (int i = 0; id != null && i <= mapping.size(); i++) {
            Map<String, Object> node = map(mapping.get(id));
            if (node.get("message") instanceof Map<?, ?> m) result.add(new Message(map(m)));
            id = node.get("parent");
        }
        Collections.reverse(result);
        return result;
    }

    private static Instant instant(Object o) {
        // Times are seconds with a fraction; 12.3456 becomes round(12345.6) = 12346 ms. A
        // non-number gives null.
        return o instanceof Number n ? Instant.ofEpochMilli(Math.round(n.doubleValue() * 1000)) : null;
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> map(Object o) {
        // Anything that is not a map, null included, gives an immutable empty map.
        return o instanceof Map ? (Map<String, Object>) o : Map.of();
    }

    static List<?> list(Object o) {
        return o instanceof List<?> l ? l : List.of();
    }

    static String str(Object o, String absent) {
        return o instanceof String s ? s : absent;
    }
}
