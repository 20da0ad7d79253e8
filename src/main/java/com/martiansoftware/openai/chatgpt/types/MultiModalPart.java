package com.martiansoftware.openai.chatgpt.types;

import java.util.Map;

/**
 * One element of a message's parts: a String, or a map with a content_type.
 */
public class MultiModalPart {

    private final Object part;

    MultiModalPart(Object part) {
        this.part = part;
    }

    /**
     * A String part is plain text; any other value is treated as a map, or as nothing.
     */
    public boolean isText() {
        return part instanceof String;
    }

    public String text() {
        return Conversation.str(part, Conversation.str(get("text"), ""));
    }

    /**
     * Calling equals on the constant means a string part, or a map without content_type, gives
     * false instead of throwing.
     */
    private boolean is(String type) {
        return type.equals(get("content_type"));
    }

    public boolean isImage() { return is("image_asset_pointer"); }
    public boolean isAudioTranscription() { return is("audio_transcription"); }
    public boolean isAudioAssetPointer() { return is("audio_asset_pointer"); }
    public boolean isRealTimeUserAudioVideoAssetPointer() { return is("real_time_user_audio_video_asset_pointer"); }

    /** The map's value under key; null for a string part. */
    public Object get(String key) {
        return part instanceof Map<?, ?> m ? m.get(key) : null;
    }
}
