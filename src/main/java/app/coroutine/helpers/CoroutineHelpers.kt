/*
 * Starts suspend blocks straight away in the calling thread, with no dispatcher, and turns their
 * immediate outcome into either a resumed continuation or a scope's final state. startCoroutine
 * reports every outcome through the given continuation. runScoped and runWithTimeout instead
 * return a value or COROUTINE_SUSPENDED to their caller. Both scope helpers follow the same
 * pattern: start the block, wrap anything it throws as CompletedExceptionally, then have the scope
 * complete once and map the resulting state.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "EXPOSED_PARAMETER_TYPE", "UNCHECKED_CAST")

package app.coroutine.helpers

import kotlin.Result
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState

object CoroutineHelpers {

    // Runs the block at once in the calling thread, with the completion's context applied.
    fun <R, T> startCoroutine(
        block: suspend (R) -> T,
        r: R,
        completion: Continuation<T>
    ) {
        // probeCoroutineCreated lets debug probes wrap the completion, and the returned cont is
        // used both to start the block and to report its result.
        val cont = probeCoroutineCreated(completion)
        val result = try {
            val context = completion.context
            // The context's thread elements are installed only around the synchronous start, and
            // the finally block restores them even when the block throws.
            val oldState = updateThreadContext(context, null)
            try {
                block.startCoroutineUninterceptedOrReturn(r, cont)
            } finally {
                restoreThreadContext(context, oldState)
            }
        } catch (e: Throwable) {
            // An exception thrown before the first suspension goes to the continuation as a
            // failure instead of propagating to the caller.
            cont.resumeWith(Result.failure(e))
            return
        }
        // A suspended block resumes cont by itself later, so nothing is reported here in that
        // case.
        if (result !== COROUTINE_SUSPENDED) {
            cont.resumeWith(Result.success(result as T))
        }
    }

    // Runs the block at once in the scope and returns its final state, or COROUTINE_SUSPENDED.
    fun <T, R> runScoped(scope: ScopeCoroutine<in T>, r: R, block: suspend (R) -> T): Any? {
        val result = try {
            block.startCoroutineUninterceptedOrReturn(r, scope)
        } catch (e: Throwable) {
            CompletedExceptionally(e)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        // makeCompletingOnce hands the result to the scope. COMPLETING_WAITING_CHILDREN means
        // children are still running and the scope finishes later, so the caller has to suspend.
        return when (val state = scope.makeCompletingOnce(result)) {
            COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
            is CompletedExceptionally -> throw state.cause
            else -> state.unboxState()
        }
    }

    // Like runScoped, but a timeout raised by this scope itself yields the block's own result.
    fun <T, R> runWithTimeout(scope: ScopeCoroutine<in T>, r: R, block: suspend (R) -> T): Any? {
        val result = try {
            block.startCoroutineUninterceptedOrReturn(r, scope)
        } catch (e: Throwable) {
            CompletedExceptionally(e)
        }
        if (result === COROUTINE_SUSPENDED) return COROUTINE_SUSPENDED
        return when (val state = scope.makeCompletingOnce(result)) {
            COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
            is CompletedExceptionally -> {
                val cause = state.cause
                // Only a timeout raised by this exact scope is absorbed. A timeout from another
                // scope, or any other cause, is rethrown.
                if (cause !is TimeoutCancellationException || cause.coroutine !== scope) {
                    throw cause
                }
                // When the block itself ended in an exception, that exception wins over the
                // timeout; otherwise the block's own value is returned.
                if (result is CompletedExceptionally) {
                    throw result.cause
                }
                result
            }
            else -> state.unboxState()
        }
    }
}
