/*
 * Reads a stream to its end in 4096-byte chunks and decodes all bytes as UTF-8 at once, so a
 * character split across two chunks stays whole. The stream is not closed here.
 */
package com.selnevo.solappen.activities.classes;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class InputStreamToString {

    public String convertStreamToString(InputStream is) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = is.read(buffer)) != -1) {
            // Only the bytes read in this pass are copied; the rest of the buffer still holds
            // older data.
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
