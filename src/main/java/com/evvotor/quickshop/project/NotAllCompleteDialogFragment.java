/*
 * Confirmation dialog with a fixed message and two buttons: accept reports the stock-check flag
 * given to newInstance, and decline reports nothing. The flag travels in the fragment arguments
 * and is read in onCreateDialog. The listener is taken in onAttach from the target fragment, or
 * else from the host context, and is cleared in onDetach.
 */
package com.evvotor.quickshop.project;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.evvotor.quickshop.R;

public class NotAllCompleteDialogFragment extends DialogFragment {
    private static final String KEY_STOCK_CHECK = "NotAllComplete.isStockCheck";

    private NotAllCompleteListener notAllCompleteListener;
    private boolean isCheckStock;

    /**
     * Instances must be made here, because onCreateDialog reads the arguments without a null
     * check.
     */
    public static NotAllCompleteDialogFragment newInstance(boolean isStockCheck) {
        NotAllCompleteDialogFragment result = new NotAllCompleteDialogFragment();

        Bundle args = new Bundle();
        args.putBoolean(KEY_STOCK_CHECK, isStockCheck);
        result.setArguments(args);

        return result;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Reading the flag from the arguments keeps it after the fragment is recreated, since the
        // framework restores arguments.
        isCheckStock = getArguments().getBoolean(KEY_STOCK_CHECK, false);

        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getActivity().getResources().getString(R.string.not_all_complete_message))
                .setPositiveButton(getActivity().getResources().getString(R.string.not_all_complete_positive_button),
                        (dialog, id) -> notAllCompleteListener.notAllCompleteDialogAccepted(isCheckStock))
                .setNegativeButton(getActivity().getResources().getString(R.string.not_all_complete_negative_button),
                        (dialog, id) -> notAllCompleteListener.notAllCompleteDialogDeclined());

        // Create the AlertDialog object and return it
        return builder.create();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A target fragment takes priority over the host context.
            if (getTargetFragment() != null) {
                notAllCompleteListener = (NotAllCompleteListener) getTargetFragment();
            } else {
                notAllCompleteListener = (NotAllCompleteListener) context;
            }
        } catch (ClassCastException e) {
            // The parent doesn't implement the interface, throw exception
            throw new ClassCastException(e.toString() + " must implement NotAllCompleteListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Cleared so the fragment keeps no reference to a detached host.
        notAllCompleteListener = null;
    }

    public interface NotAllCompleteListener {
        void notAllCompleteDialogAccepted(boolean isStockCheck);

        void notAllCompleteDialogDeclined();
    }
}
