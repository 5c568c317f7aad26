/*
 * Request body for users/reset-password, holding only the email address.
 */
package com.cyrelor.base.net.models;

/** Asks the server to mail a password reset. */
public class ResetPasswordParams {
    public final String email;

    public ResetPasswordParams(String email) {
        this.email = email;
    }
}
