/*
 * Callbacks for a photo capture: its start, an error message, and whether it succeeded.
 */
package com.example.baselib.listeners;

public interface OnTakePhotoStateListener {
    void onStart();

    void onError(String errorMsg);

    void onTakePhoto(boolean isSuccess);
}
