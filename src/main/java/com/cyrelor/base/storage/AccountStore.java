/*
 * A process-wide singleton that holds the current User. setUser replaces the user and notifies
 * java.util.Observable observers with the new value, which is null on sign-out. Reads lock on the
 * instance, so they see the latest user that was set.
 */
package com.cyrelor.base.storage;

import android.content.Context;

import com.cyrelor.base.net.models.User;

import java.util.Observable;

/**
 * The signed-in user. The account screen hands over the user the server signed in (or signed up)
 * with setUser; observers hear of every change. Like the session cookie ApiClientFactory keeps, it lasts
 * while the app runs.
 */
public class AccountStore extends Observable {
    private static AccountStore instance;

    private User user;

    private AccountStore() {
    }

    public static synchronized AccountStore getInstance(Context context) {
        if (instance == null) {
            instance = new AccountStore();
        }
        return instance;
    }

    /** Sets the signed-in user, or null when the user signs out, and notifies observers. */
    public void setUser(User user) {
        // The lock covers only the assignment, so observers run without it being held.
        synchronized (this) {
            this.user = user;
        }
        // setChanged must come first; without it notifyObservers sends nothing. notifyObservers
        // clears the flag afterwards.
        setChanged();
        notifyObservers(user);
    }

    public synchronized boolean isLoggedIn() {
        return user != null;
    }

    /** The signed-in user's id, or null. */
    public synchronized String getUserId() {
        return user != null ? user.id : null;
    }
}
