/*
 * Gson model of an error reply. Only errorMessage is read from the JSON.
 */
package com.cyrelor.base.net.models;

/** The body of a failed server request. */
public class ErrorResponse {
    public String errorMessage;
}
