/*
 * Holds two strings, a summary and a content, as one immutable value.
 */
package com.martiansoftware.openai.chatgpt.types;

public record Thought(String summary, String content) {}
