/*
 * Base for the account forms: showToast and showError put a message on the main thread as a long
 * toast, and drop it when the fragment has no context. validateEmail and validateCredentials run
 * the checks and toast the reason when one fails.
 */
package com.cyrelor.reader;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Patterns;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

/**
 * The account forms' base: messages as toasts (none once the fragment has left its activity),
 * and the checks of an email address and a password.
 */
public class BaseFragment extends Fragment {

    protected void showToast(int resId) {
        Context context = getContext();
        if (context != null) {
            showError(context.getString(resId));
        }
    }

    /** Callable from any thread: the server's replies may come on a network thread. */
    protected void showError(String message) {
        Context context = getContext();
        if (context != null) {
            // The context is taken on the calling thread, and posting to the main looper lets the
            // toast run on the main thread even when the call comes from a network thread.
            new Handler(Looper.getMainLooper()).post(() -> Toast.makeText(context, message, Toast.LENGTH_LONG).show());
        }
    }

    /** A well-formed address passes; otherwise the user is told so. */
    protected boolean validateEmail(String email) {
        boolean valid = Patterns.EMAIL_ADDRESS.matcher(email).matches();
        if (!valid) {
            showToast(R.string.pref_invalid_email);
        }
        return valid;
    }

    /** A well-formed address and a password that is not empty pass. */
    protected boolean validateCredentials(String email, String password) {
        // The address is checked first, so a bad address with an empty password gives only the
        // address toast.
        if (!validateEmail(email)) {
            return false;
        }
        if (password.isEmpty()) {
            showToast(R.string.pref_invalid_password);
            return false;
        }
        return true;
    }
}
