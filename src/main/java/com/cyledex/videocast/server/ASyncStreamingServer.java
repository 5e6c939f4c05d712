package com.cyledex.videocast.server;

import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.http.server.AsyncHttpServer;
import com.koushikdutta.async.http.server.AsyncHttpServerRequest;
import com.koushikdutta.async.http.server.AsyncHttpServerResponse;
import com.koushikdutta.async.http.server.HttpServerRequestCallback;

import java.io.File;

/**
 * HTTP server the cast device fetches from. It listens from construction: GET /media, whatever
 * the query, answers the media file with its MIME type (Range requests included); any other path
 * answers the file of that name under wwwRoot.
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

    public ASyncStreamingServer(int port, String wwwRoot) {
        server.get("/media", new HttpServerRequestCallback() {
            @Override
            public void onRequest(AsyncHttpServerRequest request, AsyncHttpServerResponse response) {
                File media = new File(String.valueOf(mediaPath));
                if (!media.isFile()) {
                    response.code(404).end();
                    return;
                }
                if (mediaMimeType != null) {
                    response.getHeaders().set("Content-Type", mediaMimeType);
                }
                response.sendFile(media);
            }
        });
        // The lazy pattern matches the whole path, and only its leading "/" is stripped to name
        // the file under wwwRoot.
        server.directory("^/.*?", new File(wwwRoot));
        server.listen(asyncServer, port);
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
