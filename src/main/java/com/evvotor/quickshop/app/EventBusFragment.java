/*
 * Base fragment that subscribes itself to the application's EventBus while started and logs job
 * failures and events that no subscriber handled. Registration happens in onStart and is undone in
 * onStop, so subscriber methods here and in subclasses receive events only between those two
 * calls. It also offers field-validation helpers that pass one fixed error icon to shared
 * utilities, and a helper for blocking error dialogs.
 */
package com.evvotor.quickshop.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.util.Log;
import android.widget.EditText;

import com.evvotor.quickshop.R;
import com.evvotor.quickshop.app.base.BaseApp;
import com.evvotor.quickshop.app.base.BaseFragment;
import com.evvotor.quickshop.app.base.BaseJob;

import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.NoSubscriberEvent;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class EventBusFragment extends BaseFragment {

    private static final String TAG = "EventBusFragment";

    @Override
    public void onStart() {
        super.onStart();

        BaseApp app = getApp();
        // When getApp returns null no registration happens; the isRegistered check avoids EventBus
        // throwing on a second register of the same subscriber.
        if (app != null) {
            EventBus eventBus = app.getEventBus();
            if (!eventBus.isRegistered(this)) {
                eventBus.register(this);
            }
        }
    }

    @Override
    public void onStop() {
        BaseApp app = getApp();
        if (app != null) {
            EventBus eventBus = app.getEventBus();
            if (eventBus.isRegistered(this)) {
                eventBus.unregister(this);
            }
        }

        // Unregistering before super.onStop stops deliveries before the fragment finishes
        // stopping.
        super.onStop();
    }

    protected boolean validateFieldNotEmpty(EditText editText, int errorMessage) {
        return AppUtilsKt.validateNotEmpty(editText, errorMessage, R.drawable.ic_error_full);
    }

    protected boolean validateFieldWithPattern(EditText editText, String errorMessage, Pattern pattern) {
        return AppUtilsKt.validateWithPattern(editText, errorMessage, pattern, R.drawable.ic_error_full);
    }

    protected boolean validateConfirmationField(EditText originalEdit, EditText confirmationEdit, String errorMessage) {
        return AppUtilsKt.validateConfirmation(originalEdit, confirmationEdit, errorMessage, R.drawable.ic_error_full);
    }

    protected void showOkErrorDialog(String message, String okMessage,
                                     DialogInterface.OnClickListener onClickListener) {
        // The dialog is not cancelable, so it closes only through its single button, and it needs
        // getActivity to be non-null, meaning the fragment must be attached.
        new AlertDialog.Builder(getActivity())
                .setMessage(message)
                .setPositiveButton(okMessage, onClickListener)
                .setCancelable(false)
                .show();
    }

    /**
     * MAIN delivers on the UI thread whichever thread posted the failure.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onJobFail(BaseJob.JobFailed event) {
        Log.e(TAG, "Job return failed");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onNoSubscriberEvent(NoSubscriberEvent event) {
        Log.e(TAG, event.toString());
    }
}
