/*
 * Callbacks for how a login attempt ends and for later user updates.
 */
package com.cyrelor.base.callbacks;

import com.cyrelor.base.net.models.User;

public interface LoginListener {
    void onLoginSucceeded(User user);
    void onLoginFailed();
    void onLoginCancelled();
    void onUserUpdated(User user);
}
