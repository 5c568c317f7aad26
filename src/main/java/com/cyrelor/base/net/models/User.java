/*
 * Gson model of the user reply. Only id is read from the JSON.
 */
package com.cyrelor.base.net.models;

/** The signed-in user the server returns. AccountStore reads its id. */
public class User {
    public String id;
}
