/*
 * Maps HTTP status codes to display text; RemoteConfig fills it.
 */
package com.fenvetor.config;

import java.util.HashMap;

public class HttpErrorMessages extends HashMap<Integer, String> {
    // code -> text
}
