/*
 * Hosts the account fragments in the content area and reacts to their LoginListener callbacks,
 * either by stacking another fragment or by storing the user and closing.
 */
package com.cyrelor.reader;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.cyrelor.base.callbacks.LoginListener;
import com.cyrelor.base.net.models.User;
import com.cyrelor.base.storage.AccountStore;

/**
 * Sign in, with links to sign up (onLoginCancelled) and to reset the password (onLoginFailed),
 * each opened over it so that back returns to sign in. A user signed in or up is kept in
 * AccountStore and the screen closes.
 */
public class AccountActivity extends AppCompatActivity implements LoginListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the fragment manager restores the fragments it showed, so adding here
        // again would stack a second sign-in.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(android.R.id.content, new SignInFragment()).commit();
        }
    }

    private void show(Fragment fragment) {
        // Each replace goes onto the back stack, so back pops to the sign-in fragment below it.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, fragment).addToBackStack(null).commit();
    }

    /** The server's reply may come on a network thread; the screen closes on the main one. */
    private void finishWith(User user) {
        // runOnUiThread runs the block at once when already on the main thread and posts it
        // otherwise. The user is stored before RESULT_OK is set and the screen finishes.
        runOnUiThread(() -> {
            AccountStore.getInstance(this).setUser(user);
            setResult(RESULT_OK);
            finish();
        });
    }

    @Override
    public void onLoginSucceeded(User user) {
        finishWith(user);
    }

    @Override
    public void onUserUpdated(User user) {
        finishWith(user);
    }

    @Override
    public void onLoginFailed() {
        show(new ResetPasswordFragment());
    }

    @Override
    public void onLoginCancelled() {
        show(new SignUpFragment());
    }
}
