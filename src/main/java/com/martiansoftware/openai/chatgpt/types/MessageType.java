package com.martiansoftware.openai.chatgpt.types;

/** What kind of message this is, as a map key: who wrote it, its content type, and to whom. */
public record MessageType(String realAuthor, String contentType, String recipient) {}
