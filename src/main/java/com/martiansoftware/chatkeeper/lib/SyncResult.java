package com.martiansoftware.chatkeeper.lib;

import java.util.List;

/**
 * What a sync did: conversation titles by outcome, and image file names.
 */
public record SyncResult(SyncSettings settings, List<String> synced, List<String> unchanged, List<String> skipped,
        List<String> ignored, List<String> excluded, List<String> filtered, List<String> failed,
        List<String> syncedImages, List<String> unchangedImages) {
}
