/*
 * Builds a settings screen whose controls write straight into the static Settings store: text zoom
 * through a seek bar and two hold-to-repeat buttons, a locale button that opens LocalsActivity, an
 * update check, a dark-theme switch and a back-button switch. The plus and minus buttons only move
 * the seek bar, and its listener turns progress back into a zoom level and saves it. Toggling the
 * dark theme restarts the hosting activity, passing mShowDarkDialig to
 * AboutActivity.getSettingIntent, and onResume then may show a purchase dialog once. Holding a
 * button sets doRepeat, which a background IncTask polls until the touch ends.
 */
package ru.ixmelin.obraztsov_develop.codesamples;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Switch;

import ru.ixmelin.obraztsov_develop.codesamples.BasicTypes.LocaleInfo;
import ru.ixmelin.obraztsov_develop.codesamples.UpdateDB.UpdateDB;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.Settings;
import ru.ixmelin.obraztsov_develop.codesamples.Utils.WorkLib;

public class SettingFragment extends Fragment {

    private Switch mDarkSwith;
    private SeekBar mSeekBar;

    private Button mSelectLocalButton;

    private boolean mDarkTheme;

    /**
     * True when the dark-theme dialog is due on the next resume; read from the arguments in
     * onCreateView, set by the switch and cleared once showDarkThemeDialog acts on it.
     */
    private boolean mShowDarkDialig;
    private static String SHOW_DARK_DIALOG = "SHOW_DARK_DIALOG";

    /**
     * onCreateView reads this argument through getArguments(), so the fragment is expected to be
     * created through this factory.
     */
    public static SettingFragment newInstance(Boolean show_dark) {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putBoolean(SHOW_DARK_DIALOG, show_dark);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View result = inflater.inflate(R.layout.fragment_setting, container, false);

        mShowDarkDialig = getArguments().getBoolean(SHOW_DARK_DIALOG);

        mSeekBar = (SeekBar) result.findViewById(R.id.seek_bar_zoom);
        // The bar works in offsets from minTextZoom, so progress 0 is the smallest zoom; e.g. with
        // limits 50 and 200 the bar runs 0..150 and a zoom of 120 shows as progress 70.
        mSeekBar.setMax(Settings.maxTextZoom - Settings.minTextZoom);
        mSeekBar.setProgress(Settings.getTextZoom() - Settings.minTextZoom);
        mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int i, boolean b) {
                // This fires both for drags and for the setProgress calls made by IncTask, so both
                // paths save the zoom here.
                int level = i + Settings.minTextZoom;
                Settings.setTextZoom(level);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        final ImageButton buttonPlus = (ImageButton) result.findViewById(R.id.plus_button);
        final ImageButton buttonMinus = (ImageButton) result.findViewById(R.id.minus_button);

        // Holding a button keeps changing the zoom until it is released
        View.OnTouchListener holdListener = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // ACTION_MASK strips the pointer-index bits so the actions compare correctly under
                // multi-touch.
                switch (motionEvent.getAction() & MotionEvent.ACTION_MASK) {

                    case MotionEvent.ACTION_DOWN:
                        // The plus button increases; any other view given this listener decreases.
                        startInreaseFont(view == buttonPlus);
                        break;

                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // IncTask checks this flag only after its current sleep and step, so the
                        // loop ends one step later.
                        doRepeat = false;
                        break;
                }
                // Returning false leaves the event unconsumed, so the button's own touch handling
                // still runs.
                return false;
            }
        };

        buttonMinus.setOnTouchListener(holdListener);
        buttonPlus.setOnTouchListener(holdListener);

        mDarkTheme = Settings.getDarkTheme();

        if (mDarkTheme) {
            buttonMinus.setImageResource(R.drawable.minus_dark);
            buttonPlus.setImageResource(R.drawable.plus_dark);
        }

        mSelectLocalButton = (Button) result.findViewById(R.id.select_local_button);
        updateSelectLocalButtonText();
        mSelectLocalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = LocalsActivity.newIntent(getActivity());
                getActivity().startActivity(intent);
            }
        });

        Button updateButton = (Button) result.findViewById(R.id.update_button);
        updateButton.setAllCaps(false);
        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new UpdateDB().checkForUpdate(true);
            }
        });

        mDarkSwith = (Switch) result.findViewById(R.id.dark_switch);
        mDarkSwith.setChecked(Settings.getDarkTheme());
        mDarkSwith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The setting is saved before the restart, and the dialog flag follows the new
                // state so the restarted screen asks only when dark mode was turned on.
                Settings.setDarkTheme(mDarkSwith.isChecked());
                mShowDarkDialig = mDarkSwith.isChecked();
                updateTheme(mDarkSwith.isChecked() ? R.style.AppThemeDark : R.style.AppTheme);
            }
        });
        Switch backSwith = (Switch) result.findViewById(R.id.back_button_switch);
        backSwith.setChecked(Settings.getShowBackBotton());
        backSwith.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Settings.setShowBackBotton(backSwith.isChecked());
            }
        });

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateSelectLocalButtonText();
        // The locale text is refreshed here because LocalsActivity, started by the locale button,
        // may have changed it.
        showDarkThemeDialog();
    }

    private void showDarkThemeDialog()
    {
        // The flag is cleared first so later resumes do not repeat the check; the switch must also
        // still be on.
        if (mDarkSwith.isChecked() && mShowDarkDialig) {
            mShowDarkDialig = false;

            if (!WorkLib.getInApp().pFullVersion.isBought()) {
                // Without the full version, the dark theme is switched back off when Settings no
                // longer allows it, but the question dialog is shown either way.
                if (!Settings.canShowDarkTheme()) {
                    mDarkSwith.setChecked(false);
                    Settings.setDarkTheme(false);
                }

                // The positive action casts the host to AboutActivity, so this fragment must live
                // in that activity.
                WorkLib.showDialog("", WorkLib.getString(R.string.dark_theme_qestion), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((AboutActivity) getActivity()).showInApp();
                    }
                }, null);
            }
            // The count grows on every check, bought or not.
            Settings.incDarkThemeStartCount();
        }
    }

    /**
     * The activity is finished and started again with animations suppressed on both sides, so the
     * theme change looks like an in-place redraw.
     */
    private void updateTheme(int theme) {
        getActivity().setTheme(theme);
        Intent intent = AboutActivity.getSettingIntent(getContext(), mShowDarkDialig);

        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().finish();
        getActivity().overridePendingTransition(0, 0);
        startActivity(intent);
        getActivity().overridePendingTransition(0, 0);
    }

    private void updateSelectLocalButtonText() {
        // Falls back to "English" when there is no current locale info; " >" is appended in both
        // cases.
        String text = "English";
        LocaleInfo localInfo = WorkLib.getCurrentLocalInfo();
        if (localInfo != null) {
            text = localInfo.language;
        }
        mSelectLocalButton.setText(text + " >");
    }

    /**
     * Written on the UI thread by the touch listener and read by the IncTask thread.
     */
    private boolean doRepeat = false;
    private int startInterval = 200;
    private int repeatInterval = startInterval;
    private int stepValue = 5;

    /**
     * Each press resets the interval so the acceleration starts over: steps come after 200, 190,
     * ... 60 ms, then every 50 ms from the sixteenth step on.
     */
    private void startInreaseFont(boolean inc) {
        doRepeat = true;
        repeatInterval = startInterval;
        new IncTask().execute(inc);
    }

    // Steps the zoom while doRepeat is set, shortening the interval down to 50 ms
    private class IncTask extends AsyncTask<Boolean, Void, Void> {
        @Override
        protected Void doInBackground(Boolean... params) {
            // The sleep comes before the step, so even a tap released within 200 ms still moves
            // the bar once by stepValue.
            while (doRepeat) {
                try {
                    Thread.sleep(repeatInterval);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (repeatInterval > 50) {
                    repeatInterval = repeatInterval - 10;
                }

                final boolean inc = params[0];

                // The SeekBar may only be touched on the UI thread. setProgress clamps to 0..max,
                // so holding past either end stays at the limit. A detached fragment ends the loop.
                Activity activity = getActivity();
                if (activity == null)
                    break;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        int p = mSeekBar.getProgress();
                        if (inc) {
                            mSeekBar.setProgress(p + stepValue);
                        } else {
                            mSeekBar.setProgress(p - stepValue);
                        }
                    }
                });
            }
            return null;
        }
    }

}
