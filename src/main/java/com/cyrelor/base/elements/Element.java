/*
 * Plays one scene sound. The constructor reads the whole sound file from the bundle into memory.
 * Each start hands those bytes to a new MediaPlayer through the in-memory BytesSource. The
 * completion listener seeks back and restarts the same player while loopsLeft allows, so repeats
 * need no new player. Because start always releases any earlier player first, an element holds at
 * most one player. Volume and panning are applied when a player is created and again whenever the
 * volume changes.
 */
package com.cyrelor.base.elements;

import android.media.MediaDataSource;
import android.media.MediaPlayer;

import com.cyrelor.base.bundle.BundleSource;
import com.cyrelor.base.scene.SoundElement;
import com.cyrelor.base.sequence.StartCommand;
import com.cyrelor.base.sequence.StopCommand;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A page's sound at run time. The sound file is read (decrypted) from the bundle when the page
 * loads and played by a MediaPlayer when a sequence starts it. loops counts the extra plays; a
 * negative count loops until stopped.
 */
public class Element implements StartCommand.Startable, StopCommand.Stoppable, AudioElement {
    public final String id;
    private final SoundElement sound;
    /**
     * The whole sound file in memory. It stays null when loading failed, and start then plays
     * nothing.
     */
    private byte[] data;
    private MediaPlayer player;
    private float volume;
    /**
     * Plays still to come after the current one. It is reset from sound.loops on every start.
     */
    private int loopsLeft;
    /**
     * Set only when pause stopped a player that was playing, so resume restarts only what pause
     * interrupted.
     */
    private boolean pausedWhilePlaying;

    public Element(String sceneId, SoundElement sound, BundleSource source) {
        this.id = sound.id;
        this.sound = sound;
        this.volume = sound.volume;
        try (InputStream in = source.openFile(sceneId, sound.src)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies buffer by buffer until read returns -1 at the end of the stream.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            data = out.toByteArray();
        } catch (IOException e) {
            // A failed read leaves data null, so the page still loads and this sound stays silent.
            timber.log.Timber.w(e, "sound load failed: %s", sound.src);
        }
    }

    @Override
    public void start() {
        // Drops any earlier player and clears the paused flag, so a second start replays the sound
        // from the beginning.
        stop();
        if (data == null) {
            return;
        }
        loopsLeft = sound.loops;
        try {
            player = new MediaPlayer();
            player.setDataSource(new BytesSource(data));
            player.setOnCompletionListener(mp -> onCompletion());
            applyVolume();
            player.prepare();
            player.start();
        } catch (Exception e) {
            timber.log.Timber.w(e, "sound start failed: %s", sound.src);
            // Frees a player that failed partway through setup and sets it to null, so later pause
            // and resume calls do nothing.
            release();
        }
    }

    private void onCompletion() {
        if (player != null && loopsLeft != 0) {
            // A negative count is never decremented, so it loops until stop. With loops 2, the
            // first completion leaves 1 and replays, the second leaves 0 and replays, and the
            // third finds 0 and ends, giving three plays in all.
            if (loopsLeft > 0) loopsLeft--;
            player.seekTo(0);
            player.start();
        }
    }

    @Override
    public void stop() {
        pausedWhilePlaying = false;
        release();
    }

    @Override
    public void setVolume(float volume) {
        this.volume = volume;
        applyVolume();
    }

    /** Panning -1 (left) to 1 (right) lowers the other side. */
    private void applyVolume() {
        if (player != null) {
            // With panning 0.5 at volume 1, left is 0.5 and right is min(1, 1.5) = 1. With panning
            // 0, both sides are at full volume.
            final float left = volume * Math.min(1f, 1f - sound.panning);
            final float right = volume * Math.min(1f, 1f + sound.panning);
            player.setVolume(left, right);
        }
    }

    public void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
            pausedWhilePlaying = true;
        }
    }

    public void resume() {
        if (player != null && pausedWhilePlaying) {
            pausedWhilePlaying = false;
            player.start();
        }
    }

    public void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private static final class BytesSource extends MediaDataSource {
        private final byte[] data;

        BytesSource(byte[] data) {
            this.data = data;
        }

        @Override
        public int readAt(long position, byte[] buffer, int offset, int size) {
            // Returning -1 tells MediaPlayer that the read position is past the end of the data.
            if (position >= data.length) return -1;
            final int n = (int) Math.min(size, data.length - position);
            System.arraycopy(data, (int) position, buffer, offset, n);
            return n;
        }

        @Override
        public long getSize() {
            return data.length;
        }

        @Override
        public void close() {
        }
    }
}
