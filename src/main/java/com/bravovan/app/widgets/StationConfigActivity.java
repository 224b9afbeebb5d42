/*
 * Builds, entirely in code, a dialog that lets one home-screen widget either follow the profile's
 * home aerodrome or be pinned to a four-letter ICAO code, and stores that choice per widget id.
 * The widget id comes from the launching intent, and without one the activity finishes at once.
 * The result stays RESULT_CANCELED unless Save succeeds. Colours come from the system palette on
 * Android 12+ and from fixed values otherwise, chosen for light or dark mode. On Save the choice
 * is stored (empty for follow mode), the matching widget is redrawn under each kind it is
 * registered as, the refresh worker is scheduled and started, and RESULT_OK is returned with the
 * id.
 */
package com.bravovan.app.widgets;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

/**
 * The configure dialog where a widget's aerodrome is chosen.
 *
 * It is a dialog, not a screen, and on Android 12+ it is themed on the
 * system palette.
 */
public class StationConfigActivity extends Activity {

    private int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Set the cancelled result before anything else, so every exit other than a successful
        // Save reports the configuration as cancelled.
        setResult(RESULT_CANCELED);

        Bundle extras = getIntent().getExtras();
        // When the extra is absent, getInt falls back to the current value, INVALID_APPWIDGET_ID.
        if (extras != null) widgetId = extras.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // With no widget id there is nothing to configure, so the dialog closes with the cancelled
        // result already in place.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }

        // Dark mode is read from the uiMode night bits of the current configuration.
        boolean dark = (getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

        // On Android 12+ take the system's Material You palette.
        int accent, surface, text, subtext;
        // The system_accent and system_neutral colour resources exist only from API 31, hence the
        // version guard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            accent  = getColor(dark ? android.R.color.system_accent1_200
                                    : android.R.color.system_accent1_600);
            surface = getColor(dark ? android.R.color.system_neutral1_900
                                    : android.R.color.system_neutral1_10);
            text    = getColor(dark ? android.R.color.system_neutral1_50
                                    : android.R.color.system_neutral1_900);
            subtext = getColor(dark ? android.R.color.system_neutral2_200
                                    : android.R.color.system_neutral2_700);
        } else {
            // Older Android has no palette to read, so use fixed colours.
            accent  = dark ? 0xFF8FB2FF : 0xFF2E6BE5;
            surface = dark ? 0xFF111827 : Color.WHITE;
            text    = dark ? 0xFFF1F5F9 : 0xFF0D1629;
            subtext = dark ? 0xFF94A3B8 : 0xFF475569;
        }
        // Text colour on the filled Save button.
        int onAccent = dark && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? getColor(android.R.color.system_accent1_800) : Color.WHITE;

        // home may be null, and the follow label then shows the VIDP fallback text instead of a
        // code.
        String home = WidgetStore.homeStation(this);
        // A saved value of exactly four characters marks the widget as pinned.
        String savedIcao = WidgetStore.override(this, widgetId);

        // --- layout, in code ---------------------------------------------------
        LinearLayout col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(24);
        col.setPadding(pad, pad, pad, dp(16));

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(surface);
        bg.setCornerRadius(dp(28));
        col.setBackground(bg);

        col.addView(text("Widget aerodrome", 22, text, true));

        TextView blurb = text("Follow your profile and this widget shows your base aerodrome, and keeps up when you change it. Or pin it to another field, for example the one you are sitting an exam at.", 14, subtext, false);
        blurb.setPadding(0, dp(8), 0, dp(12));
        col.addView(blurb);

        RadioGroup group = new RadioGroup(this);

        // With a home of VOBL, this label reads "Follow my profile (VOBL)".
        RadioButton follow = radio(
                "Follow my profile" + (home != null ? " (" + home + ")" : " (VIDP until it is set)"),
                text, accent);
        RadioButton pin = radio("Pin to an aerodrome", text, accent);
        // The RadioGroup needs distinct ids to keep one button checked and to report which one
        // changed, so both buttons get generated ids.
        follow.setId(View.generateViewId());
        pin.setId(View.generateViewId());
        group.addView(follow);
        group.addView(pin);
        col.addView(group);

        EditText code = new EditText(this);
        code.setHint("ICAO code, e.g. VOBL");
        code.setTextColor(text);
        code.setHintTextColor(subtext);
        code.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Input is capped at four characters and typed letters are upper-cased.
        code.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(4), new InputFilter.AllCaps() });
        code.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        // The saved code is prefilled even in follow mode, so switching to pin shows the earlier
        // value.
        code.setText(savedIcao);
        code.setBackgroundTintList(ColorStateList.valueOf(accent));
        LinearLayout.LayoutParams codeLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        codeLp.leftMargin = dp(32);
        col.addView(code, codeLp);

        TextView error = text("", 13, 0xFFDC2626, false);
        error.setPadding(dp(32), 0, 0, 0);
        col.addView(error);

        // Any saved value that is not exactly four characters, including an empty one, opens in
        // follow mode with the code field disabled.
        boolean pinned = savedIcao.length() == 4;
        if (pinned) pin.setChecked(true); else follow.setChecked(true);
        code.setEnabled(pinned);

        // Changing the choice enables and focuses the field only for pin, and clears any stale
        // error message.
        group.setOnCheckedChangeListener((g, id) -> {
            code.setEnabled(id == pin.getId());
            if (id == pin.getId()) code.requestFocus();
            error.setText("");
        });

        // --- buttons ---------------------------------------------------------
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.END);
        row.setPadding(0, dp(16), 0, 0);

        Button cancel = button("Cancel", accent, Color.TRANSPARENT, false);
        // Save is the filled button: its background is the accent colour and its text uses
        // onAccent.
        Button save = button("Save", onAccent, accent, true);
        row.addView(cancel);
        LinearLayout.LayoutParams saveLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, dp(44));
        saveLp.leftMargin = dp(8);
        row.addView(save, saveLp);
        col.addView(row);

        cancel.setOnClickListener(v -> finish());
        save.setOnClickListener(v -> {
            // Follow mode stores an empty string, while pin mode passes the typed text through
            // WidgetStore.letters before the length check.
            String chosen = pin.isChecked() ? WidgetStore.letters(code.getText().toString()) : "";
            // A pinned code that is not four characters keeps the dialog open and shows the
            // message.
            if (pin.isChecked() && chosen.length() != 4) {
                error.setText("Four letters, like VOBL or VIDP.");
                return;
            }
            // The override is stored before the redraw below, so the update sees the new
            // aerodrome.
            WidgetStore.setOverride(this, widgetId, chosen);

            // Redraw this widget now with its new aerodrome.
            AppWidgetManager.getInstance(this);
            // The widget's kind is not known here, so each kind's id list is searched and the
            // widget is updated only under the kinds that list it.
            for (WidgetUpdater.Kind k : WidgetUpdater.Kind.values())
                for (int id : WidgetUpdater.ids(this, k))
                    if (id == widgetId) WidgetUpdater.update(this, k, new int[] { id });

            // The worker is scheduled and also started right away, after the new choice has been
            // stored.
            WxRefreshWorker.schedule(this);
            WxRefreshWorker.refreshNow(this, true);

            // RESULT_OK with the widget id extra tells the host that configuration finished, so
            // the widget is placed.
            setResult(RESULT_OK, new Intent().putExtra(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
            finish();
        });

        setContentView(col);
        // The transparent window background lets the rounded surface show. Width is 420dp or the
        // screen width minus 32dp, whichever is smaller; on a 360dp-wide screen that gives 328dp.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        getWindow().setLayout(Math.min(getResources().getDisplayMetrics().widthPixels - dp(32), dp(420)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Converts dp to whole pixels with the display density, rounding to the nearest pixel; at
     * density 2.0, dp(24) gives 48.
     */
    private int dp(float v) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                v, getResources().getDisplayMetrics()));
    }

    private TextView text(String s, float sp, int color, boolean bold) {
        TextView t = new TextView(this);
        t.setText(s);
        t.setTextSize(sp);
        t.setTextColor(color);
        // The bold option uses the sans-serif-medium family rather than a bold style.
        if (bold) t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return t;
    }

    private RadioButton radio(String label, int textColor, int accent) {
        RadioButton r = new RadioButton(this);
        r.setText(label);
        r.setTextSize(16);
        r.setTextColor(textColor);
        // Only the radio circle is tinted with the accent; the label keeps the text colour.
        r.setButtonTintList(ColorStateList.valueOf(accent));
        r.setPadding(dp(8), dp(10), 0, dp(10));
        return r;
    }

    /**
     * With filled false the background is transparent, giving a text-only button with the same
     * rounded shape and padding.
     */
    private Button button(String label, int textColor, int fill, boolean filled) {
        Button b = new Button(this);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(15);
        b.setTextColor(textColor);
        b.setPadding(dp(20), 0, dp(20), 0);
        GradientDrawable d = new GradientDrawable();
        d.setCornerRadius(dp(22));
        d.setColor(filled ? fill : Color.TRANSPARENT);
        b.setBackground(d);
        // Removing the state list animator drops the default press elevation and shadow.
        b.setStateListAnimator(null);
        return b;
    }
}
