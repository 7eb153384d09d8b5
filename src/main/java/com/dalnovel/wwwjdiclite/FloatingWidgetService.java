/*
 * Shows a dictionary lookup panel in a system overlay window and sends the user's text to
 * wwwJDIC.Search together with the checkbox flags and the chosen dictionary and mirror. Settings
 * are restored from and saved to the SharedPreferences file named by TAG, and the chosen
 * dictionary and mirror are written straight into wwwJDIC's static fields. Below Android M the
 * service also shows a draggable collapsed bubble that snaps to a screen edge, a bottom drop
 * target that stops the service on a long-press drag, and a clipboard listener that runs a search
 * for each new copy. From M on there is no bubble, so the whole window is hidden or shown as the
 * panel closes and opens. The static Instance field lets other code reach the running service, for
 * example to call onFloatingWidgetClick or Close.
 */
package com.dalnovel.wwwjdiclite;

import android.app.Service;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

/**
 * Serves as the click listener for the close, search and settings buttons and as the selection
 * listener for the dictionary spinner.
 */
public class FloatingWidgetService extends Service implements View.OnClickListener, AdapterView.OnItemSelectedListener
{
    /**
     * Set as soon as the object is constructed, before onCreate, and cleared in onDestroy, so it
     * is null whenever no service object is alive.
     */
    public static FloatingWidgetService Instance;
    /**
     * Also used as the SharedPreferences file name, so every setting below lives in that one
     * private file.
     */
    public static final String TAG = "wwwJDIC Lite";

    private WindowManager mWindowManager;
    private View mFloatingWidgetView, removeFloatingWidgetView, collapsedView, expandedView;
    private ImageView remove_image_view;
    /**
     * Raw finger position and window offset captured on touch-down; every move adds the finger's
     * travel since then to the captured offset.
     */
    private int x_init_cord, y_init_cord, x_init_margin, y_init_margin;
    /**
     * Display size in pixels; refreshed in onCreate and on each configuration change and used for
     * clamping, snapping and locating the drop target.
     */
    private Point szWindow = new Point();
    /**
     * Edge the bubble last snapped to; Close reads it to put the bubble back on the right edge.
     */
    private boolean isLeft = true;
    /**
     * Running snap animation; a new touch-down cancels it so the animation does not keep moving
     * the bubble under the finger.
     */
    private CountDownTimer countDownTimer;
    private TextView searchTextView, noInternetTextView;
    private CheckBox commonWordsCB, exactMatchCB, romajiCB;
    private ClipboardManager clipboardManager;
    private ClipboardManager.OnPrimaryClipChangedListener onPrimaryClipChangedListener;

    private static final String COMMON_WORDS_PREF = "COMMON_WORDS_PREF";
    private static final String EXACT_MATCH_PREF = "EXACT_MATCH_PREF";
    private static final String ROMAJI_PREF = "ROMAJI_PREF";
    private static final String MIRROR_PREF = "MIRROR_PREF";
    private static final String DICTIONARY_PREF = "DICTIONARY_PREF";
    /**
     * Spinner position n selects the n-th character here, so this string must list the IDs in the
     * same order as R.array.dictionaries and be at least as long, or charAt throws.
     */
    private static final String DICTIONARIES_IDS = "123456789ABCDEFGHIJKLMNOPQR";

    public FloatingWidgetService()
    {
        Instance = this;
    }

    /**
     * Order matters: szWindow is filled first, and the widget view must be inflated and added
     * before the listeners, spinner and settings look up views inside it. Text left in
     * MainActivity.textToSearch opens the panel and starts a search at once.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();

        mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        getWindowManagerDefaultDisplay();

        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        addFloatingWidgetView(layoutInflater);
        implementClickListeners();

        // The touch listener uses the drop-target views, so both are set up together and only on
        // versions that show the collapsed bubble.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            addRemoveView(layoutInflater);
            implementTouchListenerToFloatingWidgetView();
        }

        initDictionaryChoiceSpinner();
        initSettingsOptions();

        if (MainActivity.textToSearch != null && MainActivity.textToSearch.length() > 0)
            onFloatingWidgetClick(MainActivity.textToSearch);
    }

    /**
     * Fills the spinner from the dictionaries array resource and restores the stored position,
     * defaulting to 0 (the first entry) when nothing was saved. The listener is attached first so
     * that the restored selection reaches onItemSelected and sets wwwJDIC.dictionary.
     */
    private void initDictionaryChoiceSpinner() {
        Spinner spinner = mFloatingWidgetView.findViewById(R.id.dictionary_choice);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.dictionaries, R.layout.dictionary_spinner_main);
        adapter.setDropDownViewResource(R.layout.dictionary_spinner_item);

        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(this);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        spinner.setSelection(sharedPreferences.getInt(DICTIONARY_PREF, 0));
    }

    /**
     * Stores the position rather than the ID character, so initDictionaryChoiceSpinner can hand it
     * straight back to setSelection; the static field change affects the next search.
     */
    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
    {
        wwwJDIC.dictionary = DICTIONARIES_IDS.charAt(pos);

        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putInt(DICTIONARY_PREF, pos);
        editor.apply();
    }

    /**
     * No change, so the previously chosen dictionary stays in effect.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) { }

    /**
     * Loads the mirror URL into wwwJDIC.mirrorUrl, defaulting to the USA mirror, then wires the
     * five radio buttons. Each click writes its constant into the static field at once, so the
     * next search already uses it, and then persists it.
     */
    private void initSettingsOptions() {
        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
        wwwJDIC.mirrorUrl = sharedPreferences.getString(MIRROR_PREF, wwwJDIC.USA_MIRROR);

        RadioButton radioButton = mFloatingWidgetView.findViewById(R.id.australia_button);
        // Each radio button is checked only if the stored URL matches its constant exactly, so a
        // stored value not in this list leaves none checked.
        radioButton.setChecked(wwwJDIC.mirrorUrl.equals(wwwJDIC.AUSTRALIA_MIRROR));
        radioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wwwJDIC.mirrorUrl = wwwJDIC.AUSTRALIA_MIRROR;
                saveMirrorSettings();
            }
        });

        radioButton = mFloatingWidgetView.findViewById(R.id.canada_button);
        radioButton.setChecked(wwwJDIC.mirrorUrl.equals(wwwJDIC.CANADA_MIRROR));
        radioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wwwJDIC.mirrorUrl = wwwJDIC.CANADA_MIRROR;
                saveMirrorSettings();
            }
        });

        radioButton = mFloatingWidgetView.findViewById(R.id.germany_button);
        radioButton.setChecked(wwwJDIC.mirrorUrl.equals(wwwJDIC.GERMANY_MIRROR));
        radioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wwwJDIC.mirrorUrl = wwwJDIC.GERMANY_MIRROR;
                saveMirrorSettings();
            }
        });

        radioButton = mFloatingWidgetView.findViewById(R.id.sweden_button);
        radioButton.setChecked(wwwJDIC.mirrorUrl.equals(wwwJDIC.SWEDEN_MIRROR));
        radioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wwwJDIC.mirrorUrl = wwwJDIC.SWEDEN_MIRROR;
                saveMirrorSettings();
            }
        });

        radioButton = mFloatingWidgetView.findViewById(R.id.usa_button);
        radioButton.setChecked(wwwJDIC.mirrorUrl.equals(wwwJDIC.USA_MIRROR));
        radioButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                wwwJDIC.mirrorUrl = wwwJDIC.USA_MIRROR;
                saveMirrorSettings();
            }
        });
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so
     * the calling click handler does not wait for the write.
     */
    private void saveMirrorSettings() {
        SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
        editor.putString(MIRROR_PREF, wwwJDIC.mirrorUrl);
        editor.apply();
    }

    /**
     * Can run many times for one service object; the null check keeps repeated start commands from
     * adding a second clipboard listener. START_STICKY asks the system to recreate the service if
     * it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            clipboardManager = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);

            if (onPrimaryClipChangedListener == null)
            {
                onPrimaryClipChangedListener = new ClipboardManager.OnPrimaryClipChangedListener()
                {
                    // Kept per listener object, so it resets whenever a new listener is created
                    // after unregistering.
                    private long previousTime = 0;

                    public void onPrimaryClipChanged()
                    {
                        // Ignore clipboard events fired within a second of the previous one
                        long time = System.currentTimeMillis();
                        // previousTime is updated even for ignored events, so a burst is measured
                        // from its latest event: copies at 5000, 5400 and 6300 ms give gaps of 400
                        // and 900, and only the first one searches.
                        boolean differentEvent = previousTime == 0 || time - previousTime > 1000;
                        previousTime = time;

                        if(differentEvent)
                        {
                            // Only the text of the first clip item is used; an empty or non-text
                            // clip is ignored, otherwise the panel opens and a search starts.
                            ClipData clip = clipboardManager.getPrimaryClip();
                            if (clip.getItemCount() > 0)
                            {
                                ClipData.Item item = clip.getItemAt(0);
                                if (item != null)
                                {
                                    CharSequence charSeq = item.getText();
                                    if (charSeq != null)
                                    {
                                        String txt = charSeq.toString();
                                        if (txt.length() > 0)
                                            onFloatingWidgetClick(txt);
                                    }
                                }
                            }
                        }
                    }
                };
                clipboardManager.addPrimaryClipChangedListener(onPrimaryClipChangedListener);
            }
        }

        return START_STICKY;
    }

    /**
     * Inflates the drop target shown at the bottom during a long-press drag. FLAG_LAYOUT_NO_LIMITS
     * lets it be placed partly off screen, and it starts GONE until the long-press runnable shows
     * it.
     */
    private View addRemoveView(LayoutInflater inflater)
    {
        WindowManager.LayoutParams params;
        removeFloatingWidgetView = inflater.inflate(R.layout.remove_floating_widget_layout, null);

        // From Android O apps must use TYPE_APPLICATION_OVERLAY for overlay windows; older
        // releases use TYPE_PHONE.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);
        else
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH, PixelFormat.TRANSLUCENT);

        // With TOP|LEFT gravity, params.x and params.y are offsets from the top-left corner, which
        // all the position arithmetic in this class assumes.
        params.gravity = Gravity.TOP | Gravity.LEFT;
        removeFloatingWidgetView.setVisibility(View.GONE);
        remove_image_view = removeFloatingWidgetView.findViewById(R.id.remove_img);

        mWindowManager.addView(removeFloatingWidgetView, params);
        return remove_image_view;
    }

    /**
     * Inflates the main widget, hands it to wwwJDIC.Initialize, adds it at the top-left corner and
     * restores the three checkbox states. FLAG_NOT_FOCUSABLE keeps the overlay from taking key
     * focus from the app underneath.
     */
    private void addFloatingWidgetView(LayoutInflater inflater)
    {
        WindowManager.LayoutParams params;
        mFloatingWidgetView = inflater.inflate(R.layout.floating_widget_layout, null);

        wwwJDIC.Initialize(getApplicationContext(), this, mFloatingWidgetView);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        else
            params = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_PHONE, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);

        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 0;

        mWindowManager.addView(mFloatingWidgetView, params);

        // The collapsed bubble is hidden from M on and the expanded panel always starts hidden, so
        // on M and later nothing is visible until onFloatingWidgetClick runs.
        collapsedView = mFloatingWidgetView.findViewById(R.id.collapse_view);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            collapsedView.setVisibility(View.GONE);

        expandedView = mFloatingWidgetView.findViewById(R.id.expanded_container);
        expandedView.setVisibility(View.GONE);

        SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);

        commonWordsCB = mFloatingWidgetView.findViewById(R.id.commonWordsCB);
        commonWordsCB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
                editor.putBoolean(COMMON_WORDS_PREF, ((CheckBox)v).isChecked());
                editor.apply();
            }
        });
        // setChecked does not fire an OnClickListener, so restoring the state here does not write
        // back to preferences, whichever order is used.
        commonWordsCB.setChecked(sharedPreferences.getBoolean(COMMON_WORDS_PREF, false));

        exactMatchCB = mFloatingWidgetView.findViewById(R.id.exactMatchCB);
        exactMatchCB.setChecked(sharedPreferences.getBoolean(EXACT_MATCH_PREF, false));
        exactMatchCB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
                editor.putBoolean(EXACT_MATCH_PREF, ((CheckBox)v).isChecked());
                editor.apply();
            }
        });

        romajiCB = mFloatingWidgetView.findViewById(R.id.romajiCB);
        romajiCB.setChecked(sharedPreferences.getBoolean(ROMAJI_PREF, false));
        romajiCB.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
                editor.putBoolean(ROMAJI_PREF, ((CheckBox)v).isChecked());
                editor.apply();
            }
        });

        // The search button reads its query from here, and onFloatingWidgetClick writes each
        // searched text back into it.
        searchTextView = mFloatingWidgetView.findViewById(R.id.wordSearched);
        noInternetTextView = mFloatingWidgetView.findViewById(R.id.noInternetText);
    }

    private void getWindowManagerDefaultDisplay()
    {
        // getSize exists from HONEYCOMB_MR2 on; older releases fall back to the separate width and
        // height getters.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2)
            mWindowManager.getDefaultDisplay().getSize(szWindow);
        else
        {
            int w = mWindowManager.getDefaultDisplay().getWidth();
            int h = mWindowManager.getDefaultDisplay().getHeight();
            szWindow.set(w, h);
        }
    }

    /**
     * Drives the collapsed bubble: a short tap opens the panel, a drag moves the bubble and snaps
     * it to the nearer edge on release, and a hold of 600 ms shows the drop target; releasing over
     * the target stops the service.
     */
    private void implementTouchListenerToFloatingWidgetView()
    {
        mFloatingWidgetView.findViewById(R.id.root_container).setOnTouchListener(new View.OnTouchListener()
        {
            long time_start = 0, time_end = 0;
            boolean isLongClick = false, inBounded = false;
            // Original drop-target image size, captured on each touch-down so it can be restored
            // after the target is enlarged.
            int remove_img_width = 0, remove_img_height = 0;

            // The runnable runs only if the finger is still down 600 ms after ACTION_DOWN;
            // ACTION_UP removes the pending callback for shorter presses.
            Handler handler_longClick = new Handler();
            Runnable runnable_longClick = new Runnable()
            {
                @Override
                public void run()
                {
                    isLongClick = true;
                    removeFloatingWidgetView.setVisibility(View.VISIBLE);
                    onFloatingWidgetLongClick();

                    mFloatingWidgetView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                }
            };

            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // While the panel is expanded, events are not consumed, so they reach the panel's
                // own views.
                if (isViewCollapsed())
                {
                    WindowManager.LayoutParams layoutParams = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();
                    int x_cord = (int) event.getRawX();
                    int y_cord = (int) event.getRawY();
                    int x_cord_Destination, y_cord_Destination;

                    switch (event.getAction())
                    {
                        // Returning true is needed to receive the MOVE and UP events that follow.
                        case MotionEvent.ACTION_DOWN:
                            time_start = System.currentTimeMillis();
                            handler_longClick.postDelayed(runnable_longClick, 600);

                            remove_img_width = remove_image_view.getLayoutParams().width;
                            remove_img_height = remove_image_view.getLayoutParams().height;

                            x_init_cord = x_cord;
                            y_init_cord = y_cord;

                            x_init_margin = layoutParams.x;
                            y_init_margin = layoutParams.y;

                            if (countDownTimer != null)
                                countDownTimer.cancel();

                            return true;

                        case MotionEvent.ACTION_UP:
                            isLongClick = false;
                            removeFloatingWidgetView.setVisibility(View.GONE);
                            remove_image_view.getLayoutParams().height = remove_img_height;
                            remove_image_view.getLayoutParams().width = remove_img_width;
                            handler_longClick.removeCallbacks(runnable_longClick);

                            // Release over the drop target: stopSelf leads to onDestroy, which
                            // removes both overlay windows. The break falls through to return
                            // false.
                            if (inBounded)
                            {
                                UnregisterClipChangedListener();
                                stopSelf();
                                inBounded = false;
                                break;
                            }
                            int x_diff_move = x_cord - x_init_cord;
                            int y_diff_move = y_cord - y_init_cord;

                            // A tap is travel under 20 px on both axes and under 300 ms: down at
                            // (100,200) and up at (110,205) after 150 ms opens the panel. An empty
                            // string only opens it, and the code below still snaps the bubble.
                            if ((Math.abs(x_diff_move) < 20) && (Math.abs(y_diff_move) < 20))
                            {
                                time_end = System.currentTimeMillis();

                                if ((time_end - time_start) < 300)
                                    onFloatingWidgetClick("");
                            }

                            y_cord_Destination = y_init_margin + y_diff_move;

                            int statusBarHeight = getStatusBarHeight();

                            // Keeps the bubble between the top and the bottom minus its height and
                            // the status-bar estimate: with a 1920 px screen, a 150 px bubble and
                            // a 75 px estimate, y is at most 1695.
                            if (y_cord_Destination < 0)
                                y_cord_Destination = 0;
                            else if ((y_cord_Destination + (statusBarHeight + mFloatingWidgetView.getHeight())) > szWindow.y)
                                y_cord_Destination = szWindow.y - (statusBarHeight + mFloatingWidgetView.getHeight());

                            layoutParams.y = y_cord_Destination;
                            inBounded = false;

                            // The bubble's center decides which edge it snaps to.
                            resetPosition(layoutParams.x + mFloatingWidgetView.getWidth() / 2);

                            return true;

                        case MotionEvent.ACTION_MOVE:
                            int x_diff = x_cord - x_init_cord;
                            int y_diff = y_cord - y_init_cord;
                            x_cord_Destination = x_init_margin + x_diff;
                            y_cord_Destination = y_init_margin + y_diff;

                            if (isLongClick)
                            {
                                // The drop zone spans 1.5 image widths either side of the screen
                                // center and the bottom 1.5 image heights: with a 1080 px screen
                                // and a 100 px image, x must lie between 390 and 690.
                                int x_bound_left = szWindow.x / 2 - (int) (remove_img_width * 1.5);
                                int x_bound_right = szWindow.x / 2 + (int) (remove_img_width * 1.5);
                                int y_bound_top = szWindow.y - (int) (remove_img_height * 1.5);

                                if ((x_cord >= x_bound_left && x_cord <= x_bound_right) && (y_cord >= y_bound_top))
                                {
                                    inBounded = true;

                                    // The height check enlarges the target only on the first move
                                    // into the zone, not again on every move event.
                                    if (remove_image_view.getLayoutParams().height == remove_img_height)
                                    {
                                        remove_image_view.getLayoutParams().height = (int) (remove_img_height * 1.5);
                                        remove_image_view.getLayoutParams().width = (int) (remove_img_width * 1.5);

                                        WindowManager.LayoutParams paramRemove = (WindowManager.LayoutParams) removeFloatingWidgetView.getLayoutParams();
                                        paramRemove.x = (int) ((szWindow.x - removeFloatingWidgetView.getWidth() - remove_img_width * .5) / 2);
                                        paramRemove.y = (szWindow.y - removeFloatingWidgetView.getHeight() - remove_img_height) - getStatusBarHeight();

                                        mWindowManager.updateViewLayout(removeFloatingWidgetView, paramRemove);
                                    }

                                    // Centers the bubble over the target; the break skips the
                                    // finger-following update below, so the bubble stays there
                                    // while the finger is inside the zone.
                                    layoutParams.x = (szWindow.x - mFloatingWidgetView.getWidth()) / 2;
                                    layoutParams.y = (szWindow.y - mFloatingWidgetView.getHeight()) - getStatusBarHeight();

                                    mWindowManager.updateViewLayout(mFloatingWidgetView, layoutParams);
                                    break;
                                }
                                else
                                {
                                    // Leaving the zone restores the target's size and recenters it
                                    // at the bottom.
                                    inBounded = false;
                                    remove_image_view.getLayoutParams().height = remove_img_height;
                                    remove_image_view.getLayoutParams().width = remove_img_width;

                                    WindowManager.LayoutParams paramRemove = (WindowManager.LayoutParams) removeFloatingWidgetView.getLayoutParams();
                                    paramRemove.x = (szWindow.x - removeFloatingWidgetView.getWidth()) / 2;
                                    paramRemove.y = szWindow.y - (removeFloatingWidgetView.getHeight() + getStatusBarHeight());

                                    mWindowManager.updateViewLayout(removeFloatingWidgetView, paramRemove);
                                }
                            }

                            layoutParams.x = x_cord_Destination;
                            layoutParams.y = y_cord_Destination;

                            mWindowManager.updateViewLayout(mFloatingWidgetView, layoutParams);
                            return true;
                    }
                }
                // Reached for actions the switch does not handle, for a release over the drop
                // target, and while the panel is expanded.
                return false;
            }
        });
    }

    private void implementClickListeners()
    {
        mFloatingWidgetView.findViewById(R.id.close_expanded_view).setOnClickListener(this);
        mFloatingWidgetView.findViewById(R.id.searchButton).setOnClickListener(this);
        mFloatingWidgetView.findViewById(R.id.settings_button_view).setOnClickListener(this);
    }

    @Override
    public void onClick(View view)
    {
        // Dispatches the three buttons registered in implementClickListeners; the search button
        // searches for whatever text is currently in searchTextView.
        switch (view.getId())
        {
            case R.id.close_expanded_view:
                Close();
                break;

            case R.id.settings_button_view:
                wwwJDIC.ToggleSettings();
                break;

            case R.id.searchButton:
                onFloatingWidgetClick(searchTextView.getText().toString());

                break;
        }
    }

    /**
     * Below M it returns to the bubble; from M on, where there is no bubble, it hides the whole
     * window. When the bubble was last snapped right, x is set so that the collapsed view sits
     * flush with the right edge.
     */
    public void Close()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            collapsedView.setVisibility(View.VISIBLE);
        expandedView.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            mFloatingWidgetView.setVisibility(View.GONE);

        if (!isLeft)
        {
            WindowManager.LayoutParams params = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();
            params.x = szWindow.x - collapsedView.getWidth();
            mWindowManager.updateViewLayout(mFloatingWidgetView, params);
        }
    }

    /**
     * Centers the drop target at the bottom, just above the status-bar estimate. The target was
     * GONE until this moment, so its width can still be 0; measure(0,0) uses unspecified specs to
     * get its natural size instead.
     */
    private void onFloatingWidgetLongClick()
    {
        WindowManager.LayoutParams paramRemove = (WindowManager.LayoutParams) removeFloatingWidgetView.getLayoutParams();

        int w = removeFloatingWidgetView.getWidth();
        int h = removeFloatingWidgetView.getHeight();

        if (w == 0)
        {
            removeFloatingWidgetView.measure(0, 0);
            w = removeFloatingWidgetView.getMeasuredWidth();
            h = removeFloatingWidgetView.getMeasuredHeight();
        }

        paramRemove.x = (szWindow.x - w) / 2;
        paramRemove.y = (szWindow.y - (h + getStatusBarHeight()));

        mWindowManager.updateViewLayout(removeFloatingWidgetView, paramRemove);
    }

    /*  Reset position of Floating Widget view on dragging  */
    private void resetPosition(int x_cord_now)
    {
        // Compares the center with half the screen width: on a 1080 px screen a center of 500
        // snaps left and 541 snaps right.
        if (x_cord_now <= szWindow.x / 2)
        {
            isLeft = true;
            moveToLeft(x_cord_now);
        }
        else
        {
            isLeft = false;
            moveToRight(x_cord_now);
        }
    }

    /*  Method to move the Floating widget view to Left  */
    private void moveToLeft(final int current_x_cord)
    {
        final int x = (int) (current_x_cord - (mFloatingWidgetView.getWidth() / 2.0f));

        countDownTimer = new CountDownTimer(x, 5)
        {
            WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();

            public void onTick(long t)
            {
                mParams.x = (int) t;
                mWindowManager.updateViewLayout(mFloatingWidgetView, mParams);
            }

            public void onFinish()
            {
                mParams.x = 0;
                mWindowManager.updateViewLayout(mFloatingWidgetView, mParams);
            }
        }.start();
    }

    /*  Method to move the Floating widget view to Right  */
    private void moveToRight(final int current_x_cord)
    {
        final int x = (int) ((szWindow.x - (current_x_cord - (mFloatingWidgetView.getWidth() / 2.0f))));

        countDownTimer = new CountDownTimer(x, 5)
        {
            WindowManager.LayoutParams mParams = (WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams();

            public void onTick(long t)
            {
                mParams.x = (int) (szWindow.x - t);
                mWindowManager.updateViewLayout(mFloatingWidgetView, mParams);

            }

            public void onFinish()
            {
                mParams.x = szWindow.x - mFloatingWidgetView.getWidth();
                mWindowManager.updateViewLayout(mFloatingWidgetView, mParams);
            }
        }.start();
    }

    // Method to check if the view is Collapsed
    private boolean isViewCollapsed()
    {
        return mFloatingWidgetView == null || mFloatingWidgetView.findViewById(R.id.collapse_view).getVisibility() == View.VISIBLE;
    }

    // Method to get the status bar height in pixels
    private int getStatusBarHeight()
    {
        return (int) Math.ceil(25 * getApplicationContext().getResources().getDisplayMetrics().density);
    }

    /*  Keep the floating view inside the screen after a rotation  */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        getWindowManagerDefaultDisplay();
        WindowManager.LayoutParams params = ((WindowManager.LayoutParams) mFloatingWidgetView.getLayoutParams());

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            if ((params.y + (mFloatingWidgetView.getHeight() + getStatusBarHeight())) > szWindow.y)
            {
                params.y = szWindow.y - (mFloatingWidgetView.getHeight() + getStatusBarHeight());
                mWindowManager.updateViewLayout(mFloatingWidgetView, params);
            }

            if (params.x != 0 && params.x < szWindow.x)
                resetPosition(szWindow.x);
        }
        else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            if (params.x > szWindow.x)
                resetPosition(szWindow.x);
        }
    }

    // on Floating Widget Click
    public void onFloatingWidgetClick(String text)
    {
        if (isViewCollapsed() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            collapsedView.setVisibility(View.GONE);
            expandedView.setVisibility(View.VISIBLE);
            noInternetTextView.setVisibility(View.GONE);

            mFloatingWidgetView.setVisibility(View.VISIBLE);
        }

        if ("".equals(text) || wwwJDIC.searching)
            return;

        searchTextView.setText(text);

        wwwJDIC.Search(text, commonWordsCB.isChecked(), exactMatchCB.isChecked(), romajiCB.isChecked());
    }

    /**
     * Returning null means clients can only start this service, not bind to it.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * Removes only the windows that were created (the drop target exists only below M), clears
     * Instance and detaches the clipboard listener.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        Instance = null;
        if (mFloatingWidgetView != null)
            mWindowManager.removeView(mFloatingWidgetView);
        if (removeFloatingWidgetView != null)
            mWindowManager.removeView(removeFloatingWidgetView);

        UnregisterClipChangedListener();
    }

    /**
     * On M and later clipboardManager is never set, so this does nothing. Clearing the field lets
     * a later onStartCommand register a new listener.
     */
    private void UnregisterClipChangedListener() {
        if (clipboardManager != null)
        {
            clipboardManager.removePrimaryClipChangedListener(onPrimaryClipChangedListener);
            onPrimaryClipChangedListener = null;
        }
    }
}
