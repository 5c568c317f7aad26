/*
 * Asks the server to send a password reset email for an address the user types in. The button
 * handler in onViewCreated reads the field and checks it with the inherited validateEmail. Only
 * then does it queue an asynchronous Retrofit call. The reply is turned into a toast or an error
 * message: success, a 404 with a parsed message, or a generic error for anything else.
 */
package com.cyrelor.reader;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.cyrelor.base.callbacks.LoginListener;
import com.cyrelor.base.net.ApiClient;
import com.cyrelor.base.net.ApiClientFactory;
import com.cyrelor.base.net.models.ErrorResponse;
import com.cyrelor.base.net.models.ResetPasswordParams;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ResetPasswordFragment extends BaseFragment {

    private LoginListener host;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_reset_password, container, false);
    }

    /**
     * The address is read at click time. When validateEmail rejects it, no request is made here.
     */
    private void sendResetEmail(final EditText address, final ApiClient client, View view) {
        String email = address.getText().toString();
        if (validateEmail(email)) {
            // The callback runs later, after the request completes, so the user may have left the
            // screen by then.
            client.resetPassword(new ResetPasswordParams(email)).enqueue(new Callback<ErrorResponse>() {
                @Override
                public void onResponse(Call<ErrorResponse> call, Response<ErrorResponse> response) {
                    // Any 2xx status counts as success.
                    if (response.isSuccessful()) {
                        // just notify the user the email was sent
                        showToast(R.string.pref_password_reset);

                    } else if (response.code() == 404) {
                        // Stays null unless Gson parses the body; a null result from an empty body
                        // also leads to the generic toast.
                        ErrorResponse errorResponse = null;
                        // an unsuccessful response carries its message in the error body
                        try {
                            errorResponse = new Gson().fromJson(response.errorBody().charStream(), ErrorResponse.class);
                        } catch (JsonParseException e) {
                            // a body that is not JSON leaves the unknown error
                        }
                        if (errorResponse != null) {
                            showError(errorResponse.errorMessage);
                        } else {
                            showToast(R.string.pref_unknown_error);
                        }

                    } else {
                        // Every status other than 2xx and 404 gets the same generic message.
                        showToast(R.string.pref_unknown_error);
                    }
                }

                @Override
                public void onFailure(Call<ErrorResponse> call, Throwable t) {
                    // Reached when no HTTP response arrives at all, for example when the network
                    // fails.
                    showToast(R.string.pref_unknown_error);
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * One ApiClient is created per view and captured by the click lambda, together with the email
     * field.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        host = (LoginListener) getActivity();

        final ApiClient client = ApiClientFactory.getApi(getActivity());
        final EditText emailEditText = view.findViewById(R.id.email_to_reset);
        view.findViewById(R.id.send_reset_email_button).setOnClickListener(v -> sendResetEmail(emailEditText, client, v));
    }
}
