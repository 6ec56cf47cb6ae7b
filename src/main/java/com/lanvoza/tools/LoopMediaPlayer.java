package com.lanvoza.tools;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.Log;

/**
 * Plays a raw resource over and over without a gap: the next player is prepared while the current
 * one plays and takes over when it completes.
 */
public class LoopMediaPlayer {

    private static final String LOGTAG = "IB-LoopMediaPlayer";

    private final Context context;
    private final int resId;
    private MediaPlayer currentPlayer;
    private MediaPlayer nextPlayer;

    public static LoopMediaPlayer create(Context context, int resId) {
        return new LoopMediaPlayer(context, resId);
    }

    private LoopMediaPlayer(Context context, int resId) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.resId = resId;

        currentPlayer = MediaPlayer.create(this.context, resId);
        if (currentPlayer == null) {
            // The resource cannot be played: nothing loops.
            Log.v(LOGTAG, "create: cannot play resource " + resId);
            return;
        }
        // create() returns a prepared player.
        currentPlayer.start();
        createNextPlayer();
    }

    /**
     * Stops the loop and frees both players. Call when the sound is no longer needed.
     */
    public void release() {
        if (currentPlayer != null) {
            currentPlayer.release();
            currentPlayer = null;
        }
        if (nextPlayer != null) {
            nextPlayer.release();
            nextPlayer = null;
        }
    }

    private void createNextPlayer() {
        nextPlayer = MediaPlayer.create(context, resId);
        if (nextPlayer == null) {
            currentPlayer.setLooping(true);
            return;
        }
        currentPlayer.setNextMediaPlayer(nextPlayer);
        currentPlayer.setOnCompletionListener(onCompletionListener);
    }

    private final MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mediaPlayer) {
            mediaPlayer.release();
            currentPlayer = nextPlayer;
            createNextPlayer();
        }
    };
}
