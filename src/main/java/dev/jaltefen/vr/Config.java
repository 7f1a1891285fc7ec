package dev.jaltefen.vr;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The two option files, sh3vr.ini and sh3.ini, and their defaults. */
final class Config extends Options {
  /**
   * Stays unchanged for the object's life, so every read and write targets the same folder.
   */
  private final File folder;
  /**
   * Insertion order keeps unknown keys in the order they were read when writeVr appends them.
   */
  private final Map<String, String> vr = new LinkedHashMap<>();
  private final List<String> gameLines = new ArrayList<>();

  Config(Context context) {
    folder = GameFiles.folder(context);
    reload();
  }

  /** Re-reads both files and folds in options added since they were written (defaults marker). */
  void reload() {
    vr.clear();
    for (String line : lines(new File(folder, VR_INI))) {
      String[] kv = pair(line);
      if (kv != null) vr.put(kv[0], kv[1]);
    }
    gameLines.clear();
    // Kept as raw lines so comments, sections and order in the game's file survive set().
    gameLines.addAll(lines(new File(folder, GAME_INI)));
    newDefaults();
    foldDynamic();
  }

  /** The old "dynamic_cutscenes" toggle became "cutscenes" (strength). Translate once. */
  private void foldDynamic() {
    // Runs after newDefaults, since writeVr sets the defaults marker that newDefaults reads; this
    // write then drops the old key that writeVr carried forward as an unknown key.
    String value = vr.remove("dynamic_cutscenes");
    if (value == null) return;
    boolean off = "0".equals(value) || "false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value);
    String cutscenes = vr.get("cutscenes");
    // Only an "off" toggle with no cutscene strength, or strength 0, becomes strength "3"; an
    // explicit strength wins.
    if (off && (cutscenes == null || same(cutscenes, "0"))) vr.put("cutscenes", "3");
    try {
      writeVr();
    } catch (IOException ignored) {
    }
  }

  private static float number(String raw, float fallback) {
    if (raw != null) {
      try {
        return Float.parseFloat(raw.trim());
      } catch (NumberFormatException ignored) {
      }
    }
    return fallback;
  }

  /** Options added after the file was written take their recommended values. */
  private void newDefaults() {
    // No sh3vr.ini, or one with no pairs, has nothing to migrate; get() already returns fallbacks.
    if (vr.isEmpty()) return;
    int applied = 0;
    try {
      String marker = vr.get(DEFAULTS_KEY);
      if (marker != null) applied = Integer.parseInt(marker.trim());
    } catch (NumberFormatException ignored) {
    }
    // The marker is the highest migration step applied. writeVr always stores 8, so each step runs
    // once per file. An unparsable marker counts as 0 and reapplies all steps.
    if (applied >= DEFAULTS_VERSION) return;
    List<String> adopt = new ArrayList<>();
    if (applied < 3) adopt.addAll(Arrays.asList(DEFAULTS_0_1_3));
    if (applied < 5) {
      adopt.add("space_warp");
      adopt.add("ghost_hands");
      adopt.add("her_shadow");
    }
    for (String key : adopt)
      for (Option option : ALL)
        if (option.key.equals(key)) vr.put(key, option.fallback);
    // On the stronger headsets, an old resolution of 1.5 moves to 1.
    if (applied < 5 && STRONG_QUEST && Math.abs(number(vr.get("resolution"), 0) - 1.5f) < 0.001f) {
      vr.put("resolution", "1");
    }
    // The Performance page returns to its recommended values.
    if (applied < 6) {
      for (Option option : ALL) if (PERFORMANCE.equals(option.page)) vr.put(option.key, option.fallback);
      // The game threads option lives in sh3.ini, so it is written there, and only when it
      // differs.
      if (!get(GAME_THREADS).equals(GAME_THREADS.fallback)) {
        try { set(GAME_THREADS, GAME_THREADS.fallback); } catch (IOException ignored) { }
      }
    }
    // Grip-anywhere defaults to on.
    if (applied < 7) vr.put("grip_anywhere", "1");
    // Grip spot defaults to 3.
    if (applied < 8) vr.put("grip_spot", "3");
    try {
      writeVr();
    } catch (IOException ignored) {
    }
  }

  private static List<String> lines(File file) {
    try {
      return file.isFile() ? Files.readAllLines(file.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
    } catch (IOException e) {
      return new ArrayList<>();
    }
  }

  /** "key = value"; '#'/';' comments and a trailing ';' comment are stripped; section lines map to null. */
  private static String[] pair(String raw) {
    String line = raw.trim();
    if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) return null;
    int eq = line.indexOf('=');
    // No '=' or an empty key is not a pair.
    if (eq <= 0) return null;
    String value = line.substring(eq + 1).trim();
    int comment = value.indexOf(';');
    // The value is cut at the first ';', so a value can never contain one.
    if (comment >= 0) value = value.substring(0, comment).trim();
    return new String[] {line.substring(0, eq).trim(), value};
  }

  String get(Option option) {
    String value = null;
    if (GAME_INI.equals(option.file)) {
      for (String line : gameLines) {
        String[] kv = pair(line);
        // No break: with duplicate keys the last line wins.
        if (kv != null && kv[0].equals(option.key)) value = kv[1];
      }
    } else {
      value = vr.get(option.key);
    }
    if (value == null) return option.fallback;
    switch (option.kind) {
      case SWITCH:
        return ("0".equals(value) || "false".equalsIgnoreCase(value) || "off".equalsIgnoreCase(value)) ? "0" : "1";
      case NUMBER:
        try {
          float n = Float.parseFloat(value);
          // Out-of-range numbers fall back to the default rather than being clamped.
          return (n >= option.low && n <= option.high) ? format(n) : option.fallback;
        } catch (NumberFormatException e) {
          return option.fallback;
        }
      default:
        for (String choice : option.values)
          if (choice.equals(value) || same(choice, value)) return choice;
        return option.fallback;
    }
  }

  private static boolean same(String a, String b) {
    try {
      return Float.parseFloat(a) == Float.parseFloat(b);
    } catch (NumberFormatException e) {
      return false;
    }
  }

  void set(Option option, String value) throws IOException {
    if (GAME_INI.equals(option.file)) {
      int index = -1;
      for (int i = 0; i < gameLines.size(); i++) {
        String[] kv = pair(gameLines.get(i));
        // The last matching line is the one replaced, matching get().
        if (kv != null && kv[0].equals(option.key)) index = i;
      }
      String line = option.key + "=" + value;
      if (index >= 0) {
        gameLines.set(index, line);
      } else {
        gameLines.add(line);
      }
      write(GAME_INI, String.join("\n", gameLines) + "\n");
    } else {
      vr.put(option.key, value);
      writeVr();
    }
  }

  void step(Option option, int direction) throws IOException {
    float value = Float.parseFloat(get(option)) + direction * option.step;
    // Clamped to [low, high] first, then rounded to the nearest multiple of step: 0.9 with step
    // 0.25 gives round(3.6) = 4, so 1.0.
    value = Math.max(option.low, Math.min(option.high, value));
    // Snap onto the step grid.
    float snapped = Math.round(value / option.step) * option.step;
    set(option, format(snapped));
  }

  void recommended(String page) throws IOException {
    // A null page resets every page.
    for (Option option : ALL) if (page == null || page.equals(option.page)) vr.put(option.key, option.fallback);
    writeVr();
    // The game threads option is on the Performance page but in sh3.ini, so it is reset there.
    if ((page == null || page.equals(GAME_THREADS.page)) && !get(GAME_THREADS).equals(GAME_THREADS.fallback))
      set(GAME_THREADS, GAME_THREADS.fallback);
  }

  private void writeVr() throws IOException {
    StringBuilder out =
        new StringBuilder("# SH3 Quest VR options (the launcher's Options and the in-game VR menu write this file)\n");
    out.append("vr = ").append(get(VR)).append('\n');
    out.append(DEFAULTS_KEY).append(" = ").append(DEFAULTS_VERSION).append('\n');
    // Keeps the map's marker in step with the file, so a reload sees 8.
    vr.put(DEFAULTS_KEY, Integer.toString(DEFAULTS_VERSION));
    List<String> written = new ArrayList<>(Arrays.asList("vr", DEFAULTS_KEY));
    for (Option option : ALL) {
      out.append(option.key).append(" = ").append(get(option)).append('\n');
      written.add(option.key);
    }
    // Keys that no option knows are kept.
    for (Map.Entry<String, String> entry : vr.entrySet())
      if (!written.contains(entry.getKey())) out.append(entry.getKey()).append(" = ").append(entry.getValue()).append('\n');
    write(VR_INI, out.toString());
  }

  /** Called before a launch: write the VR file and the game threads setting. */
  void writeForGame(boolean enableVr) throws IOException {
    folder.mkdirs();
    vr.put("vr", enableVr ? "1" : "0");
    writeVr();
    // Write the recommended game threads value into the game's own file too.
    if (get(GAME_THREADS).equals(GAME_THREADS.fallback)) set(GAME_THREADS, GAME_THREADS.fallback);
  }

  private void write(String name, String content) throws IOException {
    folder.mkdirs();
    File target = new File(folder, name);
    // The target is replaced only after the whole content is in name.new; a failed write leaves
    // the old file in place.
    File temp = new File(folder, name + ".new");
    Files.write(temp.toPath(), content.getBytes(StandardCharsets.UTF_8));
    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
  }
}
