/*
 * Builds the launcher screen in code: a vertical list inside a scroll view, which show() clears
 * and fills again from Config, the folder check and the shared states of ImportService and
 * Updater. A picker answers through onActivityResult, which starts ImportService. A half-second
 * poll on the main thread then tracks the copy and the update, checks the folder again when a copy
 * ends, and stops once neither runs. Option taps go through change(), which writes the files,
 * reports an IOException as a toast and rebuilds the screen. Play writes the files for the game
 * first and only then starts QuestGameActivity.
 */
package dev.jaltefen.vr;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.util.Arrays;

/** The app's start: the game folder and its check, the copies, Play, the options and updates. */
public final class LauncherActivity extends Activity {
    /**
     * Request codes let onActivityResult tell the pickers apart; it matches only PICK_ZIP and
     * PICK_SAVES, so any other code starts a folder copy.
     */
    private static final int PICK_FOLDER = 1;
    private static final int PICK_ZIP = 2;
    private static final int PICK_SAVES = 3;

    /**
     * Bound to the main looper, so poll runs on the UI thread, where it may change views.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance, so removeCallbacks in poll and onPause cancels exactly the
     * postings made with it.
     */
    private final Runnable poll = this::poll;
    private LinearLayout screen;
    private TextView progress;
    private TextView update;
    private Config config;
    /**
     * Null when the check threw; Play is then disabled.
     */
    private GameFiles.Check check;
    private String checked = "";
    /**
     * Whether a copy was starting or running at the last poll; it disables the three copy buttons
     * and picks what fill shows.
     */
    private boolean copying;

    /** A change to the option files. */
    private interface Change {
        /**
         * Lets change() wrap writes that throw IOException, which a Runnable cannot.
         */
        void run() throws IOException;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        screen = new LinearLayout(this);
        screen.setOrientation(LinearLayout.VERTICAL);
        screen.setPadding(32, 32, 32, 32);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
        // Only the empty container is built here; onResume reloads the config and fills the
        // screen.
        config = new Config(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The game's VR menu writes the same file.
        config.reload();
        // Not while a copy writes into the folder, whose check may move a nested game up.
        if (!ImportService.STATE.starting && !ImportService.STATE.running) recheck();
        show();
        Updater.maybeCheck(this, this::show);
        // Restarts the loop that onPause stopped, in case a copy or an update is still busy.
        poll();
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(poll);
    }

    private void recheck() {
        try {
            check = GameFiles.check(this);
            checked = check.summary();
        } catch (IOException e) {
            check = null;
            checked = "The game folder could not be checked: " + e.getMessage();
        }
    }

    /** Builds the screen again from the files and the states. */
    private void show() {
        // Every view is made anew, so progress and update point to fresh TextViews after each
        // rebuild, and fill needs show to have run once.
        screen.removeAllViews();
        text("Game folder (the game can also be copied there over USB):\n" + GameFiles.folder(this));
        text(checked);
        button(screen, "Copy the game from a folder", !copying,
                v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_FOLDER));
        button(screen, "Copy the game from a .zip", !copying, v -> startActivityForResult(
                new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                        .setType("application/zip"), PICK_ZIP));
        button(screen, "Copy the saves from a folder", !copying,
                v -> startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), PICK_SAVES));
        progress = text("");
        CheckBox vr = new CheckBox(this);
        vr.setText(Options.VR.label + "\n" + Options.VR.help);
        // The box is checked before its listener is set, so a rebuild does not write the option
        // back.
        vr.setChecked("1".equals(config.get(Options.VR)));
        vr.setOnCheckedChangeListener((box, on) -> change(() -> config.set(Options.VR, on ? "1" : "0")));
        screen.addView(vr);
        // Enabled only when the check ran without an error and reports the game ready.
        button(screen, "Play", check != null && check.ready(), v -> play());
        for (String page : Options.PAGES) {
            text("\n" + page);
            for (Options.Option option : Options.ALL) if (option.page.equals(page)) option(option);
            // GAME_THREADS is added after the page's options from ALL, on the page that it names.
            if (page.equals(Options.GAME_THREADS.page)) option(Options.GAME_THREADS);
            button(screen, "Recommended", true, v -> change(() -> config.recommended(page)));
        }
        update = text("\n");
        button(screen, "Check for updates", true, v -> {
            Updater.check(this, this::show);
            poll();
        });
        // A tag such as "v0.1.19" gives the button "Install 0.1.19", since substring(1) drops the
        // first character.
        String tag = Updater.STATE.tag;
        if (tag != null) {
            button(screen, "Install " + tag.substring(1), true, v -> {
                Updater.download(this, this::show);
                poll();
            });
        }
        CheckBox automatic = new CheckBox(this);
        automatic.setText("Check for updates automatically");
        automatic.setChecked(Updater.automatic(this));
        // Written through Updater, not change(), so ticking it does not rebuild the screen.
        automatic.setOnCheckedChangeListener((box, on) -> Updater.setAutomatic(this, on));
        screen.addView(automatic);
        fill();
    }

    /** An option's label, value and help; a tap moves a switch or a choice on, a number has - and +. */
    private void option(Options.Option option) {
        String value = config.get(option);
        // at is the index of the stored value among option.values, or -1 for a NUMBER or a value
        // not in the list; such a value is shown raw with its unit and gets - and +.
        int at = option.kind == Options.Kind.NUMBER ? -1 : Arrays.asList(option.values).indexOf(value);
        TextView row = text(option.label + ": " + (at < 0 ? value + " " + option.unit : option.names[at])
                + (option.help.isEmpty() ? "" : "\n" + option.help)
                + (option.nextStart ? "\nTakes effect the next time the game starts." : ""));
        if (at >= 0) {
            // Cycles through the values; with values {"0","1"} and "1" stored, a tap writes
            // values[(1+1)%2], that is "0".
            row.setOnClickListener(v -> change(() ->
                    config.set(option, option.values[(at + 1) % option.values.length])));
            return;
        }
        // A horizontal row (LinearLayout's default) added to screen under the label.
        LinearLayout steps = new LinearLayout(this);
        button(steps, "-", true, v -> change(() -> config.step(option, -1)));
        button(steps, "+", true, v -> change(() -> config.step(option, +1)));
        screen.addView(steps);
    }

    private void play() {
        // The game starts only if the files were written, because change() returns false on an
        // IOException.
        if (change(() -> config.writeForGame("1".equals(config.get(Options.VR))))) {
            startActivity(new Intent(this, QuestGameActivity.class)
                    .putExtra(QuestGameActivity.EXTRA_GAME_DIR, GameFiles.folder(this).getPath()));
        }
    }

    /** Makes the change and shows the screen again; false, and a word, when it could not be written. */
    private boolean change(Change change) {
        boolean done = true;
        try {
            change.run();
        } catch (IOException e) {
            done = false;
            Toast.makeText(this, "Not written: " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
        // The screen is rebuilt even after a failure, so it shows what is actually stored.
        show();
        return done;
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        // A cancelled pick, or a result without an address, starts nothing.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        ImportService.start(this, data.getData(), request == PICK_ZIP ? ImportService.MODE_ZIP
                : request == PICK_SAVES ? ImportService.MODE_SAVES : ImportService.MODE_FOLDER);
        // Poll notices the starting copy at once and disables the copy buttons.
        poll();
    }

    /** Every half second while a copy or an update runs; the check again when a copy ends. */
    private void poll() {
        // Removes any pending posting, so calls from onResume, the buttons and poll itself never
        // run two loops at once.
        handler.removeCallbacks(poll);
        boolean now = ImportService.STATE.starting || ImportService.STATE.running;
        // Rebuilds only when copying changes; when a copy ends, the folder is checked again first,
        // so the summary and Play reflect the copied files.
        if (now != copying) {
            copying = now;
            if (!now) recheck();
            show();
        }
        fill();
        // Posts again every 500 ms while a copy runs or the updater is busy; otherwise the loop
        // ends here.
        if (now || Updater.STATE.busy) handler.postDelayed(poll, 500);
    }

    /** The copy's and the updater's progress. */
    private void fill() {
        ImportService.State copy = ImportService.STATE;
        // While copying this shows "step: percent%" and any detail line; afterwards it shows the
        // failure, else the done message, else nothing.
        progress.setText(copying ? copy.step + ": " + copy.percent + "%" + (copy.detail.isEmpty() ? "" : "\n" + copy.detail)
                : copy.failure != null ? copy.failure : copy.done != null ? copy.done : "");
        int percent = Updater.STATE.percent;
        // A negative percent is left out, so only the updater's status text shows.
        update.setText("\n" + Updater.status(this) + (percent >= 0 ? " " + percent + "%" : ""));
    }

    private TextView text(String text) {
        TextView view = new TextView(this);
        view.setText(text);
        screen.addView(view);
        return view;
    }

    private void button(ViewGroup parent, String label, boolean enabled, View.OnClickListener click) {
        Button button = new Button(this);
        button.setText(label);
        button.setEnabled(enabled);
        button.setOnClickListener(click);
        parent.addView(button);
    }
}
