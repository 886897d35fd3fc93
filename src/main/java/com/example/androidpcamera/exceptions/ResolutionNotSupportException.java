package com.example.androidpcamera.exceptions;

/**
 * The phone's H.264 encoder does not support the frame size.
 */
public class ResolutionNotSupportException extends Exception {
    public ResolutionNotSupportException(String message) {
        super(message);
    }
}
