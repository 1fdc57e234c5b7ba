package com.fensatia.sdk.internal;

final class SendAuthAnswerTask$1 implements Runnable {
    final SendAuthAnswerTask task;

    SendAuthAnswerTask$1(SendAuthAnswerTask owner) {
        task = owner;
    }

    @Override
    public final void run() {
        SendAuthAnswerTask answerTask = task;
        answerTask.callback.onSuccess(new ServiceImpl(task.context), task.request);

        String[] names = {"sendAuthAnswer", "onSuccess"};
        SdkLogger.logDebug(names);

        int i = stateIndex + 111;
        stateCounter = i % 128;
        if (i % 2 != 0) {
            return;
        }
        int j = 46 / 0;
    }

    private static int stateCounter = 1;
    private static int stateIndex;
}
