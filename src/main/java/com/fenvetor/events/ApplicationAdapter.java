/*
 * No-op implementation of both ApplicationListener callbacks, for subclasses that override only
 * one of them.
 */
package com.fenvetor.events;

public class ApplicationAdapter implements ApplicationListener {

    public void Initialized() {
    }

    public void Closing() {
    }
    
}
