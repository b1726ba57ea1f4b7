package app.coroutine.helpers;

import common.UnitValue;

import functions.SingleArgFunction;
import functions.TwoArgFunction;

import kotlin.Result;
import kotlin.coroutines.c_2;
import kotlin.d_2;

import kotlinx.coroutines.internal.j_2;

public abstract class CoroutineStarter {
    // Resumes the completion with the failure, then rethrows it unchecked.
    private static final void resumeWithFailure(c_2 completion, Throwable exception) {
        try {
            Result.a_2 companion = Result.c;
            completion.k(Result.a(d_2.a(exception)));
            // Throwing inside the try sends the exception through sneakyThrow, so checked
            // exceptions need no declaration.
            throw exception;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Any throwable raised while creating or starting the coroutine is reported to completion as a
     * failure and then rethrown.
     */
    public static final void startCoroutineCancellable(TwoArgFunction block, Object receiver, c_2 completion, SingleArgFunction onCancellation) {
        try {
            c_2 intercepted = kotlin.coroutines.intrinsics.a_2.b(kotlin.coroutines.intrinsics.a_2.a(block, receiver, completion));
            Result.a_2 companion = Result.c;
            j_2.b(intercepted, Result.a(UnitValue.INSTANCE), onCancellation);
        } catch (Throwable e) {
            resumeWithFailure(completion, e);
        }
    }

    /**
     * Default-argument form: if mask has the 4 bit set, onCancellation becomes null. marker is not
     * used.
     */
    public static void startCoroutineCancellableDefault(TwoArgFunction block, Object receiver, c_2 completion, SingleArgFunction onCancellation, int mask, Object marker) {
        if ((mask & 4) != 0) {
            onCancellation = null;
        }

        startCoroutineCancellable(block, receiver, completion, onCancellation);
    }

    public static final void startCoroutine(c_2 coroutine, c_2 completion) {
        try {
            c_2 intercepted = kotlin.coroutines.intrinsics.a_2.b(coroutine);
            Result.a_2 companion = Result.c;
            j_2.c(intercepted, Result.a(UnitValue.INSTANCE), null, 2, null);
        } catch (Throwable e) {
            resumeWithFailure(completion, e);
        }
    }

    /**
     * The cast to an unchecked type parameter lets a checked Throwable escape without a throws
     * clause. This never returns normally; the return type only lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
