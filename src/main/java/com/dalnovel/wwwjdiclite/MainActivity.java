package com.dalnovel.wwwjdiclite;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

/**
 * Started from the launcher or from the text selection menu (ACTION_PROCESS_TEXT). It hands the
 * selected text to FloatingWidgetService and finishes at once.
 */
public class MainActivity extends Activity
{
    public static String textToSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // A launcher start carries no EXTRA_PROCESS_TEXT, so textToSearch becomes "" and is never
        // null after onCreate.
        CharSequence selectedText = getIntent().getCharSequenceExtra(Intent.EXTRA_PROCESS_TEXT);
        textToSearch = selectedText == null ? "" : selectedText.toString();

        // Overlay permission is a runtime setting only from API 23; below that the check is
        // skipped. Without the permission, the settings screen opens and nothing is searched.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(this))
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        else if (FloatingWidgetService.Instance == null)
            startService(new Intent(this, FloatingWidgetService.class));
        else
            FloatingWidgetService.Instance.onFloatingWidgetClick(textToSearch);

        // Finishes in every branch, including after opening the permission screen.
        finish();
    }
}
