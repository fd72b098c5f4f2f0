/*
 * Tests configure the code under test through this file, on4today.conf in the public Downloads
 * directory; tests read it back to check what was saved.
 */
package com.pelvilio.authentication;

import android.os.Environment;

import java.io.File;
import java.nio.file.Files;

/** Test helper: on4today.conf in the host's Downloads folder. */
final class ConfigFile {

    static File file() {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // Creates the directory first so that writing does not fail where it does not yet exist.
        downloads.mkdirs();
        return new File(downloads, "on4today.conf");
    }

    static void write(String content) throws Exception {
        // Replaces the whole file, so each write leaves only the given content.
        Files.writeString(file().toPath(), content);
    }

    static String read() throws Exception {
        return Files.readString(file().toPath());
    }
}
