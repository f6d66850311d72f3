/*
 * Two no-argument callbacks, Initialized and Closing, typed as a standard EventListener.
 */
package com.fenvetor.events;

import java.util.EventListener;

public interface ApplicationListener extends EventListener{
    void Initialized();
    void Closing();
}
