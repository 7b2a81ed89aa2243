/*
 * Shows a ten-band equalizer screen with a preamp bar, a preset spinner and an on/off switch in
 * the action bar. Presets are loaded from a JSON preference, or seeded with built-in defaults,
 * into an adapter that the spinner shows. Picking a preset animates the fragment's seek bars and
 * writes the gains into the SuperSoundProcessor config. Dragging a band writes that band into the
 * config and copies the full gain set into a "manual" preset with id 0 at position 0, then saves
 * all presets after a one-second quiet period. An upgrade dialog blocks the screen until EQ access
 * is granted.
 */
package com.valreVel.cloudPlayer;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.valreVel.androidPlayer.R;
import com.valreVel.app.DTAlertDialogFragment;
import com.valreVel.media.SuperSoundProcessor;
import com.valreVel.util.PrefUtils;
import com.valreVel.util.ViewUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class EqualizerActivity extends BaseActivity {
    /**
     * Created or found again by tag in onCreate, so it is set before the spinner listener can call
     * applyBandGains with it.
     */
    public EqualizerFragment equalizerFragment = null;
    /**
     * Set only when onCreateOptionsMenu finds a Spinner action view; stays null otherwise, so
     * users check it before use.
     */
    public Spinner presetSpinner = null;
    /**
     * Null until the options menu is built; setSwitchChecked ignores calls while it is null.
     */
    public SwitchCompat eqSwitch = null;
    /**
     * Holds EqPreset items; position 0 is the manual preset (id 0) once applyManualGains has run,
     * and it is never empty because loadPresets always returns at least one entry.
     */
    public ArrayAdapter presetAdapter = null;

    /**
     * A named set of band gains, one value per band, where the value is the same unit the seek
     * bars use after dividing progress by ten; id 0 marks the manual preset and ids 1 to 17 mark
     * the built-in defaults.
     */
    public static class EqPreset {
        public int id;
        public String name;
        public double[] bandGains = null;

        /**
         * Copies the caller's array, so later changes to the argument do not reach the preset;
         * bandGains must be non-null.
         */
        public EqPreset(int id, String name, double[] bandGains) {
            this.id = id;
            this.name = name;
            this.bandGains = new double[bandGains.length];
            for (int i=0; i<this.bandGains.length; ++i)
                this.bandGains[i] = bandGains[i];
        }

        /**
         * Returns the internal array itself, not a copy; applyManualGains writes into it in place
         * to update the manual preset.
         */
        public double[] getBandGains() {
            return bandGains;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * ArrayAdapter uses toString for the row text, so the spinner shows the preset name.
         */
        public String toString() { return getName(); }
    }

    /**
     * Time in milliseconds of the last programmatic switch to the manual preset; the selection
     * listener compares against it to tell its own echo from a real user pick.
     */
    public long lastUserChangeTime = 0;

    /**
     * Fires both for user picks and for setSelection calls made in code, including the
     * preselection in onCreateOptionsMenu and the jump to position 0 in applyManualGains.
     */
    public AdapterView.OnItemSelectedListener presetSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            EqPreset selectedItem = (EqPreset) parent.getItemAtPosition(position);
            if (selectedItem == null) {
                Log.e("EqualizerActivity", "null eqPreset from adapter");
                return;
            }
            // make sure manual override has a chance
            if ((selectedItem.getId() != 0) || (System.currentTimeMillis() - lastUserChangeTime) >= 1000) {
                Context appContext = getApplicationContext();
                // Remembered so onCreateOptionsMenu can reselect the same preset the next time the
                // menu is built.
                PrefUtils.setIntPref(appContext, "SelectedEqPreset", selectedItem.getId());
                double[] selectedGains = selectedItem.getBandGains();
                EqualizerFragment.applyBandGains(equalizerFragment, selectedGains, true);
                SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(appContext);
                // With no stored config there is nothing to update, but the bars still move and
                // the preference is still written.
                if (config != null) {
                    SuperSoundProcessor.Config newConfig = new SuperSoundProcessor.Config.Builder(config).setEqBandGains(selectedGains).build();
                    SettingsUtils.setSuperSoundConfig(appContext, newConfig);
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Persists the switch state; also runs when setSwitchChecked changes the switch from code, so
     * seek-bar edits turn EQ on through this path as well.
     */
    public CompoundButton.OnCheckedChangeListener switchCheckedListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
            SettingsUtils.setEqEnabled(getApplicationContext(), b);
        }
    };

    @Override
    public void onPurchasesHandled() {
        super.onPurchasesHandled();
        // Once access is granted, the blocking dialog that onResume may have shown is removed, so
        // the user is not left behind a non-cancelable prompt.
        if (PremiumUtils.hasEqAccess(getApplicationContext())) {
            // we might have a dialog that's still visible
            FragmentManager fm = getSupportFragmentManager();
            Fragment frag = fm.findFragmentByTag("UpgradeDialog");
            if (frag != null) {
                FragmentTransaction ft = fm.beginTransaction();
                ft.remove(frag).commit();
            }
        }
    }

    @Override
    public int getTitleResId() {
        return R.string.equalizer;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ArrayList eqPresetValues = loadPresets();
        // Uses the action bar's themed context so the spinner text matches the toolbar styling,
        // not the window content.
        presetAdapter = new ArrayAdapter<EqPreset>(getSupportActionBar().getThemedContext(),
                R.layout.support_simple_spinner_dropdown_item,
                eqPresetValues) {
            @Override
            public View getDropDownView(int position, View convertView,
                                        ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                final Resources resources = view.getContext().getResources();
                // Widens each dropdown row to at least 170 dp, converted to pixels for the current
                // screen density (for example 340 px at a density factor of 2).
                view.setMinimumWidth((int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        170.0f, resources.getDisplayMetrics()));
                return view;
            }
        };
        presetAdapter.setDropDownViewResource(R.layout.support_simple_spinner_dropdown_item);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the fragment, so
        // it is looked up by tag instead of adding a second copy on top of it.
        if (savedInstanceState != null) {
            equalizerFragment = (EqualizerFragment)fragmentManager.findFragmentByTag("EqualizerFragment");
        }
        if (equalizerFragment == null) {
            equalizerFragment = new EqualizerFragment();
            // and put it into place
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.main_container, equalizerFragment, "EqualizerFragment");
            transaction.commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        Context context = getApplicationContext();
        // The base result is kept and returned on every path, including the early returns when the
        // spinner cannot be found.
        boolean onCreate = super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.equalizer, menu);

        MenuItem checkboxItem = menu.findItem(R.id.menu_switch);
        if (checkboxItem != null) {
            View switchRootView = MenuItemCompat.getActionView(checkboxItem);
            if (switchRootView != null) {
                eqSwitch = (SwitchCompat)switchRootView.findViewById(R.id.toggle);
                if (eqSwitch != null) {
                    // The switch shows the stored state before its listener is attached, so this
                    // initial setChecked does not write the setting again.
                    eqSwitch.setChecked(SettingsUtils.isEqEnabled(context));
                    eqSwitch.setOnCheckedChangeListener(switchCheckedListener);
                }
            }
        }

        MenuItem menuItem = menu.findItem(R.id.menu_spinner);
        if (menuItem == null) {
            Log.e("EqualizerActivity", "error finding menu spinner");
            return onCreate;
        }
        View spinnerRootView = MenuItemCompat.getActionView(menuItem);
        if ((spinnerRootView == null) || !(spinnerRootView instanceof Spinner)) {
            Log.e("EqualizerActivity", "unexpected spinner value: " + spinnerRootView);
            return onCreate;
        }
        presetSpinner = (Spinner)spinnerRootView;

        // Reads the theme's selectableItemBackground so the spinner gets touch feedback; the
        // TypedArray is recycled in finally even if getDrawable throws.
        TypedArray aa = getTheme().obtainStyledAttributes(new int[]
                { R.attr.selectableItemBackground });
        Drawable fgDrawable = null;
        try {
            fgDrawable = aa.getDrawable(0);
        } finally {
            aa.recycle();
        }
        Drawable bgDrawable = presetSpinner.getBackground();

        bgDrawable = tintDrawable(bgDrawable);

        // The touch-feedback drawable is drawn first and the tinted spinner background is layered
        // over it, so both show at once.
        LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] {
                fgDrawable, bgDrawable });
        presetSpinner.setBackground(layerDrawable);
        presetSpinner.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The listener is attached before the adapter and the preselection, so the stored preset
        // is applied through onItemSelected like a user pick.
        presetSpinner.setOnItemSelectedListener(presetSelectedListener);
        presetSpinner.setAdapter(presetAdapter);
        presetSpinner.setGravity(Gravity.END);

        // -1 means no preset was ever chosen; the spinner then keeps its default position. An id
        // that no longer exists in the adapter is also left unselected.
        int preselectedId = PrefUtils.getCachedInt(context, "SelectedEqPreset", -1);
        if (preselectedId != -1) {
            int count = presetAdapter.getCount();
            for (int i=0; i<count; ++i) {
                EqPreset eqPreset = (EqPreset)presetAdapter.getItem(i);
                if (eqPreset.getId() == preselectedId) {
                    presetSpinner.setSelection(i);
                    break;
                }
            }
        }
        return onCreate;
    }

    @Override
    public void onResume() {
        super.onResume();

        Context context = getApplicationContext();

        // Checked on every resume so that returning to the screen without access shows the dialog
        // again; the tag lookup keeps more than one copy from stacking up.
        if (!PremiumUtils.hasEqAccess(context)) {
            FragmentManager fm = getSupportFragmentManager();
            Fragment frag = fm.findFragmentByTag("UpgradeDialog");
            if (frag == null) {
                UpgradeDialogFragment dialog = new UpgradeDialogFragment();
                dialog.setTitle(context.getString(R.string.upgrade_app_name,
                        context.getString(R.string.app_name)))
                        .setHtmlMessageId(R.string.upgrade_eq_message)
                        .setPositiveTextId(R.string.upgrade)
                        .setNegativeTextId(R.string.cancel);
                // Non-cancelable, so the user can only leave through the two buttons: upgrade or
                // close the screen.
                dialog.setCancelable(false);
                dialog.show(fm, "UpgradeDialog");
            }
        }
    }

    /**
     * Static so the fragment manager can recreate it; it reaches the activity through getActivity
     * and does nothing if it is detached.
     */
    public static class UpgradeDialogFragment extends DTAlertDialogFragment {
        @Override
        public void onPositiveClicked() {
            // Cast to BaseActivity because queryInAppProduct is declared there; the purchase
            // result comes back through onPurchasesHandled.
            BaseActivity activity = (BaseActivity)getActivity();
            if (null != activity)
                activity.queryInAppProduct(PremiumUtils.premiumSku);
        }

        @Override
        public void onNegativeClicked() {
            Activity activity = getActivity();
            if (null != activity) {
                activity.finish();
            }
        }
    }

    @Override
    public boolean handleMessage2(Message msg) {
        // Message 1000 is the delayed save request queued by applyManualGains; anything else goes
        // to the base class.
        switch (msg.what) {
            case 1000:
                savePresets();
                return true;
        }
        return super.handleMessage2(msg);
    }

    /**
     * bandIds, bandDrawables and bandLabels are parallel arrays: index i in each one describes the
     * same band, and bandIds.length sets the band count of ten used throughout.
     */
    public static final int[] bandIds = {
            R.id.eqband0,
            R.id.eqband1,
            R.id.eqband2,
            R.id.eqband3,
            R.id.eqband4,
            R.id.eqband5,
            R.id.eqband6,
            R.id.eqband7,
            R.id.eqband8,
            R.id.eqband9
    };

    public static final int[] bandDrawables = {
            R.drawable.eqprogress0,
            R.drawable.eqprogress1,
            R.drawable.eqprogress2,
            R.drawable.eqprogress3,
            R.drawable.eqprogress4,
            R.drawable.eqprogress5,
            R.drawable.eqprogress6,
            R.drawable.eqprogress7,
            R.drawable.eqprogress8,
            R.drawable.eqprogress9
    };

    /**
     * Label text placed in each band's name view, lowest band first, matching the order of
     * bandIds.
     */
    public static final String[] bandLabels = {
            "32", "64", "125", "250", "500", "1K", "2K", "4K", "8K", "16K"
    };

    /**
     * Owns the seek bars; it reads the stored config to set their starting positions and writes
     * user drags back into the config through its two listeners.
     */
    public static class EqualizerFragment extends Fragment {
        /**
         * Indexed by band; an entry stays null when its layout row or SeekBar is missing, and
         * setBandGains skips those.
         */
        public View[] bandSeekBars = new View[bandIds.length];

        public SeekBar.OnSeekBarChangeListener preampListener = new SeekBar.OnSeekBarChangeListener() {
            // Only real user drags change settings; progress set from code arrives with fromUser
            // false and is ignored here.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EqualizerActivity activity = (EqualizerActivity)getActivity();
                if (fromUser && (activity != null)) {
                    // Maps progress to a signed gain in tenths around the bar's midpoint; for a
                    // bar whose max is 240, progress 145 gives (145 - 120) / 10.0 = 2.5, the
                    // inverse of the +120 offset used when setting progress.
                    double alteredPreamp = (progress - seekBar.getMax() / 2) / 10.0;

                    Context context = seekBar.getContext();
                    SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
                    if (config != null) {
                        SuperSoundProcessor.Config.Builder configBuilder = new SuperSoundProcessor.Config.Builder(config);
                        // Touching the preamp also turns EQ on, and setSwitchChecked makes the
                        // switch and the stored setting agree.
                        configBuilder.setEqPreAmpGain(alteredPreamp).setEqEnabled(true);
                        SuperSoundProcessor.Config newConfig = configBuilder.build();
                        SettingsUtils.setSuperSoundConfig(context, newConfig);
                        activity.setSwitchChecked(true);
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { /*no-op*/ }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { /*no-op*/ }
        };

        public SeekBar.OnSeekBarChangeListener bandListener = new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                EqualizerActivity activity = (EqualizerActivity)getActivity();
                if (fromUser && (activity != null)) {
                    // The tag is the band index set in onCreateView; bars without an Integer tag
                    // are ignored.
                    Object tagObj = seekBar.getTag();
                    if (tagObj instanceof Integer) {
                        int bandIndex = (int)tagObj;
                        if ((bandIndex < 0) || (bandIndex > bandIds.length)) {
                            Log.d("EqualizerActivity", "invalid bandIndex: " + bandIndex);
                            return;
                        }
                        // Same tenths-around-midpoint mapping as the preamp; on a 240-max bar,
                        // progress 100 gives (100 - 120) / 10.0 = -2.0.
                        double alteredGain = (progress - seekBar.getMax() / 2) / 10.0;

                        Context context = seekBar.getContext();
                        SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
                        if (config != null) {
                            SuperSoundProcessor.Config.Builder configBuilder = new SuperSoundProcessor.Config.Builder(config);
                            configBuilder.setEqBandGain(bandIndex, alteredGain).setEqEnabled(true);
                            SuperSoundProcessor.Config newConfig = configBuilder.build();
                            SettingsUtils.setSuperSoundConfig(context, newConfig);
                            // Passes the config's full gain array, not only this band, so the
                            // manual preset captures every band's current value.
                            activity.applyManualGains(newConfig.getEqBandGains());
                        }
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { /*no-op*/ }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) { /*no-op*/ }
        };

        /**
         * Converts each gain to progress as gain * 10 + 120, truncated toward zero; for example
         * 3.55 becomes 35 + 120 = 155. bandGains needs at least bandIds.length entries.
         */
        public final void setBandGains(double[] bandGains, boolean animate) {
            ArrayList<Animator> animatorList = animate ? new ArrayList<Animator>() : null;
            for (int i=0; i<bandIds.length; ++i) {
                SeekBar seekBar = (SeekBar)bandSeekBars[i];
                if (seekBar != null) {
                    int progress = (int)(bandGains[i] * 10.0) + 120;
                    if (!animate) {
                        seekBar.setProgress(progress);
                    } else {
                        // Animates the SeekBar's progress property through setProgress; that path
                        // reports fromUser false, so bandListener does not write the config while
                        // the animation runs.
                        Animator animator = ObjectAnimator.ofInt(seekBar, "progress", progress);
                        animatorList.add(animator);
                    }
                }
            }
            if (animatorList != null) {
                // Runs all bars together over 500 ms with a decelerating curve, so a preset change
                // moves every band at once.
                AnimatorSet bouncer = new AnimatorSet();
                bouncer.playTogether(animatorList);
                bouncer.setInterpolator(new DecelerateInterpolator());
                bouncer.setDuration(500);
                bouncer.start();
            }
        }

        /**
         * Static entry point used by the activity's preset listener; the fragment must be
         * non-null, but a fragment whose view is not yet built just skips its null seek bars.
         */
        static public void applyBandGains(EqualizerFragment equalizerFragment, double[] bandGains, boolean animate) {
            equalizerFragment.setBandGains(bandGains, animate);
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.equalizer, container, false);

            Context context = view.getContext();
            Resources resources = context.getResources();
            SeekBar preampBar = (SeekBar)view.findViewById(R.id.eqpreamp);
            // Falls back to a preamp row laid out like the band rows: a container holding a
            // SeekBar and a name view, which gets the preamp drawable and short label here.
            if (preampBar == null) {
                ViewGroup container_pre = (ViewGroup)view.findViewById(R.id.eqpreamp_container);
                if (container_pre != null) {
                    preampBar = (SeekBar)ViewUtils.findChildOfType(container_pre, SeekBar.class);
                    if (preampBar != null) {
                        preampBar.setProgressDrawable(resources.getDrawable(R.drawable.eqprogresspreamp));
                    }
                    TextView preampName = (TextView)container_pre.findViewById(R.id.name);
                    if (preampName != null) {
                        preampName.setText(R.string.preamp_short);
                    }
                }
            }
            if (preampBar != null) {
                preampBar.setOnSeekBarChangeListener(preampListener);
            }
            for(int i=0; i<bandIds.length; ++i) {
                View rootView = view.findViewById(bandIds[i]);
                if (rootView != null) {
                    // Band rows are expected to be ViewGroups holding a SeekBar and a name view;
                    // anything else is skipped and leaves that band's entry null.
                    if (!(rootView instanceof ViewGroup))
                    {
                        continue;
                    }
                    ViewGroup container_b = (ViewGroup)rootView;
                    SeekBar seekBar = (SeekBar)ViewUtils.findChildOfType(container_b, SeekBar.class);
                    if (seekBar != null) {
                        seekBar.setProgressDrawable(context.getDrawable(bandDrawables[i]));
                        seekBar.setOnSeekBarChangeListener(bandListener);
                        // The index tag is how the shared bandListener knows which band a drag
                        // belongs to.
                        seekBar.setTag(i);
                        bandSeekBars[i] = seekBar;
                    } else {
                        Log.d("EqualizerActivity", "could not find seekBar");
                    }
                    TextView nameText = (TextView)rootView.findViewById(R.id.name);
                    if (nameText != null) {
                        nameText.setText(bandLabels[i]);
                    }
                }
            }

            // Starting positions come from the stored config without animation; these setProgress
            // calls report fromUser false, so they do not write anything back.
            SuperSoundProcessor.Config config = SettingsUtils.getSuperSoundConfig(context);
            if (config != null) {
                if (preampBar != null) {
                    preampBar.setProgress((int)(config.getEqPreAmpGain() * 10.0) + 120);
                }
                setBandGains(config.getEqBandGains(), false);
            }
            return view;
        }
    }

    /**
     * Called on each band drag with the full gain set; it keeps the manual preset at position 0
     * and schedules a debounced save.
     */
    public void applyManualGains(double[] gainArray) {
        Context appContext = getApplicationContext();
        EqPreset manualPreset = (EqPreset)presetAdapter.getItem(0);
        // If position 0 is not already the manual preset, a new one is inserted in front with a
        // copy of the gains; otherwise its existing array is overwritten in place, so the adapter
        // sees the change without a new item.
        if (manualPreset.getId() != 0) {
            EqPreset newPreset = new EqPreset(0, appContext.getString(R.string.eq_manual), gainArray);
            presetAdapter.insert(newPreset, 0);
        } else {
            double[] manualGains = manualPreset.getBandGains();
            for (int i=0; i<manualGains.length; ++i) {
                manualGains[i] = gainArray[i];
            }
        }
        // Switches to the manual entry when the spinner shows something else, or when a new manual
        // preset was just inserted. In that case manualPreset still holds the old item 0, whose id
        // is not 0. The timestamp lets the selection listener skip the echo of this setSelection.
        if (((presetSpinner != null) && (presetSpinner.getSelectedItemPosition() != 0))
                || (manualPreset.getId() != 0)) {
            PrefUtils.setIntPref(appContext, "SelectedEqPreset", 0);
            lastUserChangeTime = System.currentTimeMillis();
            if (presetSpinner != null)
                presetSpinner.setSelection(0);
        }
        // Editing a band means the user wants EQ on, so the switch is forced on, and its listener
        // stores that.
        setSwitchChecked(true);

        // save the presets shortly after the last change
        uiHandler.removeMessages(1000);
        Message message = uiHandler.obtainMessage(1000);
        message.obj = new WeakReference<>(this);
        uiHandler.sendMessageDelayed(message, 1000);
    }

    /**
     * Writes every adapter item, manual preset included, as a JSON array of objects with id, name
     * and bandGains, in the format loadPresets reads.
     */
    public final void savePresets() {
        JSONArray jsonArray = new JSONArray();
        try {
            for (int i=0; i<presetAdapter.getCount(); ++i) {
                EqPreset eqPreset = (EqPreset)presetAdapter.getItem(i);
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("id", eqPreset.getId());
                jsonObject.put("name", eqPreset.getName());
                double[] bandGains = eqPreset.getBandGains();
                JSONArray bandGainsArray = new JSONArray();
                for (int j=0; j<bandGains.length; ++j) {
                    bandGainsArray.put(bandGains[j]);
                }
                jsonObject.put("bandGains", bandGainsArray);
                jsonArray.put(jsonObject);
            }
        } catch (Exception ex) {
            // On any failure the previously stored string is kept, because the preference is
            // written only after the whole array is built.
            Log.e("EqualizerActivity", "error storing eq presets", ex);
            return;
        }
        PrefUtils.setStringPref(getApplicationContext(), "EqPresets", jsonArray.toString());
    }

    /**
     * Reads the JSON written by savePresets. If parsing fails partway, the presets read before the
     * error are kept. If none were read, the built-in defaults are used, so the result is never
     * empty.
     */
    public final ArrayList loadPresets() {
        Context appContext = getApplicationContext();
        final ArrayList eqPresetValues = new ArrayList();
        // A null default means nothing was stored yet, which leads straight to the defaults below.
        String json = PrefUtils.getCachedString(appContext, "EqPresets", null);
        if (json != null) {
            try {
                JSONArray jsonArray = new JSONArray(json);
                for (int i = 0; i < jsonArray.length(); ++i) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    int id = jsonObject.getInt("id");
                    String name = jsonObject.getString("name");
                    JSONArray bandGains = jsonObject.getJSONArray("bandGains");
                    double[] serGains = new double[bandGains.length()];
                    for (int j = 0; j < bandGains.length(); ++j) {
                        serGains[j] = bandGains.getDouble(j);
                    }
                    eqPresetValues.add(new EqPreset(id, name, serGains));
                }
            } catch (Exception ex) {
                Log.e("EqualizerActivity", "error parsing eq presets", ex);
            }
        }
        // Built-in presets get ids 1 to 17, leaving 0 free for the manual preset, and each gives
        // one gain per band in bandIds order.
        if (eqPresetValues.size() == 0) {
            eqPresetValues.add(new EqPreset(1, appContext.getString(R.string.acoustic),
                    new double[] { 5.0, 4.9f, 3.95f, 1.05f, 2.15f, 1.75, 3.5f, 4.1f, 3.55f, 2.15f }));
            eqPresetValues.add(new EqPreset(2, appContext.getString(R.string.classical),
                    new double[] { 4.75, 3.75, 3.0, 2.5, -1.5, -1.5, 0.0, 2.25, 3.25, 3.75 }));
            eqPresetValues.add(new EqPreset(3, appContext.getString(R.string.dance),
                    new double[] { 3.57f, 6.55f, 4.99f, 0.0f, 1.92f, 3.65f, 5.15f, 4.54f, 3.59f, 0.0f }));
            eqPresetValues.add(new EqPreset(4, appContext.getString(R.string.deep),
                    new double[] { 4.95f, 3.55f, 1.75, 1.0, 2.85f, 2.5f, 1.45f, -2.15f, -3.55f, -4.6f }));
            eqPresetValues.add(new EqPreset(5, appContext.getString(R.string.electronic),
                    new double[] { 4.25, 3.8f, 1.2f, 0, -2.15f, 2.25f, 0.85f, 1.25, 3.95f, 4.8f }));
            eqPresetValues.add(new EqPreset(6, appContext.getString(R.string.flat),
                    new double[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 }));
            eqPresetValues.add(new EqPreset(7, appContext.getString(R.string.hiphop),
                    new double[] { 5.0, 4.25, 1.5, 3.0, -1.0, -1.0, 1.5, -0.5f, 2.0, 3.0 }));
            eqPresetValues.add(new EqPreset(8, appContext.getString(R.string.jazz),
                    new double[] { 4.0, 3.0, 1.5, 2.25f, -1.5, -1.5, 0.0f, 1.5, 3.0, 3.75f }));
            eqPresetValues.add(new EqPreset(9, appContext.getString(R.string.latin),
                    new double[] { 4.5, 3.0, 0.0, 0.0, -1.5, -1.5, -1.5, 0.0, 3.0, 4.5 }));
            eqPresetValues.add(new EqPreset(10, appContext.getString(R.string.loudness),
                    new double[] { 6.0, 4.0, 0.0, 0.0, -2.0, 0.0, -1.0, -5.0, 5.0, 1.0 }));
            eqPresetValues.add(new EqPreset(11, appContext.getString(R.string.lounge),
                    new double[] { -3.0, -1.5, -0.5, 1.5, 4.0, 2.5, 0.0, -1.5, 2.0, 1.0 }));
            eqPresetValues.add(new EqPreset(12, appContext.getString(R.string.piano),
                    new double[] { 3.0, 2.0, 0.0, 2.5, 3.0, 1.5, 3.5, 4.5, 3.0, 3.5 }));
            eqPresetValues.add(new EqPreset(13, appContext.getString(R.string.pop),
                    new double[] { -1.5, -1.0, 0.0, 2.0, 4.0, 4.0, 2.0, 0.0, -1.0, -1.5 }));
            eqPresetValues.add(new EqPreset(14, appContext.getString(R.string.randb),
                    new double[] { 2.62f, 6.92f, 5.65f, 1.33f, -2.19f, -1.5f, 2.32f, 2.65f, 3.0f, 3.75f }));
            eqPresetValues.add(new EqPreset(15, appContext.getString(R.string.rock),
                    new double[] { 5.0, 4.0, 3.0, 1.5, -0.5f, -1.0, 0.5f, 2.5f, 3.5f, 4.5f }));
            eqPresetValues.add(new EqPreset(16, appContext.getString(R.string.spoken_word),
                    new double[] { -3.46f, -0.47f, 0.0f, 0.69f, 3.46f, 4.61f, 4.84f, 4.28f, 2.54f, 0.0f }));
            eqPresetValues.add(new EqPreset(17, appContext.getString(R.string.vocal_booster),
                    new double[] { -1.5, -3.0, -3.0, 1.5, 3.75f, 3.75f, 3.0, 1.5, 0.0, -1.5 }));
        }

        return eqPresetValues;
    }

    /**
     * Changing the switch from code also fires switchCheckedListener, which stores the new enabled
     * state.
     */
    public void setSwitchChecked(boolean checked) {
        if (eqSwitch != null)
            eqSwitch.setChecked(checked);
    }
}
