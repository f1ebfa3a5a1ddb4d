/*
 * Reads and writes whole text files by name under context.getFilesDir() in UTF-8. Both methods
 * swallow every error, so a failed read gives an empty result and a failed write is silent.
 */
package com.up.ads.tool.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Text files in the app's private files folder.
 */
public class StringUtils {

    /** Returns "" when the file is missing or unreadable. */
    public static String getStringFromFile(Context context, String name) {
        try {
            File file = new File(context.getFilesDir(), name);
            if (!file.exists()) {
                return "";
            }
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Throwable e) {
            return "";
        }
    }

    public static void saveStringToFile(Context context, String name, String text) {
        // FileOutputStream without append truncates, so each save replaces the file's whole
        // content. Try-with-resources closes the stream even on error.
        try (FileOutputStream out = new FileOutputStream(new File(context.getFilesDir(), name))) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (Throwable ignored) {
        }
    }
}
