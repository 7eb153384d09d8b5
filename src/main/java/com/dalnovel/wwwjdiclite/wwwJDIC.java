/*
 * Queries a WWWJDIC mirror over HTTP and shows up to five parsed dictionary entries inside a
 * floating widget. Initialize must run first: it stores the context, service and widget in static
 * fields and builds a fixed pool of entry views and two collapse buttons that later calls reuse.
 * Search picks a search-type letter from the text and flags, hides old results and requests the
 * page asynchronously through Ion. The callback hands the page to ParseResult, which cuts out the
 * text between the pre tags, turns each line into a DictionaryEntry and fills the pooled views.
 * The searching flag stays true from the request until parsing ends.
 */
package com.dalnovel.wwwjdiclite;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.widget.TextViewCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;

import java.util.ArrayList;
import java.util.List;

public class wwwJDIC {

	// Mirrors
	public static final String USA_MIRROR =       "http://www.edrdg.org/cgi-bin/wwwjdic/wwwjdic?";

	/**
	 * Alternative bases for mirrorUrl; whichever is assigned there is used from the next search
	 * on.
	 */
	public static final String AUSTRALIA_MIRROR = "http://nihongo.monash.edu/cgi-bin/wwwjdic?";
	public static final String SWEDEN_MIRROR =    "http://wwwjdic.se/cgi-bin/wwwjdic.cgi?";
	public static final String CANADA_MIRROR =    "http://www.ottix.net/cgi-bin/wwwjdic/wwwjdic?";
	public static final String GERMANY_MIRROR =   "http://wwwjdic.biz/cgi-bin/wwwjdic?";

	/**
	 * Read on every Search call, so the query string is appended directly after the trailing
	 * question mark.
	 */
	public static String mirrorUrl = USA_MIRROR;
	/**
	 * Becomes the first character of every query.
	 */
	public static Character dictionary = '1';

	/**
	 * Placed between the dictionary character and the search-type letter in every query.
	 */
	private static final String dictionaryLookUp = "ZU";

	/**
	 * Size of the view pool; ParseResult never shows more entries than this, whatever the page
	 * returns.
	 */
	private static final int MAX_ENTRIES_SHOWN = 5;

	private static Context context;
	private static FloatingWidgetService floatingWidgetService;
	private static View floatingWidgetView;
	private static LayoutInflater layoutInflater;
	private static Resources resources;
	/**
	 * Filled once by Initialize; index i shows the i-th result line.
	 */
	private static View[] entryViews;
    private static View collapseEntriesView;
	private static LinearLayout entriesRoot;
	private static LinearLayout settingsRoot;
	private static String searchedText;   // saved in Search(), used in ParseResult(), highlights searched text in dictionary entries
	/**
	 * Set true at the start of Search and back to false at the end of ParseResult, whichever
	 * outcome it reaches.
	 */
	public static boolean searching = false;

	/**
	 * Cleared on every non-null response and refilled with the entries actually shown.
	 */
	private static List<DictionaryEntry> currentEntries = new ArrayList<>();

	/**
	 * Must be called before Search, ToggleSettings or any response arrives, because they
	 * dereference the static views set here.
	 */
	public static void Initialize(Context context_, FloatingWidgetService floatingWidgetService_, View floatingWidget_) {
		context = context_;
		floatingWidgetService = floatingWidgetService_;
        floatingWidgetView = floatingWidget_;
        layoutInflater = LayoutInflater.from(context);

        entriesRoot = floatingWidgetView.findViewById(R.id.dictionary_entries_root);
        settingsRoot = floatingWidgetView.findViewById(R.id.settings_view);
        entryViews = new View[MAX_ENTRIES_SHOWN];
        for (int i = 0; i < MAX_ENTRIES_SHOWN; i++) {
            // Inflated without a parent and then added, so the five entries appear in entriesRoot
            // in pool order, hidden until a result fills them.
            View newEntry = layoutInflater.inflate(R.layout.dictionary_entry, null);
            entryViews[i] = newEntry;
            entriesRoot.addView(newEntry);
            newEntry.setVisibility(View.GONE);
            newEntry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    TextView definitions = view.findViewById(R.id.entryDefinitions);
                    // Tapping an entry toggles its definitions between unlimited lines and two
                    // lines ending in an ellipsis; HideAllEntryViews restores the two-line state
                    // for each new search.
                    if (TextViewCompat.getMaxLines(definitions) != Integer.MAX_VALUE) {
                        definitions.setMaxLines(Integer.MAX_VALUE);
                        definitions.setEllipsize(null);
                    } else {
                        definitions.setMaxLines(2);
                        definitions.setEllipsize(TextUtils.TruncateAt.END);
                    }
                }
            });
        }

        // Added after the five entries, so it sits below them; tapping it closes the whole widget
        // through the service.
        collapseEntriesView = layoutInflater.inflate(R.layout.collapse_entries_button, null);
        collapseEntriesView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                floatingWidgetService.Close();
            }
        });
        entriesRoot.addView(collapseEntriesView);

        entriesRoot.setVisibility(View.VISIBLE);

        // Same layout as the entries button, but inside settings it only returns to the entries.
        View collapseSettingsButton = layoutInflater.inflate(R.layout.collapse_entries_button, null);
        collapseSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HideSettings();
            }
        });
        settingsRoot.addView(collapseSettingsButton);
        settingsRoot.setVisibility(View.GONE);

        resources = context.getResources();
    }

    /**
     * The result is not returned; it arrives later through the Ion callback and ParseResult.
     */
    public static void Search(String searchText, boolean returnOnlyCommonWords, boolean returnOnlyExactMatches, boolean searchInJapanese) {
        searching = true;
        searchedText = searchText.trim();
        HideAllEntryViews();
        HideSettings();

        String dictionarySearchType = "J";   // J means search in Japanese
        // Example: "cat" with searchInJapanese false, common true and exact false becomes E, then
        // P; "big cat" fails the pattern because of the space and falls to the next branch.
        if (searchedText.matches("\\w+") && !searchInJapanese) {
            dictionarySearchType = "E";   // E means search in English
            if (returnOnlyCommonWords && !returnOnlyExactMatches) dictionarySearchType = "P";   // P means return only common words
            else if (!returnOnlyCommonWords && returnOnlyExactMatches) dictionarySearchType = "Q";   // Q means return only exact matches
            else if (returnOnlyCommonWords && returnOnlyExactMatches) dictionarySearchType = "R";   // R means return only common exact matches
        } else if (!searchInJapanese && returnOnlyCommonWords) {   // "P" works also in Japanese
            // For text that fails the pattern the exact-match flag is ignored, so it ends as P
            // only when common words were asked for and Japanese was not, otherwise J.
            dictionarySearchType = "P";
        }

        // Shows the searching indicator and clears any message left by the previous search before
        // the request starts.
        floatingWidgetView.findViewById(R.id.searchingText).setVisibility(View.VISIBLE);
        floatingWidgetView.findViewById(R.id.noInternetText).setVisibility(View.GONE);
        floatingWidgetView.findViewById(R.id.noMatches).setVisibility(View.GONE);

        // query: dictionary + lookup type + search type + searched text
        // searchedText is URL-encoded, so spaces and reserved characters reach the mirror as typed.
        String query = dictionary + dictionaryLookUp + dictionarySearchType + Uri.encode(searchedText);
        // The exception argument is not examined; ParseResult treats only a null result as a
        // failed request and shows the no-internet message.
        Ion.with(context).load(mirrorUrl + query).asString().setCallback(new FutureCallback<String>() {
            @Override
            public void onCompleted(Exception e, String result) {
                ParseResult(result);
            }
        });
    }

    /**
     * Returns every pooled view to hidden and collapsed to two lines, so ParseResult only has to
     * reveal the ones it fills.
     */
    private static void HideAllEntryViews() {
        for (int i = 0; i < MAX_ENTRIES_SHOWN; i++) {
            View entry = entryViews[i];
            entry.setVisibility(View.GONE);
            TextView definitionsTextView = entry.findViewById(R.id.entryDefinitions);
            definitionsTextView.setMaxLines(2);
            definitionsTextView.setEllipsize(TextUtils.TruncateAt.END);
            collapseEntriesView.setVisibility(View.GONE);
        }
    }

    /**
     * Any state other than entries visible is treated as settings open, so a second call always
     * returns to the entries.
     */
    public static void ToggleSettings() {
            if (entriesRoot.getVisibility() == View.VISIBLE) {
                entriesRoot.setVisibility(View.GONE);
                settingsRoot.setVisibility(View.VISIBLE);
            } else HideSettings();
    }

    private static void HideSettings() {
        entriesRoot.setVisibility(View.VISIBLE);
        settingsRoot.setVisibility(View.GONE);
    }

	private static void ParseResult(String result) {
        TextView searchingTextView = floatingWidgetView.findViewById(R.id.searchingText);
        searchingTextView.setVisibility(View.GONE);
        if (result == null) {
            TextView noInternetTextView = floatingWidgetView.findViewById(R.id.noInternetText);
            noInternetTextView.setVisibility(View.VISIBLE);
        } else {
            currentEntries.clear();

            // Only the first pre block is used.
            int entriesStart = result.indexOf("<pre>");
            int entriesEnd = result.indexOf("</pre>");
            // Skips the five characters of the opening tag plus one more and drops the character
            // before the closing tag; with the opening tag at 100 and the closing at 110 the lines
            // come from 106 to 109. A missing closing tag gives -1 and falls to no matches.
            if (entriesStart != -1 && entriesStart + 6 < entriesEnd - 1) {
                entriesStart += 6;
                entriesEnd -= 1;
                String[] entriesAsStrings = result.substring(entriesStart, entriesEnd).split("\n");
                // Lines after the fifth are ignored.
                int entriesShown = Math.min(MAX_ENTRIES_SHOWN, entriesAsStrings.length);

                for (int i = 0; i < entriesShown; i++) {
                    // Views after the break stay hidden, since Search hid all of them before the
                    // request.
                    if (entriesAsStrings[i].length() == 0) break;   // stop at the first empty line

                    DictionaryEntry entry = new DictionaryEntry(entriesAsStrings[i]);
                    currentEntries.add(entry);

                    View entryView = entryViews[i];
                    entryView.setVisibility(View.VISIBLE);
                    // Alternates two backgrounds, starting with the lighter one at index 0.
                    entryView.setBackgroundColor(resources.getColor(i % 2 == 0 ? R.color.colorBackground : R.color.colorBackgroundDark));
                    TextView entryWord = entryView.findViewById(R.id.entryWord);
                    // Wraps every exact, case-sensitive occurrence of the trimmed search text in a
                    // colored font tag before the word is rendered as HTML.
                    String highlightedEntry = entry.entry.replace(searchedText, "<font color=#5b4112>" + searchedText + "</font>");
                    entryWord.setText(Html.fromHtml(highlightedEntry));
                    TextView entryReading = entryView.findViewById(R.id.entryReading);
                    entryReading.setText(entry.reading);
                    // Reading is empty for entries parsed without brackets, so its row is hidden.
                    entryReading.setVisibility(entry.reading.equals("") ? View.GONE : View.VISIBLE);
                    TextView entryDefinitions = entryView.findViewById(R.id.entryDefinitions);
                    entryDefinitions.setText(entry.definitionsDifferentLines);   // use for definitions starting in a new line
                    entryDefinitions.setVisibility(View.VISIBLE);
                }
                for (int i = entriesShown; i < MAX_ENTRIES_SHOWN; i++) {
                    entryViews[i].setVisibility(View.GONE);
                }

                // Shown only when the page had a non-empty pre block.
                collapseEntriesView.setVisibility(View.VISIBLE);
            } else {
                View noMatchesTextView = floatingWidgetView.findViewById(R.id.noMatches);
                noMatchesTextView.setVisibility(View.VISIBLE);
            }
        }
        searching = false;
	}





	// Helper class
	private static class DictionaryEntry {
		/**
		 * Headword text before the reading or first slash, without the space before it.
		 */
		public String entry;
		public String reading;
		/**
		 * Definitions with their slashes kept, after any trailing common-word marker is removed.
		 */
		public String definitionsOneLine;
        /**
         * Same definitions with a line break before each part that starts with a parenthesis.
         */
        public String definitionsDifferentLines;

		/**
		 * Example: "猫 [ねこ] /(n) cat/(P)/" gives entry "猫", reading "ねこ", and definitions "(n) cat"
		 * once the marker is stripped.
		 */
		public DictionaryEntry(String rawEntry) {
			int readingStart = rawEntry.indexOf('[');
            int readingEnd;
            String definitionsRaw;

			if (readingStart != -1) {
                entry = rawEntry.substring(0, readingStart - 1);
                readingEnd = rawEntry.indexOf(']');
                reading = rawEntry.substring(readingStart + 1, readingEnd);
                // readingEnd + 3 skips the closing bracket, the following space and the first
                // slash.
                definitionsRaw = rawEntry.substring(readingEnd + 3, rawEntry.length() - 1); // skip the characters after "]" and drop the last character
            } else {   // support words without reading by using slash as reference
                // Without a bracket the first slash ends the headword and starts the definitions;
                // the character before it is dropped as the separating space.
                readingStart = rawEntry.indexOf('/');
                entry = rawEntry.substring(0, readingStart - 1);
                reading = "";
                definitionsRaw = rawEntry.substring(readingStart + 1, rawEntry.length() - 1); // drop the last character
            }
            String definitions = definitionsRaw;
            // Only a marker at the very end is stripped; the same text elsewhere stays in the
            // definitions.
            if (definitions.length() > 4 && definitions.substring(definitions.length() - 4).equals("/(P)")) {   // only checks for (P) to reduce possibility of conflict with definitions
                definitions = definitions.substring(0, definitions.length() - 4);
            }
            definitionsOneLine = definitions;
            // Each "/(" starts a new line: "(1) cat/(2) small person" becomes "(1) cat" and "(2)
            // small person" on two lines; slashes not followed by a parenthesis stay inline.
            while (definitions.contains("/(")) {
                int parenthesisIndex = definitions.indexOf("/(");
                definitionsDifferentLines = (definitionsDifferentLines == null ? "" : definitionsDifferentLines) + definitions.substring(0, parenthesisIndex) + "\n";
                definitions = definitions.substring(parenthesisIndex + 1);   // "parenthesisIndex + 1" drops the slash and keeps the parenthesis
            }
            definitionsDifferentLines = (definitionsDifferentLines == null ? "" : definitionsDifferentLines) + definitions;
		}



		/**
		 * Writes the four parsed fields to the log under the service's tag, one call per field.
		 */
		public void DebugLog() {
			Log.d(FloatingWidgetService.TAG, entry);
			Log.d(FloatingWidgetService.TAG, reading);
			Log.d(FloatingWidgetService.TAG, definitionsOneLine);
            Log.d(FloatingWidgetService.TAG, definitionsDifferentLines);
		}
	}
}
