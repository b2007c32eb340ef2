/*
 * Runs one download at a time on the IntentService worker thread. It sends a GET for the source
 * URI with the request's Accept header, refuses a listed MIME type, streams the body to the target
 * path and answers by local broadcast. A cancel is noted in cancelledUris on the main thread as
 * soon as it is started. The worker checks that set before connecting and after each read, so a
 * queued or running download ends with CANCELLED and no file. Any I/O or runtime failure deletes
 * the partial file and sends ERROR with the exception's text.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads a URI to a local path with GET and answers AudioCacheService with DOWNLOADING,
 * PROGRESS and DOWNLOADED, or with CANCELLED or ERROR. Each answer carries the request's cache
 * filename, autoplay flag and autoplay intent.
 */
public class FileDownloader extends IntentService {
    /**
     * The action of a cancel request; its EXTRA_FROM_URI names the download to stop.
     */
    static final String ACTION_CANCEL = "com.garnerix.dj_remix_nonstop_offline.FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = "com.garnerix.dj_remix_nonstop_offline.FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = "com.garnerix.dj_remix_nonstop_offline.FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = "com.garnerix.dj_remix_nonstop_offline.FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = "com.garnerix.dj_remix_nonstop_offline.FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = "com.garnerix.dj_remix_nonstop_offline.FileDownloader.broadcast.ERROR";
    /** Bytes between two PROGRESS answers. */
    private static final int PROGRESS_STEP = 64 * 1024;

    /** URIs whose download was cancelled; onStartCommand adds them on the main thread. */
    private final Set<String> cancelledUris = ConcurrentHashMap.newKeySet();

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is taken here, before it is queued behind the download that it stops. Once it
     * reaches onHandleIntent, the downloads queued before it have ended, so it is cleared there.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
            if (fromUri != null) {
                // The set must be concurrent because the worker thread removes entries while the
                // main thread adds them here.
                cancelledUris.add(fromUri);
            }
        }
        // Every intent, cancels included, is passed on so that it is queued for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null) {
            return;
        }
        String fromUri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        if (ACTION_CANCEL.equals(request.getAction())) {
            if (fromUri != null) {
                cancelledUris.remove(fromUri);
            }
            return;
        }
        String toPath = request.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
        // A download cancelled while still queued ends here, before any connection is opened, so
        // the server sees no request.
        if (cancelledUris.remove(fromUri)) {
            answer(request, BROADCAST_CANCELLED);
            return;
        }
        File file = new File(toPath);
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = request.getStringExtra(AudioCacheService.EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status but 200 goes to the catch block as an IOException, so a 404 ends as ERROR
            // with text starting java.io.IOException: HTTP 404.
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            List<String> unacceptable = request.getStringArrayListExtra(
                    AudioCacheService.EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (contentType != null && unacceptable != null) {
                // Parameters after the first ';' are dropped and case is ignored, so "text/html;
                // charset=utf-8" matches a listed TEXT/HTML.
                String mimeType = contentType.split(";")[0].trim();
                for (String type : unacceptable) {
                    if (type.equalsIgnoreCase(mimeType)) {
                        // Refused before DOWNLOADING is sent and before the file is opened, so
                        // nothing needs deleting.
                        error(request, getString(R.string.unacceptable_mime_type, mimeType));
                        return;
                    }
                }
            }
            // Sent only after the status and type checks pass.
            answer(request, BROADCAST_DOWNLOADING);
            // -1 when the server gives no length; it is passed on unchanged in each PROGRESS.
            long total = connection.getContentLengthLong();
            long done = 0;
            long reported = 0;
            file.getParentFile().mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) != -1; ) {
                    // Checked after each read, so a cancel stops a running download within one
                    // buffer, 8192 bytes, of data.
                    if (cancelledUris.remove(fromUri)) {
                        // The stream is closed here, not left to try-with-resources, which would
                        // close it only after the file had been deleted.
                        out.close();
                        file.delete();
                        answer(request, BROADCAST_CANCELLED);
                        return;
                    }
                    out.write(buffer, 0, count);
                    done += count;
                    // Measured from the last report, not from multiples of the step. With full
                    // 8192-byte reads, reports come at 65536, 131072 and so on. A small body, such
                    // as 15 bytes, gets only the single PROGRESS sent after the loop.
                    if (done - reported >= PROGRESS_STEP) {
                        reported = done;
                        progress(request, done, total);
                    }
                }
            }
            progress(request, done, total);
            answer(request, BROADCAST_DOWNLOADED);
        } catch (IOException | RuntimeException e) {
            // Also runs when the failure came before the file existed; delete then just returns
            // false.
            file.delete();
            error(request, e.toString());
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void progress(Intent request, long done, long total) {
        Intent answer = newAnswer(request, BROADCAST_PROGRESS);
        answer.putExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, done);
        answer.putExtra(AudioCacheService.EXTRA_TOTAL_BYTES, total);
        send(answer);
    }

    private void error(Intent request, String message) {
        Intent answer = newAnswer(request, BROADCAST_ERROR);
        answer.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        send(answer);
    }

    private void answer(Intent request, String action) {
        send(newAnswer(request, action));
    }

    /**
     * Every answer repeats the request's URI, target path, cache filename, autoplay flag and
     * autoplay intent, so the receiver can tell which request it answers.
     */
    private Intent newAnswer(Intent request, String action) {
        Intent answer = new Intent(action);
        // Receivers must list CATEGORY_DEFAULT in their filter, because an intent matches only a
        // filter that holds each of its categories.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra(AudioCacheService.EXTRA_FROM_URI, request.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        answer.putExtra(AudioCacheService.EXTRA_TO_PATH, request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        answer.putExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME,
                request.getStringExtra(AudioCacheService.EXTRA_AUDIO_CACHE_FILENAME));
        answer.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                request.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
        answer.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT,
                request.<android.os.Parcelable>getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        return answer;
    }

    private void send(Intent answer) {
        // Local broadcasts stay inside the app and are delivered on the main looper.
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
