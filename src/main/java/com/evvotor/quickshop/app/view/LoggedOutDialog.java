/*
 * Dialog fragment whose buttons are bound by ButterKnife to click handlers. The host is taken as
 * the listener on attach and dropped on detach. Views are bound in onCreateView and unbound in
 * onDestroyView.
 */
package com.evvotor.quickshop.app.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.evvotor.quickshop.R;

/**
 * Tells the user they have been logged out and offers to log in, register or carry on. Log in and
 * register close the dialog and pass the choice to the host, which must implement
 * LoggedOutListener.
 */
public class LoggedOutDialog extends DialogFragment {

    private LoggedOutListener loggedOutListener;
    private Unbinder unbinder;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the interface fails at attach, with a message naming it, rather than at
        // the first click.
        try {
            loggedOutListener = (LoggedOutListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement LoggedOutListener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.logged_out_dialog, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Unbinds before the view goes, so the fragment drops its references to the old view.
        unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        loggedOutListener = null;
    }

    @OnClick(R.id.logged_out_dialog_log_in_button)
    void logIn() {
        // Dismiss comes first. The listener is still set here because it is cleared only in
        // onDetach.
        dismiss();
        loggedOutListener.onLogInSelected();
    }

    @OnClick(R.id.logged_out_dialog_register_button)
    void register() {
        dismiss();
        loggedOutListener.onRegisterSelected();
    }

    /**
     * Not now only closes the dialog; the host is not told.
     */
    @OnClick(R.id.logged_out_dialog_not_now)
    void notNow() {
        dismiss();
    }

    public interface LoggedOutListener {
        void onLogInSelected();

        void onRegisterSelected();
    }
}
