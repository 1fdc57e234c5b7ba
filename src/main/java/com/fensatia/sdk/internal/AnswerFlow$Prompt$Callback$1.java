package com.fensatia.sdk.internal;

/**
 * Stores the entered text as the request's answer, then posts an AnswerEvent for that request and
 * session.
 */
final class AnswerFlow$Prompt$Callback$1 implements Runnable {
    AnswerFlow$Prompt$Callback$1(AnswerFlow.Prompt.Callback callback, String str) {
        this.outer = callback;
        this.entry = str;
    }

    @Override
    public final void run() {
        AnswerFlow.TextAnswer answer = new AnswerFlow.TextAnswer(this.entry);
        // The result is set before posting so that event handlers can read it.
        this.outer.request.result = new AnswerResult(answer, false);
        this.outer.events.post(new Events.AnswerEvent(this.outer.request, this.outer.session));
        int i = flowState + 91;
        flowCounter = i % 128;
        if (i % 2 != 0) {
            return;
        }
        ((Object) null).hashCode();
    }

    private static int flowState;
    private static int  flowCounter = 1;
    final AnswerFlow.Prompt.Callback outer;
    final String entry;
    
}
