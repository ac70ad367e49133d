package com.synoza.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import fi.iki.elonen.NanoHTTPD;

/**
 * Serves the files of a folder on 127.0.0.1, on a port the system picks when the server starts.
 */
public class LocalWebServer extends NanoHTTPD {
    private final File rootFolder;

    public LocalWebServer(Context context, File rootFolder) {
        super("127.0.0.1", 0);
        this.rootFolder = rootFolder;
    }

    /** The base URL pages are appended to, e.g. "http://127.0.0.1:41234/". */
    public String getUrl() {
        return "http://127.0.0.1:" + getListeningPort() + "/";
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            File file = new File(rootFolder, session.getUri());
            // only files inside the folder
            if (file.isFile() && file.getCanonicalPath().startsWith(rootFolder.getCanonicalPath() + File.separator)) {
                return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()), new FileInputStream(file), file.length());
            }
        } catch (IOException e) {
            return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, e.getMessage());
        }
        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "Not found: " + session.getUri());
    }
}
