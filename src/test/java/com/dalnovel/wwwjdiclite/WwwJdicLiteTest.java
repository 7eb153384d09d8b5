/*
 * Checks the app end to end under Robolectric by opening MainActivity with selected text, building
 * FloatingWidgetService and reading the overlay windows it adds. Searches go over real HTTP to a
 * local dictionary server, stubs/DictionaryMirror.java, which is started once for the class and
 * reached through the MIRROR_PREF preference. The helpers type text into the panel, click search,
 * then pump the main looper until wwwJDIC.searching turns false. Static fields of MainActivity,
 * wwwJDIC and FloatingWidgetService carry over from one test to the next, so setUp resets them and
 * restoreSdk undoes any SDK_INT change.
 */
package com.dalnovel.wwwjdiclite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Runs the app's jobs in Robolectric against stubs/DictionaryMirror.java. */
@RunWith(RobolectricTestRunner.class)
public class WwwJdicLiteTest {

    /**
     * The server process; it loops forever accepting connections, so only stopMirror ends it.
     */
    private static Process mirror;
    /**
     * Base URL that searches append the dictionary code, search type and text to, built from the
     * port the server reports.
     */
    private static String mirrorUrl;

    /**
     * Read when the instance is built, before any test overrides SDK_INT, so restoreSdk can put
     * back the runner's real value.
     */
    private final int sdk = Build.VERSION.SDK_INT;
    private Application app;

    @BeforeClass
    public static void startMirror() throws IOException {
        // Launches the server as a single-file Java program with port 0, so the OS picks a free
        // port. The relative path only resolves when the working directory is the project root.
        mirror = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/DictionaryMirror.java", "0")
                .redirectError(ProcessBuilder.Redirect.INHERIT).start();
        // Blocks until the server prints its first line, "listening on PORT", so no test runs
        // before the socket is bound.
        String listening = new BufferedReader(new InputStreamReader(mirror.getInputStream())).readLine();
        mirrorUrl = "http://127.0.0.1:" + listening.substring(listening.lastIndexOf(' ') + 1) + "/cgi-bin/wwwjdic?";
    }

    @AfterClass
    public static void stopMirror() {
        mirror.destroy();
    }

    /**
     * Each test starts with no running service, no pending text, no search in flight and the first
     * dictionary.
     */
    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        FloatingWidgetService.Instance = null;
        MainActivity.textToSearch = null;
        wwwJDIC.searching = false;
        wwwJDIC.dictionary = '1';
        // commit() rather than apply() writes the preference synchronously, so the service reads
        // the local server's URL when it is created.
        prefs().edit().putString("MIRROR_PREF", mirrorUrl).commit();
        // With the overlay permission granted, MainActivity takes the service branch instead of
        // opening the permission screen.
        ShadowSettings.setCanDrawOverlays(true);
    }

    @After
    public void restoreSdk() {
        // The SDK_INT field is static, so a value of 22 set by one test would otherwise leak into
        // every later test.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
    }

    // Also the README's start command: it prints the entries shown for the selected word.
    @Test
    public void selectedTextStartsTheServiceWhichSearchesIt() {
        // Robolectric only records started services, so the test reads the recorded intent and
        // builds the service from it by hand.
        Robolectric.buildActivity(MainActivity.class, selected("cat")).create();
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FloatingWidgetService.class.getName(), started.getComponent().getClassName());

        // Passing the recorded intent lets the service see the same start request the activity
        // made.
        FloatingWidgetService service = Robolectric.buildService(FloatingWidgetService.class, started).create().startCommand(0, 1).get();
        View panel = windows(service).get(0);
        assertEquals(View.VISIBLE, panel.findViewById(R.id.expanded_container).getVisibility());
        awaitSearch();
        System.out.println("Entries shown for the selected word \"cat\": " + shownWords(panel));
        assertEquals("猫", shownWords(panel).get(0));

        // While the service runs, new text goes to it.
        Robolectric.buildActivity(MainActivity.class, selected("dog")).create();
        // With FloatingWidgetService.Instance set, MainActivity hands the text to the running
        // service instead of starting another.
        assertNull(shadowOf(app).getNextStartedService());
        awaitSearch();
        assertEquals(List.of("犬"), shownWords(panel));
    }

    @Test
    public void withoutTheOverlayPermissionThePermissionScreenOpens() {
        // On the runner's default SDK (23 or above) the permission check is reached, and it fails
        // here.
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, selected("cat")).create().get();
        Intent asked = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        assertEquals("package:com.dalnovel.wwwjdiclite", asked.getDataString());
        assertNull(shadowOf(app).getNextStartedService());
        // finish() runs on every branch of onCreate, including this one.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aStartAfterTheServiceStoppedStartsANewOne() {
        // Destroying the service must clear Instance; otherwise MainActivity would hand the text
        // to a dead service and start nothing.
        startService().destroy();
        Robolectric.buildActivity(MainActivity.class, selected("cat")).create();
        assertNotNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void searchShowsTheEntriesFound() {
        View panel = windows(startService().get()).get(0);
        type(panel, "猫");
        // The searching label is checked before awaitSearch, while the HTTP request is still
        // pending.
        assertEquals(View.VISIBLE, panel.findViewById(R.id.searchingText).getVisibility());
        awaitSearch();
        assertEquals(View.GONE, panel.findViewById(R.id.searchingText).getVisibility());
        assertEquals(List.of("猫", "猫舌"), shownWords(panel));

        Spanned word = (Spanned) entryText(panel, 1, R.id.entryWord).getText();
        // In "猫舌" the span covers index 0 to 1, which is exactly the searched text "猫".
        ForegroundColorSpan highlight = word.getSpans(0, word.length(), ForegroundColorSpan.class)[0];
        assertEquals(0xff5b4112, highlight.getForegroundColor());
        assertEquals(0, word.getSpanStart(highlight));
        assertEquals(1, word.getSpanEnd(highlight));
        assertEquals("ねこじた", entryText(panel, 1, R.id.entryReading).getText().toString());
        assertEquals("(n) cat", entryText(panel, 0, R.id.entryDefinitions).getText().toString());
        assertEquals("(n) (1) aversion to hot food\n(2) person who dislikes hot food", entryText(panel, 1, R.id.entryDefinitions).getText().toString());
        // Rows alternate backgrounds: row 0 uses colorBackground and row 1 colorBackgroundDark.
        assertEquals(app.getColor(R.color.colorBackground), ((ColorDrawable) entry(panel, 0).getBackground()).getColor());
        assertEquals(app.getColor(R.color.colorBackgroundDark), ((ColorDrawable) entry(panel, 1).getBackground()).getColor());
        // Child 5 comes after the five entry rows (0 to 4);
        // closeAndTheCollapseButtonHideTheOverlay shows it is the collapse button.
        assertEquals(View.VISIBLE, entries(panel).getChildAt(5).getVisibility());

        // Unencoded, "#" would start a URL fragment and the server would receive only "C".
        search(panel, "C#");   // the text reaches the mirror whole, reserved characters included
        assertEquals(List.of("C#"), shownWords(panel));
    }

    @Test
    public void aSearchShowsAtMostFiveEntriesAndHidesAMissingReading() {
        View panel = windows(startService().get()).get(0);
        search(panel, "cat");   // the mirror finds six
        assertEquals(List.of("猫", "キャット", "三毛猫", "黒猫", "野良猫"), shownWords(panel));
        // キャット has no [READING] in the server's data, so its reading view is hidden rather than
        // left empty.
        assertEquals(View.GONE, entryText(panel, 1, R.id.entryReading).getVisibility());
        assertEquals("(n) cat", entryText(panel, 1, R.id.entryDefinitions).getText().toString());
    }

    @Test
    public void noMatchesAndNoInternetAreShown() throws IOException {
        View panel = windows(startService().get()).get(0);
        search(panel, "zebra");
        assertEquals(View.VISIBLE, panel.findViewById(R.id.noMatches).getVisibility());
        assertEquals(List.of(), shownWords(panel));

        // The socket is closed when the block ends, so the port is free but nothing listens on it
        // and the connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            // The running service reads wwwJDIC.mirrorUrl directly; the preference is only read
            // when a service starts.
            wwwJDIC.mirrorUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/cgi-bin/wwwjdic?";
        }
        search(panel, "cat");
        assertEquals(View.VISIBLE, panel.findViewById(R.id.noInternetText).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.noMatches).getVisibility());
        assertEquals(View.GONE, panel.findViewById(R.id.searchingText).getVisibility());
        // A failed request must also clear the flag; otherwise every later search would be
        // dropped.
        assertFalse(wwwJDIC.searching);
    }

    @Test
    public void emptyTextOnlyOpensThePanelAndASearchWhileOneRunsIsDropped() {
        View panel = windows(startService().get()).get(0);
        // Empty text opens the panel but never sets searching, so there is nothing to await.
        type(panel, "");
        assertEquals(View.VISIBLE, panel.findViewById(R.id.expanded_container).getVisibility());
        assertFalse(wwwJDIC.searching);

        type(panel, "猫");
        // Sent while the "猫" request is in flight, so it is dropped and the results stay those for
        // "猫".
        type(panel, "dog");
        awaitSearch();
        assertEquals(List.of("猫", "猫舌"), shownWords(panel));
    }

    @Test
    public void searchOptionsAreSavedAndRestored() {
        ServiceController<FloatingWidgetService> controller = startService();
        View panel = windows(controller.get()).get(0);
        panel.findViewById(R.id.commonWordsCB).performClick();
        search(panel, "cat");
        // Only the common-words box is checked, so this is a P search and only entries marked (P)
        // come back.
        assertEquals(List.of("猫", "野良猫"), shownWords(panel));
        panel.findViewById(R.id.commonWordsCB).performClick();
        panel.findViewById(R.id.exactMatchCB).performClick();
        panel.findViewById(R.id.romajiCB).performClick();
        // Destroying the service is when the checkbox states must already be saved; the new
        // service reads them back.
        controller.destroy();

        panel = windows(startService().get()).get(0);
        assertFalse(((CheckBox) panel.findViewById(R.id.commonWordsCB)).isChecked());
        assertTrue(((CheckBox) panel.findViewById(R.id.exactMatchCB)).isChecked());
        assertTrue(((CheckBox) panel.findViewById(R.id.romajiCB)).isChecked());
    }

    @Test
    public void theOptionsChooseTheSearchType() {
        View panel = windows(startService().get()).get(0);
        View common = panel.findViewById(R.id.commonWordsCB), exact = panel.findViewById(R.id.exactMatchCB), romaji = panel.findViewById(R.id.romajiCB);
        // The following clicks step through every search type, and each box keeps its state
        // between steps.
        exact.performClick();   // Q: only exact matches
        search(panel, "cat");
        assertEquals(List.of("猫", "キャット"), shownWords(panel));
        common.performClick();   // R: only common exact matches
        search(panel, "cat");
        assertEquals(List.of("猫"), shownWords(panel));
        exact.performClick();   // P, also for Japanese text
        search(panel, "猫");
        assertEquals(List.of("猫"), shownWords(panel));
        common.performClick();   // Japanese text with no option is a J search
        search(panel, "猫");
        assertEquals(List.of("猫", "猫舌"), shownWords(panel));
        // With only romaji checked, even "cat" is a J search, which matches the start of a word or
        // reading, so nothing is found.
        romaji.performClick();   // J: only the word or the reading
        search(panel, "cat");
        assertEquals(View.VISIBLE, panel.findViewById(R.id.noMatches).getVisibility());
        // "ねこじ" matches the start of the reading ねこじた.
        search(panel, "ねこじ");
        assertEquals(List.of("猫舌"), shownWords(panel));
    }

    @Test
    public void theChosenDictionaryIsSearchedSavedAndRestored() {
        ServiceController<FloatingWidgetService> controller = startService();
        View panel = windows(controller.get()).get(0);
        Spinner dictionaries = panel.findViewById(R.id.dictionary_choice);
        // One spinner item per dictionary the app offers.
        assertEquals(27, dictionaries.getCount());
        panel.findViewById(R.id.settings_button_view).performClick();
        dictionaries.setSelection(1);
        // The spinner reports a new selection through a callback posted to the main looper, so
        // nothing changes until the looper idles.
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 selects dictionary code '2', so the server reads its entries from
        // edict-2.txt.
        search(panel, "tanaka");
        assertEquals(List.of("田中"), shownWords(panel));
        controller.destroy();

        // Reset so the check below can only pass if the new service restores '2' from the saved
        // preference.
        wwwJDIC.dictionary = '1';
        panel = windows(startService().get()).get(0);
        panel.findViewById(R.id.settings_button_view).performClick();
        // Idling lets the restored selection reach the spinner's listener before the position and
        // code are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((Spinner) panel.findViewById(R.id.dictionary_choice)).getSelectedItemPosition());
        assertEquals('2', (char) wwwJDIC.dictionary);
    }

    @Test
    public void theChosenMirrorIsSavedAndRestored() {
        ServiceController<FloatingWidgetService> controller = startService();
        View panel = windows(controller.get()).get(0);
        panel.findViewById(R.id.settings_button_view).performClick();
        assertEquals(View.VISIBLE, panel.findViewById(R.id.settings_view).getVisibility());
        assertEquals(View.GONE, entries(panel).getVisibility());
        panel.findViewById(R.id.sweden_button).performClick();
        // The choice is saved as soon as the button is clicked, not when the service is destroyed.
        assertEquals(wwwJDIC.SWEDEN_MIRROR, prefs().getString("MIRROR_PREF", null));

        ViewGroup settings = panel.findViewById(R.id.settings_view);
        // The collapse button is the settings view's last child; it closes settings and shows the
        // entries again.
        settings.getChildAt(settings.getChildCount() - 1).performClick();   // its collapse button
        assertEquals(View.GONE, settings.getVisibility());
        assertEquals(View.VISIBLE, entries(panel).getVisibility());
        controller.destroy();

        // Points the static field back at the local server so the check below can only pass if the
        // new service restores the saved URL.
        wwwJDIC.mirrorUrl = mirrorUrl;
        panel = windows(startService().get()).get(0);
        assertEquals(wwwJDIC.SWEDEN_MIRROR, wwwJDIC.mirrorUrl);
        assertTrue(((RadioButton) panel.findViewById(R.id.sweden_button)).isChecked());
    }

    @Test
    public void tappingAnEntryTogglesItsDefinitions() {
        View panel = windows(startService().get()).get(0);
        search(panel, "猫");
        TextView definitions = entryText(panel, 1, R.id.entryDefinitions);
        // Definitions start clipped to two lines; each tap on the row switches between two lines
        // and no limit.
        assertEquals(2, definitions.getMaxLines());
        entry(panel, 1).performClick();
        assertEquals(Integer.MAX_VALUE, definitions.getMaxLines());
        entry(panel, 1).performClick();
        assertEquals(2, definitions.getMaxLines());
    }

    @Test
    public void closeAndTheCollapseButtonHideTheOverlay() {
        View panel = windows(startService().get()).get(0);
        search(panel, "猫");
        // On the default SDK closing hides the whole overlay, not just the expanded part.
        panel.findViewById(R.id.close_expanded_view).performClick();
        assertEquals(View.GONE, panel.getVisibility());

        search(panel, "猫");
        assertEquals(View.VISIBLE, panel.getVisibility());
        entries(panel).getChildAt(5).performClick();
        assertEquals(View.GONE, panel.getVisibility());
    }

    // Below API 23.
    @Test
    public void theBubbleOpensThePanelAndSnapsToTheNearerSide() {
        // At 22 the app shows the floating bubble; on 23 and above the tests see the panel open
        // and hidden instead.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        FloatingWidgetService service = startService().get();
        View panel = windows(service).get(0);
        View bubble = panel.findViewById(R.id.collapse_view), expanded = panel.findViewById(R.id.expanded_container);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(View.GONE, expanded.getVisibility());

        touch(panel, MotionEvent.ACTION_DOWN, 20, 20);
        // A down and up at the same point count as a tap, which expands the panel.
        touch(panel, MotionEvent.ACTION_UP, 20, 20);
        assertEquals(View.VISIBLE, expanded.getVisibility());
        panel.findViewById(R.id.close_expanded_view).performClick();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(View.GONE, expanded.getVisibility());
        // Lets posted layout work finish so the panel has a real width before the drag below.
        shadowOf(Looper.getMainLooper()).idle();

        int screenWidth = app.getResources().getDisplayMetrics().widthPixels;
        touch(panel, MotionEvent.ACTION_DOWN, 20, 20);
        touch(panel, MotionEvent.ACTION_MOVE, 220, 120);
        // The drag moved 200 right and 100 down from (20, 20), so the window's x follows the
        // finger by the same offset.
        assertEquals(200, params(panel).x);
        touch(panel, MotionEvent.ACTION_UP, 220, 120);
        // The snap is animated; a second of looper time lets it finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The bubble ends against the right edge: x is the screen width minus the bubble's width,
        // while y keeps the dragged 100.
        assertEquals(screenWidth - panel.getWidth(), params(panel).x);
        assertEquals(100, params(panel).y);
    }

    @Test
    public void aLongPressShowsTheRemoveTargetAndADropOnItStopsTheService() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        FloatingWidgetService service = startService().get();
        // The service adds two windows: the panel first, then the remove target.
        View panel = windows(service).get(0), remove = windows(service).get(1);
        assertEquals(View.GONE, remove.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();

        touch(panel, MotionEvent.ACTION_DOWN, 20, 20);
        // 700 ms is longer than Android's default long-press timeout of 500 ms, so holding still
        // this long shows the remove target.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(View.VISIBLE, remove.getVisibility());
        int width = app.getResources().getDisplayMetrics().widthPixels, height = app.getResources().getDisplayMetrics().heightPixels;
        // Bottom centre of the screen, 10 px above the edge, is where the remove target sits.
        touch(panel, MotionEvent.ACTION_MOVE, width / 2, height - 10);
        touch(panel, MotionEvent.ACTION_UP, width / 2, height - 10);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void theBubbleStaysOnScreenAfterARotation() {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        FloatingWidgetService service = startService().get();
        View panel = windows(service).get(0);
        shadowOf(Looper.getMainLooper()).idle();
        touch(panel, MotionEvent.ACTION_DOWN, 20, 20);
        // Dragging straight down 400 px leaves x at 0, so the bubble snaps to the left side.
        touch(panel, MotionEvent.ACTION_MOVE, 20, 420);
        touch(panel, MotionEvent.ACTION_UP, 20, 420);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        RuntimeEnvironment.setQualifiers("+land");
        service.onConfigurationChanged(app.getResources().getConfiguration());
        // The check allows for a status bar 25 dp tall, rounded up to whole pixels.
        int statusBar = (int) Math.ceil(25 * app.getResources().getDisplayMetrics().density);
        // The landscape screen is shorter, so the service must move the bubble up until it fits
        // above the bottom edge.
        assertTrue(params(panel).y + panel.getHeight() + statusBar <= app.getResources().getDisplayMetrics().heightPixels);
        assertEquals(0, params(panel).x);
    }

    // Below API 23.
    @Test
    public void copiedTextIsSearchedAndCopiesWithinASecondAreIgnored() {
        // Like the bubble tests, this relies on the behaviour at SDK 22.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        FloatingWidgetService service = startService().get();
        View panel = windows(service).get(0);
        ClipboardManager clipboard = (ClipboardManager) service.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", "cat"));
        assertEquals(View.VISIBLE, panel.findViewById(R.id.expanded_container).getVisibility());
        panel.findViewById(R.id.close_expanded_view).performClick();

        // Robolectric's clock does not move unless the looper is told to idle for a time, so this
        // copy comes less than a second after the first.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "dog"));
        assertEquals(View.GONE, panel.findViewById(R.id.expanded_container).getVisibility());
        awaitSearch();
        // The ignored copy leaves the search box and the results on "cat".
        assertEquals("cat", ((TextView) panel.findViewById(R.id.wordSearched)).getText().toString());
        assertEquals("猫", shownWords(panel).get(0));
    }

    /**
     * Builds the same intent the text selection menu sends, with the selected text as
     * EXTRA_PROCESS_TEXT.
     */
    private static Intent selected(String text) {
        return new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain").putExtra(Intent.EXTRA_PROCESS_TEXT, text);
    }

    private SharedPreferences prefs() {
        // The same preferences file the service uses, named by FloatingWidgetService.TAG, so
        // values written here are the ones it reads.
        return app.getSharedPreferences(FloatingWidgetService.TAG, Context.MODE_PRIVATE);
    }

    private static ServiceController<FloatingWidgetService> startService() {
        // Starts the service with no intent extras, so no text is searched until a test types
        // some.
        return Robolectric.buildService(FloatingWidgetService.class).create().startCommand(0, 1);
    }

    private static List<View> windows(FloatingWidgetService service) {
        // Robolectric's window manager keeps every view added through addView, in the order they
        // were added.
        ShadowWindowManagerImpl windowManager = Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE));
        return windowManager.getViews();
    }

    private static WindowManager.LayoutParams params(View window) {
        return (WindowManager.LayoutParams) window.getLayoutParams();
    }

    private static void touch(View window, int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both now; MotionEvent.obtain takes a pooled event, which
        // recycle hands back.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        // The touch handling is on root_container, so events go there rather than to the window's
        // top view.
        window.findViewById(R.id.root_container).dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Does not wait; searches that need results use search, which also calls awaitSearch.
     */
    private static void type(View panel, String text) {
        ((TextView) panel.findViewById(R.id.wordSearched)).setText(text);
        panel.findViewById(R.id.searchButton).performClick();
    }

    private static void search(View panel, String text) {
        type(panel, text);
        awaitSearch();
    }

    /** Ion answers on the main looper. */
    private static void awaitSearch() {
        // At most 1000 rounds of 10 ms, about ten seconds, before the assertion below fails.
        for (int i = 0; i < 1000 && wwwJDIC.searching; i++) {
            // Runs the callbacks posted to the main looper, one of which ends the search and
            // clears the flag.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                // Gives the network thread time to receive the server's reply between idles.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertFalse("the search did not end", wwwJDIC.searching);
    }

    private static ViewGroup entries(View panel) {
        return panel.findViewById(R.id.dictionary_entries_root);
    }

    private static View entry(View panel, int index) {
        return entries(panel).getChildAt(index);
    }

    private static TextView entryText(View panel, int index, int id) {
        return entry(panel, index).findViewById(id);
    }

    private static List<String> shownWords(View panel) {
        List<String> words = new ArrayList<>();
        // The panel has five entry rows, indices 0 to 4; rows hidden for having no result are
        // skipped, so fewer words mean fewer entries found.
        for (int i = 0; i < 5; i++) {
            if (entry(panel, i).getVisibility() == View.VISIBLE)
                words.add(entryText(panel, i, R.id.entryWord).getText().toString());
        }
        return words;
    }
}
