/*
 * Callbacks from RecordManager, made on whichever thread is calling into it at the time.
 */
package com.example.baselib.listeners;

public interface OnRecordingStateListener {
    void OnRecordStart();

    /**
     * @param progress whole seconds recorded
     */
    void OnRecordProgress(int progress);

    void OnRecordEnd();

    void onRecordResolutionChanged();

    void onError(String err);
}
