/*
 * Registers a new account. The fields are collected in onViewCreated. The button runs
 * attemptSignUp, which checks the name, matching emails, matching passwords and then the inherited
 * validateCredentials. Only after that does it send the hashed password with the email and name. A
 * successful reply goes to the LoginListener host, which is cleared on detach. Error statuses
 * become toasts or an error message.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.Nullable;

import com.cyrelor.base.callbacks.LoginListener;
import com.cyrelor.base.core.util.HashUtils;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.SignupParams;
import com.cyrelor.base.net.models.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignUpFragment extends BaseFragment {
    private LoginListener host;

    /**
     * The comparison is exact and case-sensitive, so addresses differing only in case count as a
     * mismatch.
     */
    private boolean validateEmails(String email, String emailAgain) {
        boolean emailPass = email.equals(emailAgain);
        if (!emailPass) {
            showToast(R.string.emails_do_not_match);
        }

        return emailPass;
    }

    private boolean validatePasswords(String password,
                                      String passwordAgain) {
        // Compared before hashing, so both typed passwords must match exactly.
        boolean passwordPass = password.equals(passwordAgain);
        if (!passwordPass) {
            showToast(R.string.passwords_do_not_match);
        }

        return passwordPass;
    }

    private boolean validateName(String name) {
        // Only a zero-length name fails; a name of spaces passes.
        boolean namePass = !name.isEmpty();
        if (!namePass) {
            showToast(R.string.name_is_empty);
        }

        return namePass;
    }

    /**
     * The checks run in a fixed order, and the first failure shows its own toast and stops. For
     * example, name "Ann" with matching emails but passwords "abc" and "abd" shows only the
     * password mismatch, and no request is sent. validateCredentials runs last, so mismatch
     * messages take priority.
     */
    private void attemptSignUp(final EditText nameField,
                               final EditText emailField,
                               final EditText emailAgainField,
                               final EditText passwordField,
                               final EditText passwordAgainField,
                               final ApiClient client, View view) {
        String name = nameField.getText().toString();
        String email = emailField.getText().toString();
        String emailAgain = emailAgainField.getText().toString();
        String password = passwordField.getText().toString();
        String passwordAgain = passwordAgainField.getText().toString();

        if (!validateName(name)) {
            return;
        }
        if (!validateEmails(email, emailAgain)) {
            return;
        }
        if (!validatePasswords(password, passwordAgain)) {
            return;
        }
        if (!validateCredentials(email, password)) {
            return;
        }

        // As with sign-in, only the MD5 digest of the password is sent.
        String hashedPass = HashUtils.md5(password);
        client.signUp(new SignupParams(email, hashedPass, name))
                .enqueue(new Callback<User>() {
                    @Override
                    public void onResponse(Call<User> call, Response<User> response) {
                        if (response.isSuccessful()) {
                            // the host is cleared once the fragment is detached
                            if (SignUpFragment.this.host != null) {
                                SignUpFragment.this.host.onLoginSucceeded(response.body());
                            }

                        } else if (response.code() == 400) {
                            // A 400 status shows a fixed English message instead of a string
                            // resource.
                            SignUpFragment.this.showError("Bad request");
                        } else {
                            SignUpFragment.this.showToast(R.string.pref_unknown_error);
                        }
                    }

                    @Override
                    public void onFailure(Call<User> call, Throwable t) {
                        SignUpFragment.this.showToast(R.string.pref_unknown_error);
                    }
                });
    }

    @Override
    public View onCreateView(final LayoutInflater inflater,
                             @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signup, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clearing the host here makes later callbacks skip the login notification.
        host = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must implement LoginListener, or this cast throws.
        host = (LoginListener) getActivity();
        final ApiClient client = ApiClientFactory.getApi(getActivity());

        final EditText nameField = view.findViewById(R.id.signup_user_name);
        final EditText emailField = view.findViewById(R.id.signup_email);
        final EditText emailAgainField = view.findViewById(R.id.signup_email_again);
        final EditText passwordField = view.findViewById(R.id.signup_password);
        final EditText passwordAgainField = view.findViewById(R.id.signup_password_again);

        view.findViewById(R.id.signup_button).setOnClickListener(v ->
                attemptSignUp(nameField, emailField, emailAgainField,
                        passwordField, passwordAgainField, client, v));
    }
}
