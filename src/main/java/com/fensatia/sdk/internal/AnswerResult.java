package com.fensatia.sdk.internal;

/** The answer to a Prompt and whether it was cancelled. */
final class AnswerResult {
    final AnswerFlow.TextAnswer answer;
    final boolean cancelled;

    AnswerResult(AnswerFlow.TextAnswer answer, boolean cancelled) {
        this.answer = answer;
        this.cancelled = cancelled;
    }
}
