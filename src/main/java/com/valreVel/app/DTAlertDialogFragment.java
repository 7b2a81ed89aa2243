package com.valreVel.app;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.valreVel.androidPlayer.R;
import com.valreVel.widget.PinCodeView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.regex.Matcher;

public class DTAlertDialogFragment extends DialogFragment {
	/**
	 * One shared instance; validate reads only its argument and keeps no state, so this object can
	 * be handed to setTextValidator wherever it is needed.
	 */
	public static UrlValidator urlValidator = new UrlValidator();
	public Dialog dialog = null;

	/**
	 * Called at the end of onCreateDialog only when a custom layout was inflated, after all its
	 * widgets are wired and before the dialog is shown; without a custom view onCreateDialog
	 * returns early and never calls it.
	 */
	public void onDialogReady(final Dialog dialog, final View customView) {
	}

	/**
	 * Static route to showTitleDivider, used by each of the show listeners below once the dialog's
	 * views exist.
	 */
	public static void showTitleDividerIfNeeded(final DTAlertDialogFragment fragment, final boolean hasMessage,
												 final AlertDialog alertDialog) {
		fragment.showTitleDivider(hasMessage, alertDialog);
	}

	/**
	 * Called from onCancel after the superclass has handled it; button clicks dismiss the dialog
	 * rather than cancel it, so they do not reach this hook.
	 */
	public void onDialogCancelled() {
	}

	/**
	 * Colors the whole string with one span from 0 to its length; the exclusive-exclusive flag
	 * means text inserted at either edge does not take the color. An empty string gets a
	 * zero-length span.
	 */
	public static CharSequence colorText(String text1, int color) {
		SpannableString text = new SpannableString(text1);
		text.setSpan(new ForegroundColorSpan(color), 0, text1.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return text;
	}

	@Override
	public Dialog onCreateDialog(final Bundle savedInstanceState) {

		final Context context = getContext();

		// A style id of 0 means no key was stored, so the builder uses the context's default
		// dialog theme.
		final int styleId = getIntArg("styleId", 0);

		final AlertDialog.Builder builder = (styleId != 0) ? new AlertDialog.Builder(context, styleId)
				: new AlertDialog.Builder(context);

		final int iconId = getIntArg("iconId", 0);
		if (iconId != 0)
			builder.setIcon(iconId);

		// A literal title wins over a resource id; with neither set the dialog has no title.
		final String title = getStringArg("title");
		if (title != null) {
			builder.setTitle(title);
		} else {
			final int titleId = getIntArg("titleId", 0);
			if (titleId != 0)
				builder.setTitle(titleId);
		}

		// Precedence: the message string beats messageId, and for either one the HTML flag beats
		// messageColor. The color is applied only when its key exists, so Color.BLACK is never
		// actually used as the fallback.
		final String message = getStringArg("message");
		final int messageId = getIntArg("messageId", 0);
		final boolean messageIsHtml = getBooleanArg("messageIsHtml", false);

		if (message != null) {
			if (messageIsHtml)
				builder.setMessage(Html.fromHtml(message));
			else if (hasArg("messageColor"))
				builder.setMessage(colorText(message, getIntArg("messageColor", Color.BLACK)));
			else
				builder.setMessage(message);

		} else if (messageId != 0) {
			if (messageIsHtml)
				builder.setMessage(Html.fromHtml(context.getString(messageId)));
			else if (hasArg("messageColor")) {
				final int color = getIntArg("messageColor", Color.BLACK);
				builder.setMessage(colorText(context.getString(messageId), color));
			} else
				builder.setMessage(messageId);
		}

		// Builder buttons close the dialog on their own after the click, so unlike the
		// custom-layout buttons below these listeners need no dismiss call. There is no builder
		// neutral button; code 2 comes only from a custom layout.
		final int positiveTextId = getIntArg("positiveTextId", 0);
		if (positiveTextId != 0)
			builder.setPositiveButton(positiveTextId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					onButtonClicked(1);
				}
			});

		final int negativeTextId = getIntArg("negativeTextId", 0);
		if (negativeTextId != 0)
			builder.setNegativeButton(negativeTextId, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					onButtonClicked(0);
				}
			});

		final int customView = getIntArg("customView", 0);
		View view = null;
		if (customView != 0) {
			final LayoutInflater dialogInflater = android.view.LayoutInflater.from(context);
			// Inflated with no parent because the builder attaches the view to the dialog itself.
			view = dialogInflater.inflate(customView, null);
			builder.setView(view);
		}

		// Picks one list mode: multi-choice when both checkedStates and items exist, otherwise
		// single-choice when checkedItem is not -1, otherwise a plain list. Without items, no list
		// is shown.
		final boolean[] checkedStates = getBooleanArrayArg("checkedStates");
		final int[] itemIds = getIntArrayArg("itemIds");
		final int checkedItem = getIntArg("checkedItem", -1);
		final String[] items = getItems();
		if (checkedStates != null && items != null) {
			builder.setMultiChoiceItems(items, checkedStates, new DialogInterface.OnMultiChoiceClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
					// Only records each toggle in checkedStates; nothing is reported until the
					// caller reads the states back.
					checkedStates[which] = isChecked;
				}

			});

		} else if (checkedItem != -1 && items != null) {
			builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Maps the tapped row to a menu item id when itemIds exist, else reports the
					// row index. For example, with itemIds {10, 42} a tap on row 1 reports 42.
					// Single-choice clicks do not close an AlertDialog, hence the explicit
					// dismiss.
					final int id = (itemIds != null) ? itemIds[which] : which;
					onItemSelected2(id);
					dismiss();
				}

			});

		} else if (items != null) {
			builder.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int which) {
					// Same row-to-id mapping as above; a plain item list closes the dialog itself
					// after the click.
					final int id = (itemIds != null) ? itemIds[which] : which;
					onItemSelected2(id);
				}
			});
		}

		// Without a custom view there is nothing more to wire, so the dialog is returned as built.
		if (view == null) {
			return builder.create();
		}

		final AlertDialog alertDialog = builder.create();

		// Buttons inside the custom layout are ordinary views, so each one reports its code and
		// then dismisses the dialog explicitly.
		final View buttonPositive = view.findViewById(R.id.positive);
		if (buttonPositive != null)
			buttonPositive.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onButtonClicked(1);
					dismiss();
				}
			});

		final View buttonNegative = view.findViewById(R.id.negative);
		if (buttonNegative != null)
			buttonNegative.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onButtonClicked(0);
					dismiss();
				}
			});

		final View buttonNeutral = view.findViewById(R.id.neutral);
		if (buttonNeutral != null)
			buttonNeutral.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					onButtonClicked(2);
					dismiss();
				}
			});

		// Feeds showTitleDivider; true when either message source was set, whatever its format.
		final boolean hasMessage = (message != null || messageId != 0);

		final EditText editText = view.findViewById(R.id.edittext);
		if (editText != null) {
			// Keeps the soft keyboard open while the text field is shown.
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			final Parcelable textValidator = getParcelableArg("textValidator");
			// A watcher is needed for either a validator or the pincode layout. When the pincode
			// length reaches getNumChars it acts like the positive button, for example on the 4th
			// digit when getNumChars is 4. Below that length the validator runs, if one is set.
			// The cast requires the edittext in dialog_pincode to be a PinCodeView.
			if (textValidator != null || customView == R.layout.dialog_pincode) {
				editText.addTextChangedListener(new TextWatcher() {
					@Override
					public void afterTextChanged(final Editable s) {
						if (customView == R.layout.dialog_pincode && s.length() == ((PinCodeView) editText).getNumChars()) {
							DTAlertDialogFragment.this.onButtonClicked(1);
							dismiss();
						} else if (textValidator != null) {
							final TextValidator validator = (TextValidator) textValidator;
							final boolean ok = validator.validate(s.toString());
							// Enables the positive button only while the current text passes
							// validation.
							alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(ok);
						}
					}

					@Override
					public void beforeTextChanged(final CharSequence s, final int start, final int count,
												  final int after) {
					}

					@Override
					public void onTextChanged(final CharSequence s, final int start, final int before,
											  final int count) {
					}
				});
			}

			final String textValue = getStringArg("text");
			// A dialog holds a single show listener, so any later setOnShowListener call in this
			// method replaces this one.
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					showTitleDividerIfNeeded(DTAlertDialogFragment.this, hasMessage, alertDialog);
					// Setting the text in onShow also fires the watcher above, so the button state
					// matches the initial text from the start; the cursor is then placed at the
					// end of that text.
					editText.setText(textValue);
					if (textValue != null) {
						editText.setSelection(textValue.length());
					}
				}
			});
		}

		final EditText username = view.findViewById(R.id.username);
		final EditText password = view.findViewById(R.id.password);
		// A login layout needs both fields; the same check is attached to each field because
		// typing in either can change the result.
		if (username != null && password != null) {
			alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
			username.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
					// Positive is enabled only when both fields are non-empty; for example, user
					// "a" with an empty password keeps it disabled.
					final boolean ok = !TextUtils.isEmpty(username.getText().toString())
							&& !TextUtils.isEmpty(password.getText().toString());
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(ok);
				}

				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				}

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				}
			});
			password.addTextChangedListener(new TextWatcher() {
				@Override
				public void afterTextChanged(final Editable s) {
					final boolean ok = !TextUtils.isEmpty(username.getText().toString())
							&& !TextUtils.isEmpty(password.getText().toString());
					alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(ok);
				}

				@Override
				public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
				}

				@Override
				public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
				}
			});

			final String textValue = getStringArg("text");
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					showTitleDividerIfNeeded(DTAlertDialogFragment.this, hasMessage, alertDialog);
					// Filling the username fires its watcher, so the button state is set on show.
					// A supplied username moves focus straight to the password field.
					username.setText(textValue);
					if (textValue != null) {
						password.requestFocus();
					}
				}
			});
		}
		final CheckBox checkbox = view.findViewById(R.id.checkbox);
		if (checkbox != null) {
			final int checkboxTextId = getIntArg("checkboxTextId", 0);
			// A text id of 0 keeps whatever text the layout gives the checkbox.
			if (checkboxTextId != 0)
				checkbox.setText(checkboxTextId);
			checkbox.setChecked(getBooleanArg("checkboxChecked", false));
		}

		final SeekBar seekbar = view.findViewById(R.id.seekbar);
		if (seekbar != null) {
			// The seekbar can be used only if the layout marks it focusable.
			seekbar.setEnabled(seekbar.isFocusable());
			final TextView seekbarText = view.findViewById(R.id.seekbar_text);
			// Max is set before progress so the value is not clamped to the old range; for example
			// max 200 with value 150 keeps 150.
			seekbar.setMax(getIntArg("seekBarMax", 100));
			seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStartTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(final SeekBar seekBar) {
				}

				@Override
				public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
					onSeekBarChanged(progress, fromUser);
					if (seekbarText != null)
						seekbarText.setText(formatProgress(progress));
				}
			});
			// Set after the listener is attached, so a non-zero initial value reaches
			// onSeekBarChanged with fromUser false and fills the label.
			seekbar.setProgress(getIntArg("seekBarValue", 0));
		}

		final NumberPicker numberPicker = view.findViewById(R.id.number_picker);
		if (numberPicker != null) {
			// The range is set before the value because NumberPicker clamps the value into [min,
			// max]; with all keys absent, everything is 0.
			numberPicker.setMinValue(getIntArg("numberPickerMin", 0));
			numberPicker.setMaxValue(getIntArg("numberPickerMax", 0));
			numberPicker.setValue(getIntArg("numberPickerValue", 0));
			final Parcelable formatter = getParcelableArg("numberPickerFormatter");
			// instanceof also covers a missing formatter. The context is not part of the parcel,
			// so it is supplied here after the formatter is read from the arguments.
			if (formatter instanceof NumberPickerFormatter) {
				((NumberPickerFormatter) formatter).setContext(context.getApplicationContext());
				numberPicker.setFormatter((NumberPickerFormatter) formatter);
			}
		}

		// These layouts still need the title divider once the dialog is shown.
		if (checkbox != null || seekbar != null || numberPicker != null) {
			alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
				@Override
				public void onShow(final DialogInterface dialog) {
					showTitleDividerIfNeeded(DTAlertDialogFragment.this, hasMessage, alertDialog);
				}
			});
		}

		onDialogReady(alertDialog, view);
		return alertDialog;
	}

	public void onNeutralClicked() {
	}

	public void onNegativeClicked() {
	}

	public void onPositiveClicked() {
	}

	public void onSeekBarChanged(final int progress, final boolean fromUser) {
	}

	public void onItemSelected2(final int which) {
	}

	// 0 = negative, 1 = positive, 2 = neutral
	public void onButtonClicked(final int which) {
		switch (which) {
			case 1:
				onPositiveClicked();
				break;

			case 0:
				onNegativeClicked();
				break;

			case 2:
				onNeutralClicked();
				break;
		}
	}

	@Override
	public void onCancel(final DialogInterface dialog) {
		super.onCancel(dialog);
		onDialogCancelled();
	}

	/**
	 * The seekbar listener passes this result straight to the label; the base version returns
	 * null.
	 */
	public String formatProgress(final int progress) {
		return null;
	}

	/**
	 * Reads the live widget; null when the dialog does not exist or has no edittext.
	 */
	public String getEditTextText() {
		return getEditTextValue(R.id.edittext);
	}

	public Integer getNumberPickerValue() {
		return getNumberPickerValue(R.id.number_picker);
	}

	/*
	 * Example use of pre-defined text validator:
	 * setTextValidator(DTAlertDialogFragment.TextLengthValidator.
	 * withMinLength(1))
	 */
	public DTAlertDialogFragment setTextValidator(final Parcelable textValidator) {
		// The validator is stored as a Parcelable, and onCreateDialog casts it to TextValidator,
		// so it must implement both.
		return putParcelableArg("textValidator", textValidator);
	}

	/**
	 * Returns the array stored under checkedStates in the arguments.
	 */
	public boolean[] getCheckedStates2() {
		return getBooleanArrayArg("checkedStates");
	}

	/**
	 * False both when no dialog exists and when its layout has no checkbox.
	 */
	public boolean isCheckboxChecked() {
		final Dialog dialog = getDialog();
		if (dialog == null)
			return false;
		final CheckBox checkbox = dialog.findViewById(R.id.checkbox);
		return (checkbox != null) ? checkbox.isChecked() : false;
	}

	/**
	 * Boxed so that a missing dialog or picker can be reported as null rather than as a real
	 * value.
	 */
	public Integer getNumberPickerValue(final int numberPickerId) {
		final Dialog dialog = getDialog();
		if (dialog == null)
			return null;
		final NumberPicker numberPicker = dialog.findViewById(numberPickerId);
		return (numberPicker != null) ? numberPicker.getValue() : null;
	}

	public String getEditTextValue(final int editTextId) {
		final Dialog dialog = getDialog();
		if (dialog == null)
			return null;
		final EditText editText = dialog.findViewById(editTextId);
		return (editText != null) ? editText.getText().toString() : null;
	}

	/**
	 * Only ever makes the divider visible and never hides it; if the dialog has no such view,
	 * nothing happens.
	 */
	public final void showTitleDivider(final boolean hasMessage, final AlertDialog alertDialog) {
		if (hasMessage) {
			// show the title divider when the dialog has a message
			final View titleDividerNoCustom = alertDialog.findViewById(R.id.titleDividerNoCustom);
			if (titleDividerNoCustom != null) {
				titleDividerNoCustom.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Each get*Arg helper falls back to its default or to null when no arguments Bundle has been
	 * set.
	 */
	public boolean getBooleanArg(final String name, final boolean def) {
		final Bundle args = getArguments();
		return (args == null) ? def : args.getBoolean(name, def);
	}

	public boolean[] getBooleanArrayArg(final String name) {
		final Bundle args = getArguments();
		return (args == null) ? null : args.getBooleanArray(name);
	}

	/**
	 * Creates and attaches the Bundle on first use, so the put* methods work on a new fragment.
	 * Because setArguments is used here, they must run before the fragment's state is saved, so in
	 * practice before show.
	 */
	public final Bundle getOrCreateArguments() {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
			setArguments(args);
		}
		return args;
	}

	public int getIntArg(final String name, final int def) {
		final Bundle args = getArguments();
		return (args == null) ? def : args.getInt(name, def);
	}

	public int[] getIntArrayArg(final String name) {
		final Bundle args = getArguments();
		return (args == null) ? null : args.getIntArray(name);
	}

	public String[] getItems() {
		return getStringArrayArg("items");
	}

	public long getLongArg(final String name, final long def) {
		final Bundle args = getArguments();
		return (args == null) ? def : args.getLong(name, def);
	}

	public Parcelable getParcelableArg(final String name) {
		final Bundle args = getArguments();
		return (args == null) ? null : args.getParcelable(name);
	}

	public Serializable getSerializableArg(final String name) {
		final Bundle args = getArguments();
		return (args == null) ? null : args.getSerializable(name);
	}

	public String getStringArg(final String name) {
		final Bundle args = getArguments();
		return (args == null) ? null : args.getString(name);
	}

	public String[] getStringArrayArg(final String name) {
		final Bundle args = getArguments();
		return (args == null) ? null : args.getStringArray(name);
	}

	/**
	 * Tells an absent key apart from one holding a default-looking value, as messageColor needs.
	 */
	public boolean hasArg(final String name) {
		final Bundle args = getArguments();
		return (args != null) ? args.containsKey(name) : false;
	}

	/**
	 * Each put* method returns this, so calls can be chained.
	 */
	public DTAlertDialogFragment putBooleanArg(final String name, final boolean value) {
		getOrCreateArguments().putBoolean(name, value);
		return this;
	}

	public DTAlertDialogFragment putBooleanArrayArg(final String name, final boolean[] value) {
		getOrCreateArguments().putBooleanArray(name, value);
		return this;
	}

	public DTAlertDialogFragment putIntArg(final String name, final int value) {
		getOrCreateArguments().putInt(name, value);
		return this;
	}

	public DTAlertDialogFragment putIntArrayArg(final String name, final int[] value) {
		getOrCreateArguments().putIntArray(name, value);
		return this;
	}

	public DTAlertDialogFragment putLongArg(final String name, final long value) {
		getOrCreateArguments().putLong(name, value);
		return this;
	}

	public DTAlertDialogFragment putParcelableArg(final String name, final Parcelable arg) {
		getOrCreateArguments().putParcelable(name, arg);
		return this;
	}

	public DTAlertDialogFragment putSerializableArg(final String name, final Serializable arg) {
		getOrCreateArguments().putSerializable(name, arg);
		return this;
	}

	public DTAlertDialogFragment putStringArg(final String name, final String value) {
		getOrCreateArguments().putString(name, value);
		return this;
	}

	public DTAlertDialogFragment putStringArrayArg(final String name, final String[] value) {
		getOrCreateArguments().putStringArray(name, value);
		return this;
	}

	public DTAlertDialogFragment setItems(final String[] items) {
		return putStringArrayArg("items", items);
	}

	public DTAlertDialogFragment setMessageId(final int messageId) {
		return putIntArg("messageId", messageId);
	}

	public DTAlertDialogFragment setMessage(final String message) {
		return putStringArg("message", message);
	}

	public DTAlertDialogFragment setMessageColor(final int color) {
		return putIntArg("messageColor", color);
	}

	/**
	 * Both arrays are indexed by row, so entry i of checkedStates belongs to item i.
	 */
	public DTAlertDialogFragment setMultiChoiceItems(final String[] items, final boolean[] checkedStates) {
		putStringArrayArg("items", items);
		return putBooleanArrayArg("checkedStates", checkedStates);
	}

	public DTAlertDialogFragment setNegativeTextId(final int textId) {
		return putIntArg("negativeTextId", textId);
	}

	/**
	 * The formatter key is written only when a formatter is given. The layout must contain
	 * R.id.number_picker for these values to be applied.
	 */
	public DTAlertDialogFragment setNumberPicker(final int layoutId, final int min, final int max, final int value,
												 final NumberPickerFormatter formatter) {
		putIntArg("numberPickerMin", min);
		putIntArg("numberPickerMax", max);
		putIntArg("numberPickerValue", value);
		if (formatter != null)
			putParcelableArg("numberPickerFormatter", formatter);
		return putIntArg("customView", layoutId);
	}

	public DTAlertDialogFragment setPositiveTextId(final int textId) {
		return putIntArg("positiveTextId", textId);
	}

	/**
	 * The layout must contain R.id.seekbar; R.id.seekbar_text is optional.
	 */
	public DTAlertDialogFragment setSeekBar(final int layoutId, final int max, final int value) {
		putIntArg("seekBarMax", max);
		putIntArg("seekBarValue", value);
		return putIntArg("customView", layoutId);
	}

	// visible items of the menu become the list items; a checked one becomes the checked item
	public DTAlertDialogFragment setItemsFromMenu(final Menu menu) {
		final ArrayList<String> titles = new ArrayList<>();
		final ArrayList<Integer> ids = new ArrayList<>();
		int checkedItem = -1;
		for (int i = 0; i < menu.size(); i++) {
			final MenuItem item = menu.getItem(i);
			if (item.isVisible()) {
				titles.add(item.getTitle().toString());
				ids.add(Integer.valueOf(item.getItemId()));
				if (item.isChecked())
					checkedItem = titles.size() - 1;
			}
		}
		putStringArrayArg("items", titles.toArray(new String[titles.size()]));
		final int size = ids.size();
		final int[] itemIds = new int[size];
		// Unboxes into a primitive array, because the Bundle stores int[].
		for (int i = 0; i < size; i++)
			itemIds[i] = ids.get(i);
		putIntArrayArg("itemIds", itemIds);
		return putIntArg("checkedItem", checkedItem);
	}

	public DTAlertDialogFragment setStyleId(final int styleId) {
		return putIntArg("styleId", styleId);
	}

	public DTAlertDialogFragment setText(final String text) {
		return putStringArg("text", text);
	}

	public DTAlertDialogFragment setTitleId(final int titleId) {
		return putIntArg("titleId", titleId);
	}

	public DTAlertDialogFragment setTitle(final String title) {
		return putStringArg("title", title);
	}

	/**
	 * Always uses the dialog_checkbox layout, replacing any custom view set earlier.
	 */
	public DTAlertDialogFragment setCheckbox(final int textId, final boolean checked) {
		putBooleanArg("checkboxChecked", checked);
		putIntArg("checkboxTextId", textId);
		setCustomView(R.layout.dialog_checkbox);
		return this;
	}

	public DTAlertDialogFragment setCustomView(final int layoutId) {
		return putIntArg("customView", layoutId);
	}

	/**
	 * The HTML flag also applies to a string message if one is set, since messageIsHtml is checked
	 * for both sources.
	 */
	public DTAlertDialogFragment setHtmlMessageId(final int messageId) {
		putIntArg("messageId", messageId);
		return putBooleanArg("messageIsHtml", true);
	}

	/**
	 * Catches an IllegalStateException thrown by the super class and logs it
	 * instead of crashing.
	 */
	@Override
	public void show(final FragmentManager manager, final String tag) {
		// If the exception is caught, the dialog is not shown and the caller gets no sign of it
		// apart from the log entry.
		try {
			super.show(manager, tag);
		} catch (final java.lang.IllegalStateException e) {
			Log.e("DTAlertDialogFragment", "show error " + tag, e);
		}
	}

	/**
	 * Formats NumberPicker values and is Parcelable so it can sit in the arguments. Its parcel
	 * form writes and reads no fields, and its context is set by onCreateDialog.
	 */
	public static class NumberPickerFormatter implements NumberPicker.Formatter, Parcelable {
		public static final Parcelable.Creator<NumberPickerFormatter> CREATOR = new Parcelable.Creator<NumberPickerFormatter>() {
			@Override
			public NumberPickerFormatter createFromParcel(final Parcel in) {
				return new NumberPickerFormatter(in);
			}

			@Override
			public NumberPickerFormatter[] newArray(final int size) {
				return new NumberPickerFormatter[size];
			}
		};

		public Context context = null;

		public NumberPickerFormatter() {
		}

		public NumberPickerFormatter(final Parcel in) {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public String format(final int value) {
			return null;
		}

		public void setContext(final Context context) {
			this.context = context;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
		}
	}

	/**
	 * Decides whether the edittext's current content is acceptable; onCreateDialog uses the result
	 * to enable or disable the positive button.
	 */
	public interface TextValidator {
		boolean validate(String s);
	}

	/**
	 * Accepts text whose length lies inside inclusive bounds, where -1 means a side is unbounded.
	 * For example, with min 1 and max 8, an empty string fails, "abc" passes and nine characters
	 * fail. Null always fails.
	 */
	public static class TextLengthValidator implements TextValidator, Parcelable {
		public static final Parcelable.Creator<TextLengthValidator> CREATOR = new Parcelable.Creator<TextLengthValidator>() {
			@Override
			public TextLengthValidator createFromParcel(final Parcel in) {
				return new TextLengthValidator(in);
			}

			@Override
			public TextLengthValidator[] newArray(final int size) {
				return new TextLengthValidator[size];
			}
		};
		public int minLength = -1;
		public int maxLength = -1;

		public TextLengthValidator() {
		}

		/**
		 * Reads in the same order that writeToParcel writes, min then max; the two must stay in
		 * step.
		 */
		public TextLengthValidator(final Parcel in) {
			minLength = in.readInt();
			maxLength = in.readInt();
		}

		/**
		 * Leaves maxLength at -1, so only the lower bound is checked.
		 */
		public static TextLengthValidator withMinLength(final int minLength) {
			final TextLengthValidator lengthValidator = new TextLengthValidator();
			lengthValidator.minLength = minLength;
			return lengthValidator;
		}

		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public boolean validate(final String s) {
			if (s == null)
				return false;
			final int len = s.length();
			if (minLength != -1 && len < minLength)
				return false;
			if (maxLength != -1 && len > maxLength)
				return false;
			return true;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
			dest.writeInt(minLength);
			dest.writeInt(maxLength);
		}
	}

	public static class UrlValidator implements TextValidator, Parcelable {
		public static final Parcelable.Creator<UrlValidator> CREATOR = new Parcelable.Creator<UrlValidator>() {
			@Override
			public UrlValidator createFromParcel(final Parcel in) {
				return new UrlValidator(in);
			}

			@Override
			public UrlValidator[] newArray(final int size) {
				return new UrlValidator[size];
			}
		};

		public UrlValidator() {
		}

		public UrlValidator(final Parcel in) {
		}

		@Override
		public int describeContents() {
			return 0;
		}

		/**
		 * Null or empty text fails before any matching. The text is lowercased and matches()
		 * requires the whole string to fit Patterns.WEB_URL, not just to contain a URL.
		 */
		@Override
		public boolean validate(final String s) {
			boolean match = (s != null && s.length() != 0);

			if (match) {
				final Matcher matcher = Patterns.WEB_URL.matcher(s.toLowerCase());
				match = (matcher != null) && (matcher.matches());
			}
			return match;
		}

		@Override
		public void writeToParcel(final Parcel dest, final int flags) {
		}
	}
}
