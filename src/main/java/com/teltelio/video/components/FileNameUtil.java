package com.teltelio.video.components;

/**
 * Builds the file names of downloaded videos.
 */
public final class FileNameUtil {

    /**
     * The prefix with every run of characters other than letters, digits, CJK, '.', '_' and '-'
     * replaced by '_', then "_" and the current time in milliseconds; "video_" and the time when
     * the prefix is blank.
     */
    public static String buildMp4Name(String prefix) {
        long now = System.currentTimeMillis();
        if (prefix == null || prefix.trim().isEmpty()) return "video_" + now + ".mp4";
        String clean = prefix.replaceAll("[^a-zA-Z0-9\\u4e00-\\u9fa5._-]+", "_");
        return clean + "_" + now + ".mp4";
    }
}
