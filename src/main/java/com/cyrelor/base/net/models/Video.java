package com.cyrelor.base.net.models;

/** A video item. */
public class Video extends Item {
}
