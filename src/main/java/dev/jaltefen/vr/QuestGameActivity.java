package dev.jaltefen.vr;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;

import org.libsdl.app.SDLActivity;

/**
 * Runs the game through SDL, passing the game folder as its argument, and
 * asks Android for sound focus as a game.
 */
public final class QuestGameActivity extends SDLActivity {

    /** The intent extra holding the game folder. */
    static final String EXTRA_GAME_DIR = "game_dir";

    private static final String TAG = "JalteFenVR";
    /** Built once and reused for every request. */
    private AudioFocusRequest audioFocus;

    /**
     * SDLActivity loads these native libraries in this order, so SDL2 comes before main, which
     * links against it.
     */
    @Override
    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    /**
     * SDL passes these to the game's native main, and the only argument is the game folder.
     */
    @Override
    protected String[] getArguments() {
        String dir = getIntent() == null
                ? null : getIntent().getStringExtra(EXTRA_GAME_DIR);
        // Without the extra, fall back to the default game folder.
        if (dir == null) dir = GameFiles.folder(this).getPath();
        Log.i(TAG, "game folder " + dir);
        return new String[] {dir};
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Keep the screen on while playing.
        getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Ask again whenever the window regains focus.
        if (hasFocus) askForSound();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Focus is asked on every resume as well as on window focus, so either way back into the
        // game asks again.
        askForSound();
    }

    /** Requests audio focus for game audio and logs the answer. */
    private void askForSound() {
        AudioManager audio = (AudioManager) getSystemService(AUDIO_SERVICE);
        if (audio == null) return;
        if (audioFocus == null) {
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            // Not pausing when ducked lets the system lower the game's volume by itself. The
            // listener only logs, so losing focus stops nothing here.
            audioFocus = new AudioFocusRequest.Builder(
                            AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(attrs)
                    .setWillPauseWhenDucked(false)
                    .setOnAudioFocusChangeListener(change ->
                            Log.i(TAG, "sound focus: " + change))
                    .build();
        }
        // Any answer but granted is only logged, and the game keeps playing either way.
        int granted = audio.requestAudioFocus(audioFocus);
        Log.i(TAG, "sound focus asked: " + (granted
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED
                        ? "granted" : "not now (" + granted + ")"));
    }
}
