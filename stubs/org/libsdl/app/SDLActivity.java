package org.libsdl.app;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/**
 * A plain stand-in for SDL's Java side, which loads SDL's native engine and the game's native
 * main: neither can run here. It only logs what the real one would load and pass.
 */
public class SDLActivity extends Activity {
    private static final String TAG = "SDL";

    /** The native libraries, in the order they are loaded. */
    protected String[] getLibraries() {
        return new String[] {"SDL2", "main"};
    }

    /** The arguments that the game's native main gets. */
    protected String[] getArguments() {
        return new String[0];
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        Log.i(TAG, "stand-in: would load " + Arrays.toString(getLibraries())
                + " and start main with " + Arrays.toString(getArguments()));
    }
}
