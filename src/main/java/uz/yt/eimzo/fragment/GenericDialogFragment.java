package uz.yt.eimzo.fragment;

import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class GenericDialogFragment extends DialogFragment {
    private Dialog dialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The instance is not retained: a Dialog built on an activity must not outlive it. After a
        // configuration change the system makes the fragment anew, without a supplied dialog, and
        // it shows none.
        this.setRetainInstance(false);
        this.setShowsDialog(dialog != null);
    }

    /**
     * Returns the supplied dialog, even when onCreateDialog fell back to a default one.
     */
    @Override
    public Dialog getDialog() {
        return dialog;
    }

    public void setDialog(Dialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without a supplied dialog the fragment shows none (see onCreate), so the fallback to the
        // default DialogFragment dialog is not reached.
        if (this.dialog == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        return this.dialog;
    }

    public static GenericDialogFragment newInstance(Dialog d) {
        GenericDialogFragment fragment = new GenericDialogFragment();
        fragment.setDialog(d);
        return fragment;
    }
}
