/*
 * Request body for users/signup, like SigninParams with a name added. Gson writes the fields as
 * email, password and name.
 */
package com.cyrelor.base.net.models;

/** Sign-up request; password is the md5 hex of the password. */
public class SignupParams {
    public final String email;
    public final String password;
    public final String name;

    public SignupParams(String email, String password, String name) {
        this.email = email;
        this.password = password;
        this.name = name;
    }
}
