package com.cyledex.videocast.server;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;

/**
 * HTTP server the cast device fetches from. It listens from construction: GET /media, whatever
 * the query, answers the media file with its MIME type; any other path answers the file of that
 * name under wwwRoot. Range requests are answered for both.
 */
public class ASyncStreamingServer {

    /**
     * Its own socket thread, so that stop closes the listening socket at once and the port is
     * free for the next server.
     */
    private final AsyncServer asyncServer = new AsyncServer();
    private final AsyncHttpServer server = new AsyncHttpServer();
    private volatile String mediaPath;
    private volatile String mediaMimeType;

    public ASyncStreamingServer(int port, final String wwwRoot) {
        server.get("/media", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                sendFile(response, new File(String.valueOf(mediaPath)), mediaMimeType);
            }
        });
        server.get("/.*", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                sendFile(response, new File(wwwRoot, request.getPath()), null);
            }
        });
        server.listen(asyncServer, port);
    }

    /**
     * Without a MIME type, the server takes it from the file name.
     */
    private static void sendFile(AsyncHttpServerResponse response, File file, String mimeType) {
        if (!file.isFile()) {
            response.code(404).end();
            return;
        }
        if (mimeType != null) {
            response.getHeaders().set("Content-Type", mimeType);
        }
        response.sendFile(file);
    }

    public void setMediaPath(String mediaPath) {
        this.mediaPath = mediaPath;
    }

    public void setMediaMimeType(String mediaMimeType) {
        this.mediaMimeType = mediaMimeType;
    }

    public void stop() {
        server.stop();
        asyncServer.stop(true);
    }
}
