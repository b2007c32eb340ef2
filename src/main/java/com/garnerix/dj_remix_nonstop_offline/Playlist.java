/*
 * Holds a playlist's header fields and its ordered tracks, and the two ways of getting one on a
 * worker thread: PlaylistLoader stores it in a private app file and reads it back, while
 * PlaylistExpander builds it from parallel resource arrays. Both keep a volatile state that
 * another thread may set to CANCELLED. They check it between tracks, return null once cancelled,
 * and their own end states never replace CANCELLED. The file holds the saved time, six header
 * strings, a track count and four strings per track, and reading must follow that write order
 * exactly.
 */
package com.garnerix.dj_remix_nonstop_offline;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its header fields and its tracks. PlaylistLoader reads and writes it as a private
 * file; PlaylistExpander builds it from the string arrays of the resources.
 */
public class Playlist {
    final String id;
    final String title;
    String description;
    String source;
    String category;
    String options;
    /**
     * Kept in order; both the file format and the expander preserve it.
     */
    final List<AudioItem> tracks = new ArrayList<>();

    Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /** Writes a string that may be null. */
    private static void writeString(DataOutputStream out, String value) throws IOException {
        // A leading flag marks null, since writeUTF cannot take null. writeUTF also throws
        // UTFDataFormatException for a string over 65535 encoded bytes, which writePlaylist turns
        // into FAILED.
        out.writeBoolean(value != null);
        if (value != null) {
            out.writeUTF(value);
        }
    }

    /**
     * The counterpart of writeString: a false flag reads back as null, so null survives the round
     * trip.
     */
    private static String readString(DataInputStream in) throws IOException {
        return in.readBoolean() ? in.readUTF() : null;
    }

    /**
     * Reads and writes a playlist file: the saved time first, so that readHeader can check the
     * age before readPlaylist reads the whole file. The services set state to CANCELLED from the
     * main thread.
     */
    static class PlaylistLoader {
        enum LoaderState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile so that a CANCELLED set from the main thread is seen by the worker at its next
         * check.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /**
         * Filled by readHeader from the file, or by writePlaylist with the time of writing in
         * milliseconds.
         */
        long savedTimestamp;
        private Playlist playlist;
        /**
         * The name readHeader was given; readPlaylist opens this same name, so readHeader must be
         * called first.
         */
        private String name;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the private file's saved time. A missing file throws FileNotFoundException. */
        void readHeader(Context context, String name) throws IOException {
            state = LoaderState.RUNNING;
            this.name = name;
            try (DataInputStream in = open(context)) {
                // On success the state stays RUNNING, ready for readPlaylist.
                savedTimestamp = in.readLong();
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /** Reads the file whose header readHeader read; null when cancelled. */
        Playlist readPlaylist(Context context) throws IOException {
            try (DataInputStream in = open(context)) {
                // Skips the saved time, which readHeader already read.
                in.readLong();
                // Java evaluates arguments left to right, so the first string read becomes the id
                // and the second the title, matching the write order.
                Playlist read = new Playlist(readString(in), readString(in));
                read.description = readString(in);
                read.source = readString(in);
                read.category = readString(in);
                read.options = readString(in);
                // A count of zero or less reads no tracks.
                for (int count = in.readInt(); count > 0; count--) {
                    // Checked before each track; on cancel the partly read playlist is dropped and
                    // the state stays CANCELLED.
                    if (isCancelled()) {
                        return null;
                    }
                    read.tracks.add(new AudioItem(readString(in), readString(in),
                            readString(in), readString(in)));
                }
                finish();
                return read;
            } catch (IOException e) {
                fail();
                throw e;
            }
        }

        /** Writes the playlist to the private file with the time now. */
        void writePlaylist(Context context, String name) throws IOException {
            state = LoaderState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(
                    new BufferedOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE)))) {
                // Taken just before writing, so savedTimestamp equals the time stored in the file.
                savedTimestamp = System.currentTimeMillis();
                out.writeLong(savedTimestamp);
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.description);
                writeString(out, playlist.source);
                writeString(out, playlist.category);
                writeString(out, playlist.options);
                // The count goes first so that readPlaylist knows how many groups of four strings
                // follow.
                out.writeInt(playlist.tracks.size());
                for (AudioItem item : playlist.tracks) {
                    writeString(out, item.title);
                    writeString(out, item.path);
                    writeString(out, item.description);
                    writeString(out, item.type);
                }
                finish();
            } catch (IOException e) {
                // A failure part way can leave a partly written file; the exception is rethrown
                // after the state is set.
                fail();
                throw e;
            }
        }

        private DataInputStream open(Context context) throws IOException {
            return new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
        }

        /**
         * finish and fail leave CANCELLED in place, so a cancel set while the work ran is still
         * visible after it ends.
         */
        private void finish() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FINISHED;
            }
        }

        private void fail() {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.FAILED;
            }
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }

    /**
     * Builds a new playlist from the tracks' files, titles, descriptions and types, the four
     * arrays being read at the same index. The header fields are carried over by the caller.
     */
    static class PlaylistExpander {
        private final String id;
        private final String title;
        String description;
        String source;
        String category;
        String options;
        /**
         * Empty by default, so expand before setTracks yields a playlist with header fields only.
         */
        private String[] files = new String[0];
        private String[] titles;
        private String[] descriptions;
        private String[] types;
        /**
         * Uses PlaylistLoader's states; this class sets only PENDING, RUNNING, FINISHED and
         * CANCELLED.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /**
         * Returns this for chaining. titles, descriptions and types must each be at least as long
         * as files, since expand reads them at every index of files.
         */
        PlaylistExpander setTracks(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.types = types;
            return this;
        }

        /** Returns the new playlist, or null once cancelled. */
        Playlist expand() {
            // A cancel before the start returns at once and leaves the state CANCELLED.
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            Playlist expanded = new Playlist(id, title);
            expanded.description = description;
            expanded.source = source;
            expanded.category = category;
            expanded.options = options;
            for (int i = 0; i < files.length; i++) {
                if (isCancelled()) {
                    return null;
                }
                // The arguments go in the order title, path, description, type, the same order
                // readPlaylist uses.
                expanded.tracks.add(new AudioItem(titles[i], files[i], descriptions[i], types[i]));
            }
            state = PlaylistLoader.LoaderState.FINISHED;
            return isCancelled() ? null : expanded;
        }

        /**
         * Only sets the state; a running expand sees it at its next check.
         */
        void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }
    }
}
