/*
 * Starts a block by wrapping it, together with its receiver and completion, into a Continuation
 * through q9.b_2.a and then q9.b_2.b. It then resumes that continuation once, with the value
 * m9.i_2.a builds from m_2.a.
 */
package app.coroutine;

import m9.m_2;

import x9.p_2;

import y9.i_2;

public final class StartCoroutineKt {

    /**
     * Starts coroutine with receiver type [R] and result type [T].
     */
    public static final <R, T> void startCoroutine(
            p_2<? super R, ? super Continuation<? super T>, ? extends Object> block,
            R receiver,
            Continuation<? super T> completion) {
        i_2.d(block, "$this$startCoroutine");
        i_2.d(completion, "completion");

        Continuation continuation =
            q9.b_2.b(
                q9.b_2.a(
                    block, receiver, completion));

        m_2 record = m_2.a;
        m9.i_2.a_2 companion = m9.i_2.g;
        continuation.resumeWith(m9.i_2.a(record));
    }

}
