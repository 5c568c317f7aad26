package com.cyrelor.base.net.models;

/** The signed-in user the server returns. The app reads none of its fields. */
public class User {
}
