package com.martiansoftware.openai.chatgpt.types;

import java.util.List;

/** The JSON payload of a canvas create_textdoc or update_textdoc request. */
public record CanvasJson(String content, List<UpdateAction> updates) {

    /**
     * Fields keep the names of the payload's update entries.
     */
    public record UpdateAction(String pattern, String replacement) {}
}
