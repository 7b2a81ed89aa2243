package com.valreVel.app;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

/**
 * Alert dialog of the older screens, set up by chained calls before show(). Dialog type 0 has the
 * positive button and a cancel button, type 1 the positive button only. Subclasses act on the
 * positive button in onPositiveClicked.
 */
public class AlertDialogFragment extends DialogFragment {

    public AlertDialogFragment setDialogType(int type) {
        getOrCreateArguments().putInt("dialogType", type);
        return this;
    }

    public AlertDialogFragment setTitle(int titleId) {
        getOrCreateArguments().putInt("titleId", titleId);
        return this;
    }

    public AlertDialogFragment setMessage(int messageId) {
        getOrCreateArguments().putInt("messageId", messageId);
        return this;
    }

    public AlertDialogFragment setMessageText(CharSequence message) {
        getOrCreateArguments().putCharSequence("message", message);
        return this;
    }

    public AlertDialogFragment setPositiveButton(int textId) {
        getOrCreateArguments().putInt("positiveId", textId);
        return this;
    }

    private Bundle getOrCreateArguments() {
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
            setArguments(args);
        }
        return args;
    }

    public void onPositiveClicked() {
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Bundle args = getOrCreateArguments();
        final AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        final int titleId = args.getInt("titleId", 0);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }

        if (args.containsKey("message")) {
            builder.setMessage(args.getCharSequence("message"));
        } else if (args.getInt("messageId", 0) != 0) {
            builder.setMessage(args.getInt("messageId"));
        }

        final int positiveId = args.getInt("positiveId", 0);
        if (positiveId != 0) {
            builder.setPositiveButton(positiveId, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onPositiveClicked();
                }
            });
        }

        if (args.getInt("dialogType", 0) == 0) {
            builder.setNegativeButton(android.R.string.cancel, null);
        }

        return builder.create();
    }
}
