package com.example.androidpcamera.exceptions;

/**
 * The phone's H.264 encoder takes none of the known YUV formats.
 */
public class ColorFormatNotSupportException extends Exception {
    public ColorFormatNotSupportException(String message) {
        super(message);
    }
}
