package dev.jaltefen.vr;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start, not a test (the test run leaves it out): Robolectric plays Android's part,
 * and the GitHub stand-in serves the next version, 0.1.19. It starts the launcher, lets its
 * threads and main looper finish, and prints its screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherStart {
    @Test
    public void start() throws Exception {
        try (GitHub github = new GitHub("v0.1.19", GitHub.UPDATE.getPath())) {
            LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
            settle();
            System.out.println(screen(launcher));
        }
    }

    /** Waits for the copy and the updater's worker, and runs what they posted. */
    static void settle() throws InterruptedException {
        Game.await(() -> !ImportService.STATE.running && !Updater.STATE.busy);
    }

    /** The texts on the screen, each button with whether it is enabled, each check box with its tick. */
    static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getTitle() + "\n");
        walk(activity.findViewById(android.R.id.content), out);
        return out.toString();
    }

    private static void walk(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) walk(group.getChildAt(i), out);
        } else if (view instanceof CompoundButton) {
            CompoundButton box = (CompoundButton) view;
            out.append(box.isChecked() ? "[x] " : "[ ] ").append(box.getText()).append('\n');
        } else if (view instanceof Button) {
            Button button = (Button) view;
            out.append('[').append(button.getText()).append(']')
                    .append(button.isEnabled() ? "" : " (disabled)").append('\n');
        } else if (view instanceof TextView) {
            out.append(((TextView) view).getText()).append('\n');
        }
    }
}
