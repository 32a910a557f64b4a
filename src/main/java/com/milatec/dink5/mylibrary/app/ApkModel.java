/*
 * Mutable holder pairing a url string with an integer priority.
 */
package com.milatec.dink5.mylibrary.app;

public class ApkModel {
    public String url;
    public int priority;
}
