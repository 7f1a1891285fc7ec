/*
 * Describes every setting as an immutable Option: the ini file and key it is stored under, the
 * page it appears on, its kind, its display texts with their stored values or its slider range,
 * step and unit, its default as stored text, whether a change waits for the next start, and its
 * help line. The helpers sw, choice and number fill in the shared parts (the VR_INI file, no
 * next-start flag, On/Off as "1"/"0") and call the private constructor. ALL lists the options
 * grouped in the same page order as PAGES. VR and GAME_THREADS are built apart from ALL, and
 * GAME_THREADS is the one stored in GAME_INI.
 */
package dev.jaltefen.vr;

import android.os.Build;

import java.util.Locale;

/**
 * The options: the file each lives in, its key, its page, what it says about
 * itself and how it is changed (which value means what, a slider's step and
 * unit, whether a change needs the next start).
 */
class Options {

    /** Pages, in the order they are shown. */
    static final String PERFORMANCE = "Performance";
    /**
     * Pages are plain strings, and Option.page holds one of these same constants.
     */
    static final String VIEW = "View";
    static final String COMFORT = "Comfort";
    static final String POINTER = "Pointer";
    static final String HANDS = "Hands and weapons";
    static final String VIBRATION = "Vibration";
    /**
     * ALL groups its options in this same order, from Performance through to Vibration, so walking
     * ALL visits the pages as listed here.
     */
    static final String[] PAGES =
            {PERFORMANCE, VIEW, COMFORT, POINTER, HANDS, VIBRATION};

    // File names.
    static final String GAME_INI = "sh3.ini";
    /**
     * Every option made by sw, choice or number is stored in VR_INI. The VR switch and refresh_hz
     * also name VR_INI directly; GAME_THREADS names GAME_INI.
     */
    static final String VR_INI = "sh3vr.ini";

    // Keys.
    static final String DEFAULTS_KEY = "defaults";

    /**
     * Used as the space_warp switch's default, so through sw it becomes the stored text "0" (Off).
     */
    static final boolean SPACE_WARP_ON = false;
    /** The default refresh rate in Hz. */
    static final String REFRESH_DEFAULT = "120";
    /**
     * Each entry here is the key of an option in ALL (sharpen, turn and so on). They span the
     * Performance, View and Comfort pages.
     */
    static final String[] DEFAULTS_0_1_3 =
            {"sharpen", "film_grain", "drifting_fog", "brightness", "contrast",
                    "saturation", "dark_edges", "smooth_edges", "turn", "vignette"};

    /** Version of the stored defaults. */
    static final int DEFAULTS_VERSION = 8;

    /** True on the headsets with the stronger hardware, by device code name. */
    static final boolean STRONG_QUEST = "eureka".equals(Build.DEVICE)
            || "panther".equals(Build.DEVICE);

    /** VR on or off: off plays the game flat on a big screen. */
    static final Option VR = new Option(VR_INI, "vr", "VR", VIEW, Kind.SWITCH,
            new String[]{"On", "Off"}, new String[]{"1", "0"}, 0f, 0f, 0f, "",
            "1", false,
            "Off plays the game flat on a big screen (also tells a problem "
            + "with the game from a problem with VR).");

    /** How an option's value is kept and changed. */
    enum Kind { SWITCH, CHOICE, NUMBER }

    /**
     * One setting's full description. All fields are final, but names and values are arrays held
     * by reference: changing an element would change the option for every reader.
     */
    static final class Option {
        /**
         * Either GAME_INI or VR_INI; this decides which ini file the key and value belong to.
         */
        final String file;
        /**
         * The name the value is stored under inside that file, such as "refresh_hz" or "cores".
         */
        final String key;
        /**
         * The short text shown for the option, separate from the longer help text.
         */
        final String label;
        /**
         * One of the page constants above, e.g. PERFORMANCE for resolution.
         */
        final String page;
        /**
         * Selects which of the fields below apply: SWITCH and CHOICE use names, values and
         * fallback; NUMBER uses low, high, step, unit and fallback.
         */
        final Kind kind;
        /**
         * Switches also fill this, with {"On", "Off"}. NUMBER options leave it null, so check kind
         * before reading it.
         */
        final String[] names;   // CHOICE: the choice texts
        /**
         * Parallel to names: names[i] is shown for the stored text values[i]. For switches "1"
         * stands for On and "0" for Off.
         */
        final String[] values;  // CHOICE: the value each text stands for
        /**
         * Set to 0 for SWITCH and CHOICE. For NUMBER, low and high bound the slider, e.g. 120 to
         * 220 for player_height_cm.
         */
        final float low;        // NUMBER: the slider's range ...
        final float high;
        /**
         * The slider's increment. resolution runs 0.6 to 1.5 in steps of 0.05, giving 18 steps and
         * 19 positions.
         */
        final float step;
        /**
         * An empty string for switches and choices. Numbers use texts such as "x", "cm", "%" or
         * "deg/s".
         */
        final String unit;      // NUMBER: shown after the value
        /**
         * The default in the same text form as the stored value. For switches and choices it is
         * one of values (e.g. "2" for foveation). For numbers it is the output of format, e.g.
         * 1.4f becomes "1.4".
         */
        final String fallback;  // the default value
        /**
         * Marks an option whose change needs the next start. refresh_hz and GAME_THREADS set it to
         * true; sw, choice and number pass false.
         */
        final boolean nextStart;
        /**
         * May be empty: several options, such as snap_degrees, pass "".
         */
        final String help;

        /**
         * Private, so options come only from this class's static fields and helpers. Every
         * argument is stored as given, with no checks on ranges or on names and values matching in
         * length.
         */
        private Option(String file, String key, String label, String page,
                Kind kind, String[] names, String[] values,
                float low, float high, float step, String unit,
                String fallback, boolean nextStart, String help) {
            this.file = file;
            this.key = key;
            this.label = label;
            this.page = page;
            this.kind = kind;
            this.names = names;
            // The arrays are kept as passed in. sw builds fresh On/Off arrays for each switch,
            // while index choices share the names array the caller passed.
            this.values = values;
            this.low = low;
            this.high = high;
            this.step = step;
            this.unit = unit;
            this.fallback = fallback;
            this.nextStart = nextStart;
            this.help = help;
        }
    }

    /**
     * Turns a boolean default into the stored text: true gives "1", which values pairs with "On"
     * at index 0; false gives "0".
     */
    private static Option sw(String key, String label, String page,
            boolean fallback, String help) {
        // Every switch made here shares the same layout as the VR option: On/Off shown, "1"/"0"
        // stored, and zero slider fields.
        return new Option(VR_INI, key, label, page, Kind.SWITCH,
                new String[]{"On", "Off"}, new String[]{"1", "0"}, 0f, 0f, 0f, "",
                fallback ? "1" : "0", false, help);
    }

    /**
     * The caller must give names and values of equal length, and a fallback that is one of values.
     * Nothing here checks either.
     */
    private static Option choice(String key, String label, String page,
            String[] names, String[] values, String fallback, String help) {
        // Slider fields are zeroed because a CHOICE is edited by picking from names, not by
        // sliding.
        return new Option(VR_INI, key, label, page, Kind.CHOICE, names, values,
                0f, 0f, 0f, "", fallback, false, help);
    }

    /** A CHOICE whose texts stand for their own index. */
    private static Option choice(String key, String label, String page,
            String[] names, int fallback, String help) {
        // Builds the stored texts "0" to "n-1". For foveation's five names this gives "0" to "4",
        // so a fallback of 2 is stored as "2" and shown as "Medium".
        String[] values = new String[names.length];
        for (int i = 0; i < names.length; i++) values[i] = Integer.toString(i);
        // The int fallback is not range-checked against names.length; it is turned into text and
        // passed on like any other default.
        return choice(key, label, page, names, values,
                Integer.toString(fallback), help);
    }

    /**
     * A NUMBER has no names or values, so both are null; only low, high, step and unit describe
     * how it is edited.
     */
    private static Option number(String key, String label, String page,
            float low, float high, float step, String unit, float fallback,
            String help) {
        // The float default is turned into text through format so that it reads like a stored
        // value, e.g. 165f becomes "165" and 0.05f (not a default here) would become "0.05".
        return new Option(VR_INI, key, label, page, Kind.NUMBER, null, null,
                low, high, step, unit, format(fallback), false, help);
    }

    /** Shortest text for a value: whole numbers without a point, others to at most four decimals. */
    static String format(float value) {
        // Whole values lose the decimal point: 120f gives "120" and -0f gives "0". Infinite values
        // also pass this test, and the int cast then saturates at Integer.MAX_VALUE or MIN_VALUE.
        // NaN fails the test and goes on to the format below as "NaN".
        if (value == Math.rint(value)) return Integer.toString((int) value);
        // Locale.US fixes '.' as the decimal separator on any device locale, which the trimming
        // below depends on. Rounding happens here: 1.4f, stored as 1.39999998..., prints as
        // "1.4000".
        String s = String.format(Locale.US, "%.4f", value);
        while (s.endsWith("0")) s = s.substring(0, s.length() - 1);
        // Needed when the value is not whole but rounds to one at four decimals. For 2.99999f the
        // format gives "3.0000", the zeros trim to "3.", and this step leaves "3".
        if (s.endsWith(".")) s = s.substring(0, s.length() - 1);
        // Non-whole values keep at most four decimals, with no trailing zeros: "1.4000" is
        // returned as "1.4".
        return s;
    }

    /** Every option with its default, page by page. */
    static final Option[] ALL = {
            // Performance first.
            new Option(VR_INI, "refresh_hz", "Refresh rate", PERFORMANCE,
                    Kind.CHOICE, new String[]{"72 Hz", "80 Hz", "90 Hz", "120 Hz"},
                    new String[]{"72", "80", "90", "120"}, 0f, 0f, 0f, "",
                    REFRESH_DEFAULT, true,
                    "120 Hz (the default) is the smoothest: the headset redraws "
                    + "your head's turns 120 times a second, and a frame the "
                    + "game is late with waits the least. Lower rates use less power."),
            number("resolution", "Render resolution", PERFORMANCE,
                    0.6f, 1.5f, 0.05f, "x", 1f,
                    "1.0 is the headset's own resolution. Lower is faster, higher "
                    + "is sharper (a Quest 3 or 3S has room for more). Dynamic "
                    + "resolution keeps the game smooth either way."),
            sw("dynamic_resolution", "Dynamic resolution", PERFORMANCE, true,
                    "When the headset starts falling behind, the game's 3D picture "
                    + "is drawn a little smaller until it keeps up again, so frames "
                    + "are not dropped. Menus and text stay sharp."),
            choice("foveation", "Foveated rendering", PERFORMANCE,
                    new String[]{"Off", "Low", "Medium", "High", "Highest"}, 2,
                    "Draws the edges of the view with fewer pixels. Medium is hard "
                    + "to notice and saves GPU time."),
            sw("boost", "CPU and GPU boost", PERFORMANCE, true,
                    "Runs the headset's processors faster while the game plays."),
            choice("sharpen", "Sharpening", PERFORMANCE,
                    new String[]{"Off", "Normal", "Strong"}, 0,
                    "The headset's sharpening of the picture. Off: the picture as "
                    + "drawn, no shimmer on edges."),
            sw("space_warp", "Smoother frames (AppSW)", PERFORMANCE,
                    SPACE_WARP_ON,
                    "The headset makes every other frame itself from the game's "
                    + "last picture and how the world moved, so the game draws "
                    + "half of them. It needs the game to keep up with half the "
                    + "refresh rate (45 frames a second at 90 Hz), or the picture "
                    + "stutters. Off by default. Takes effect the next time the game starts."),
            sw("show_performance", "Show performance", PERFORMANCE, false,
                    "Frame times in a corner of the screen."),
            // The view: what you see.
            sw("first_person", "First person", VIEW, true,
                    "Off plays in third person with the game's own camera. "
                    + "Hold the left menu button in the game to switch."),
            choice("cutscenes", "Cutscenes", VIEW,
                    new String[]{"Dynamic (her eyes or the camera)", "First person",
                            "Cinema screen", "At the camera"}, 0,
                    "Dynamic: you see through Heather's eyes while the scene "
                    + "shows her, and stand where the game's camera is when it "
                    + "shows something else or her face up close. First "
                    + "person: always her eyes. Cinema screen: the scene on "
                    + "a big screen before you. At the camera: always where "
                    + "the game's camera is, the scene around you."),
            sw("cutscenes_2d", "2D cutscenes", VIEW, false,
                    "Every cutscene flat, on a big screen before you, whatever "
                    + "Cutscenes says. In a cutscene, click the right stick to "
                    + "switch it on or off."),
            sw("auto_third_person", "Third person where the game needs it", VIEW, true,
                    "Places where the game's own camera shows what matters "
                    + "switch to third person and back."),
            sw("height_auto", "Measure your height", VIEW, true,
                    "Your height is taken from the headset as you stand "
                    + "(and at each recentre), so Heather's eyes are yours."),
            number("player_height_cm", "Your height", VIEW,
                    120f, 220f, 1f, "cm", 165f,
                    "Used when Measure your height is off: scales the view "
                    + "so Heather's height feels like yours."),
            sw("seated", "Seated", VIEW, false,
                    "Raises the view and the holsters for playing seated."),
            sw("room_walk", "Walking in the room moves Heather", VIEW, true,
                    "She follows when you step in the room."),
            choice("body", "Heather's body in first person", VIEW,
                    new String[]{"Shown (head hidden)", "Hidden (hands only)"}, 0,
                    "Shown: look down and see her."),
            sw("arms_follow", "Heather's arms follow your hands", VIEW, true,
                    "Her own arms reach to where your hands are, in first person."),
            sw("body_fade", "Fade body near your eyes", VIEW, true,
                    "Only what of her comes right up to your eyes fades; "
                    + "looking down shows her whole body."),
            sw("hide_arms_near", "Hide arms near your eyes", VIEW, false,
                    "Her arms fade sooner when your hands come close to your face."),
            sw("spatial_sound", "Spatial sound", VIEW, true,
                    "Sounds come from where they are around your head: "
                    + "turn your head and they stay put; behind you they are softer."),
            sw("film_grain", "Film grain", VIEW, false,
                    "The game's own grainy noise over the picture. "
                    + "Off: a clean picture."),
            sw("drifting_fog", "Drifting fog", VIEW, false,
                    "The game's drifting fog, in the world around you "
                    + "(it stays put when you turn your head). "
                    + "Off: no drifting fog."),
            number("brightness", "Brightness", VIEW,
                    50f, 300f, 10f, "%", 100f,
                    "How bright the picture is. 100%: the game's own; "
                    + "higher shows more in the dark."),
            number("contrast", "Contrast", VIEW,
                    50f, 150f, 5f, "%", 100f,
                    "100%: the game's own."),
            number("saturation", "Color saturation", VIEW,
                    0f, 200f, 10f, "%", 100f,
                    "How strong the colors are. 100%: the game's own; "
                    + "0%: black and white."),
            number("dark_edges", "Darker edges", VIEW,
                    0f, 100f, 10f, "%", 0f,
                    "Darkens the picture toward the edges of your view. "
                    + "0%: off."),
            sw("smooth_edges", "Smooth edges", VIEW, false,
                    "Smooths the jagged edges of the world (anti-aliasing)."),
            number("panel_distance", "Screen distance", VIEW,
                    0.8f, 3f, 0.1f, "m", 1.4f,
                    "How far the menus, map and memos are."),
            number("panel_width", "Screen size", VIEW,
                    0.6f, 2.5f, 0.1f, "m", 1.2f,
                    "How wide that screen is."),
            sw("panel_follow", "Screen follows the view", VIEW, true,
                    "The screen comes round when you turn far from it."),
            sw("menus_in_view", "Menus open in front of you", VIEW, true,
                    "Menus, the inventory, the map and memos come up where "
                    + "you look, fading in, and stay put while you point at them."),
            sw("messages_at_things", "Messages next to things", VIEW, true,
                    "What Heather says about a thing shows right by it, "
                    + "not on a screen; subtitles stay low in your view."),
            sw("wrist_health", "Health and stamina on your wrist", VIEW, true,
                    "In first person, turn your left wrist to look at her "
                    + "watch: her health and stamina show there (her health "
                    + "pulses when it runs low), in place of the game's HUD, "
                    + "even before the game's own Life Gauge is unlocked. "
                    + "Off: no bars on the watch, and first person shows the "
                    + "game's own HUD instead. Third person always shows the "
                    + "game's normal HUD, its Life Gauge and Life Display "
                    + "when turned on in Extra options."),
            sw("hold_bar", "Break-free bar when grabbed", VIEW, true,
                    "When a monster grabs you or knocks you down, the game's "
                    + "purple hold bar shows in front of you, a little under "
                    + "your gaze: it empties as you shake the controllers or "
                    + "press buttons, and fades away once you are free. In "
                    + "first and third person."),
            sw("hints", "Hints", VIEW, true,
                    "A short line in front of you the first time something "
                    + "new comes up, shown once each and then fading away: "
                    + "how to walk and open the VR menu, a door or an item "
                    + "within reach, a monster's grab, your first gun and "
                    + "melee weapon, the flashlight, low health, and the "
                    + "reload's steps the first time you reload each gun. "
                    + "The VR menu's Hints page lists every hint to read "
                    + "again; its \"Show every hint again\" shows them anew."),
            // Comfort: turning and walking, with vignettes.
            choice("turn", "Turning", COMFORT, new String[]{"Snap", "Smooth"}, 1,
                    "The right stick turns."),
            number("snap_degrees", "Snap turn angle", COMFORT,
                    15f, 90f, 15f, "deg", 45f, ""),
            number("smooth_degrees", "Smooth turn speed", COMFORT,
                    30f, 360f, 15f, "deg/s", 120f, ""),
            choice("move_by", "Walk towards", COMFORT,
                    new String[]{"Where the head looks",
                            "Where the left hand points"}, 0,
                    "The left stick moves Heather this way."),
            sw("sprint_toggle", "Sprint toggle", COMFORT, true,
                    "Click the left stick to run; she keeps running until "
                    + "you click it again or let the stick go. Off: she "
                    + "runs while you hold the stick in."),
            sw("vignette", "Comfort vignette", COMFORT, false,
                    "The edges of the view darken while moving or turning."),
            number("vignette_strength", "Vignette strength", COMFORT,
                    10f, 100f, 10f, "%", 50f, ""),
            sw("head_fade", "Head in walls darkens the view", COMFORT, true, ""),
            // The pointer.
            sw("pointer", "Pointer", POINTER, true,
                    "A beam from the controller for every screen the game "
                    + "shows: menus, the map, memos, puzzles."),
            choice("pointer_hand", "Pointer hand", POINTER,
                    new String[]{"Either (last trigger)", "Left", "Right"}, 0, ""),
            choice("beam_look", "Beam look", POINTER,
                    new String[]{"Silent Hill (rust)", "White"}, 0, ""),
            // Hands and weapons: where they are carried and how they act.
            sw("left_handed", "Left-handed", HANDS, false,
                    "Weapons in the left hand; the holsters mirrored."),
            sw("aim_by_hand", "Aim with the controller", HANDS, true,
                    "Shots go where the gun points."),
            sw("quick_raise", "Quick gun raise", HANDS, true,
                    "A pull of the trigger raises the gun and fires at once: "
                    + "her raise and the start of the shot play six times as "
                    + "fast, and a pull while the last shot recovers is kept "
                    + "until it fires. The game's own rate of fire stays."),
            sw("laser", "Guide dot", HANDS, true,
                    "A small red dot where the gun points."),
            sw("auto_aim_first_person", "Game's auto-aim in first person", HANDS, false,
                    "Off: you aim. On: the game's own lock-on, as in third person."),
            sw("two_hand", "Two-hand grips", HANDS, true,
                    "The other hand on a long weapon's foregrip steadies "
                    + "and aims it."),
            sw("grip_anywhere", "Hold weapons anywhere", HANDS, true,
                    "On: your other hand takes hold of the weapon wherever "
                    + "you grip it (the barrel, the shaft), wrapped round "
                    + "that part, and within 12 cm of the weapon's two-hand "
                    + "grip takes that grip. Off: it always takes the "
                    + "two-hand grip (the support grip, the pump, the "
                    + "handle), set in the VR menu's Two-hand grip spot."),
            sw("physical_melee", "Physical melee", HANDS, true,
                    "Swing the weapon to hit, where it really goes."),
            sw("heavy_swing_animation", "Heavy weapon swing animation", HANDS, false,
                    "Off: the pipe, katana, maul and beam saber hit where "
                    + "and when they touch, at once, swing after swing. "
                    + "On: each real swing also plays Heather's own attack, "
                    + "as before 0.1.18 (she stands still for about a second "
                    + "after it)."),
            choice("swing_needed", "Swing strength needed", HANDS,
                    new String[]{"Light", "Normal", "Hard"}, 1,
                    "How hard a real swing must be to hit. Normal: a firm "
                    + "swing; moving the weapon or your arm about never "
                    + "attacks. Light: 0.1.7's, a quicker swing is enough. "
                    + "Hard: only a full swing."),
            number("melee_damage_pct", "Melee damage", HANDS,
                    50f, 400f, 25f, "%", 200f,
                    "How hard your swings and punches hit, against the "
                    + "game's own damage (its knife is very weak: a dog "
                    + "takes about 25 of its slashes). The knife and your "
                    + "fists hit half as hard again on top, since a slash "
                    + "takes as much arm as a pipe's swing; a harder swing "
                    + "hits up to half as hard again. At 200% a dog takes "
                    + "about 6 knife slashes or 3 pipe swings."),
            sw("punches", "Punches", HANDS, true,
                    "Empty hands punch at half the weakest weapon's damage."),
            sw("gun_club", "Guns as clubs", HANDS, true,
                    "A gun swung hard hits like a pipe."),
            sw("holsters", "Holsters", HANDS, true,
                    "Your gun on your right hip, your melee weapon over "
                    + "your right shoulder (or the other way round: the "
                    + "next option): reach and grip to draw the one you "
                    + "last put there, let go there to put it away."),
            sw("gun_on_hip", "Gun on the hip, melee on the shoulder", HANDS, true,
                    "On: the gun's holster at your right hip, the melee "
                    + "weapon's over your right shoulder. Off: the gun "
                    + "over the shoulder and the melee weapon at the hip, "
                    + "as before 0.1.6. Left-handed mirrors them."),
            number("holster_radius_cm", "Weapon holster radius", HANDS,
                    10f, 30f, 1f, "cm", 18f,
                    "How near your hand has to come to the hip or "
                    + "shoulder holster to draw or put away a weapon."),
            sw("holster_pouch", "Belt pouch (supplies)", HANDS, true,
                    "Grip at the belt for the health drinks."),
            choice("flashlight", "Chest flashlight aims", HANDS,
                    new String[]{"Where you look", "Where Heather faces (the game's)"}, 0,
                    "On her chest the beam goes where you look; take it in "
                    + "a hand to point it yourself."),
            sw("chest_light_touch", "Take the flashlight from your chest", HANDS, true,
                    "Grip at the chest pocket to hold the flashlight; let go "
                    + "and it goes back on your chest. The trigger of the hand "
                    + "holding it switches it."),
            number("chest_light_radius_cm", "Chest flashlight radius", HANDS,
                    4f, 20f, 1f, "cm", 7f,
                    "How near your hand has to come to the flashlight on "
                    + "your chest to take it. Small, so a hand on your gun "
                    + "near your chest does not take it by mistake; raise "
                    + "it if the flashlight is hard to reach."),
            sw("finger_bending", "Fingers stop on surfaces", HANDS, true,
                    "Fingers bend against walls and objects."),
            sw("ghost_hands", "Ghost hands in walls", HANDS, false,
                    "A hand pushed into a wall always stays at the wall; "
                    + "on, a faint one also shows where yours is."),
            sw("grabbing", "Grab with the hand", HANDS, true,
                    "Reach and grip to pick things up and open doors."),
            sw("take_by_hand", "Take items with your hand", HANDS, true,
                    "Close your hand on an item or a door to take or use "
                    + "it; the action button still works."),
            sw("door_by_hand", "Open doors by hand", HANDS, true,
                    "Grip a door's handle and pull it toward you (or push "
                    + "it away) to open the door; then the game loads the "
                    + "next area as it always does. Off: closing your hand "
                    + "on a door opens it at once."),
            sw("manual_reload", "Manual reload", HANDS, true,
                    "Reload with your hands: push the right stick down to "
                    + "drop the magazine, take a new one from the front of "
                    + "your belt (or over your shoulder) and push it in; "
                    + "pull the slide back after an empty gun. Shotgun "
                    + "shells one at a time, then the pump."),
            sw("mag_shoulder", "Magazines over your shoulder", HANDS, true,
                    "Reach over your other hand's shoulder (the left one; "
                    + "the right one when left-handed) and squeeze the "
                    + "grip for a new magazine, shells or a battery, as at "
                    + "the ammo pouch on your belt."),
            sw("mag_anywhere", "Grab magazines anywhere", HANDS, false,
                    "With the magazine dropped, squeeze your other hand's "
                    + "grip anywhere off the gun for a new one (or the "
                    + "battery); the ammo pouch on your belt and over your "
                    + "shoulder still work. Not on a door or an item your "
                    + "hand is on."),
            number("ammo_pouch_radius_cm", "Ammo pouch radius", HANDS,
                    6f, 30f, 1f, "cm", 14f,
                    "How near your hand has to come to the ammo pouch at "
                    + "the front of your belt, or the one over your "
                    + "shoulder, to take a magazine, shells or a battery."),
            sw("hand_sounds", "Hand sounds", HANDS, true,
                    "A sound for everything your hands do, heard from "
                    + "where they are: the slide, the pump, a magazine "
                    + "dropped or pushed in, holsters, the pouch, the "
                    + "flashlight's pocket, a hand on a wall, a gun "
                    + "knocked on one."),
            sw("blocking", "Block with your weapon or arms", HANDS, true,
                    "Hold your weapon, or your forearm, up between you "
                    + "and a monster: its hit does a quarter of the damage "
                    + "behind a melee weapon, half behind a gun, a bit "
                    + "over half on a bare arm."),
            sw("shake_free", "Shake to break free", HANDS, true,
                    "When a monster knocks you down or holds you, shake "
                    + "your controllers to get free sooner, as pressing "
                    + "the buttons quickly does in the game (the buttons "
                    + "still work too)."),
            sw("grip_debug_view", "Grip debug lines", HANDS, false,
                    "For testing: lines over the view showing where each "
                    + "hand is aimed on the weapon, her arm's bones, the "
                    + "circle her elbow can move on, where it was placed, "
                    + "her shoulders' axes, and her wrist's bend (green "
                    + "easy, yellow far, red past its range). Off for "
                    + "normal play."),
            // Vibration last.
            sw("haptics", "Vibration", VIBRATION, true,
                    "Shots, hits, holsters, touching the world."),
            number("haptics_strength", "Vibration strength", VIBRATION,
                    10f, 100f, 10f, "%", 100f, ""),
            sw("haptic_surfaces", "Vibration on walls and floors", VIBRATION, true,
                    "A hand on a wall, a door or the floor buzzes, "
                    + "harder the harder you press."),
            choice("haptic_extra", "Extra vibration", VIBRATION,
                    new String[]{"Off", "Pickups", "The whole world"}, 2,
                    "Pickups: taking items and opening doors. The whole "
                    + "world: also footsteps, landings, falls and the radio."),
            sw("haptic_weapon_change", "Buzz on weapon change", VIBRATION, true, ""),
            sw("heartbeat", "Heartbeat at low health", VIBRATION, true, ""),
            sw("damage_pulse", "Damage pulse", VIBRATION, true, ""),
    };

    /** The game's thread count, kept in the game's own file, on the Performance page. */
    static final Option GAME_THREADS =
            new Option(GAME_INI, "cores", "Game threads", PERFORMANCE,
                    Kind.CHOICE, new String[]{"Three cores", "One core"},
                    new String[]{"3", "1"}, 0f, 0f, 0f, "", "3", true,
                    "One core is slower; only for telling a timing problem apart.");
}
