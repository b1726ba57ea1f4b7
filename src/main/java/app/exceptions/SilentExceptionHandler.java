/*
 * A coroutine context element that serves as the coroutine exception handler and discards every
 * exception passed to it.
 */
package app.exceptions;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

public final class SilentExceptionHandler extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    private volatile Object _preHandler = this;

    public SilentExceptionHandler() {
        // Registering under CoroutineExceptionHandler.Key is what lets a context lookup for the
        // exception handler find this element.
        super(CoroutineExceptionHandler.Key);
    }
    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        // Uncaught coroutine exceptions are ignored.
    }
}
