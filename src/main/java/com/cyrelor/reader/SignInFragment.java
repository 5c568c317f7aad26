/*
 * Signs a user in with email and password. The fields and button are wired in onViewCreated. A
 * click validates the input, hashes the password and queues an asynchronous sign-in call. A
 * successful reply passes the user to the LoginListener host, and error statuses map to specific
 * toasts. The sign-up and forgot-password links only report to the host. The host reference is
 * cleared on detach, so late replies don't reach a departed activity.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.cyrelor.base.callbacks.LoginListener;
import com.cyrelor.base.core.util.HashUtils;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.SigninParams;
import com.cyrelor.base.net.models.User;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SignInFragment extends BaseFragment {
    private LoginListener host;

    /**
     * Reads both fields at click time, so emailField and passwordField must already be set by
     * onViewCreated. When validateCredentials fails, no request is sent.
     */
    private void attemptSignIn(final ApiClient client, View view) {
        final String email = emailField.getText().toString();
        final String password = passwordField.getText().toString();

        if (validateCredentials(email, password)) {
            // Only the MD5 digest from HashUtils is sent, never the typed password itself.
            final String hashedPass = HashUtils.md5(password);
            client.signIn(new SigninParams(email, hashedPass))
                    .enqueue(new Callback<User>() {
                        @Override
                        public void onResponse(Call<User> call, Response<User> response) {
                            if (response.isSuccessful()) {
                                // The host is null once the fragment is detached, so a reply
                                // arriving later is dropped.
                                if (SignInFragment.this.host != null) {
                                    SignInFragment.this.host.onUserUpdated(response.body());
                                }

                            } else {
                                int statusCode = response.code();
                                // 404 is reported as an unknown email and 401 as a wrong password.
                                // Every other status gets the generic message.
                                switch (statusCode) {
                                    case 404:
                                        SignInFragment.this.showToast(R.string.pref_invalid_email);
                                        break;
                                    case 401:
                                        SignInFragment.this.showToast(R.string.pref_invalid_password);
                                        break;
                                    default:
                                        SignInFragment.this.showToast(R.string.pref_unknown_error);
                                }
                            }
                        }

                        @Override
                        public void onFailure(Call<User> call, Throwable t) {
                            showToast(R.string.pref_unknown_error);
                        }
                    });
        }
    }

    /**
     * Uses the host without a null check, so it must only run while attached.
     */
    private void onSignUpClick(View view) {
        this.host.onLoginCancelled();
    }

    /**
     * Reports onLoginFailed to the host, which decides what screen follows.
     */
    private void onForgotPasswordClick(View view) {
        this.host.onLoginFailed();
    }

    private EditText emailField;
    private EditText passwordField;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_signin, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host activity must implement LoginListener, or this cast throws.
        host = (LoginListener) getActivity();

        final ApiClient client = ApiClientFactory.getApi(getActivity());

        TextView signInScreenTitle = view.findViewById(R.id.signin_screen_title);
        signInScreenTitle.setText(getString(R.string.pref_signin_screen_title, getString(R.string.app_name)));

        view.findViewById(R.id.label_signup).setOnClickListener(v -> onSignUpClick(v));
        view.findViewById(R.id.label_i_forgot).setOnClickListener(v -> onForgotPasswordClick(v));

        this.emailField = view.findViewById(R.id.signin_email);
        this.passwordField = view.findViewById(R.id.signin_password);
        // The client and fields are captured here, so each click signs in with the current field
        // contents.
        view.findViewById(R.id.signin_button).setOnClickListener(v -> attemptSignIn(client, v));
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }
}
