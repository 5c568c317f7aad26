/*
 * Request body for users/signin. The caller hashes the password before building it.
 */
package com.cyrelor.base.net.models;

/** Sign-in request; password is the md5 hex of the password. */
public class SigninParams {
    public final String email;
    public final String password;

    public SigninParams(String email, String password) {
        this.email = email;
        this.password = password;
    }
}
