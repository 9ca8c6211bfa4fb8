/*
 * Wraps a worker's response stream in a BufferedInputStream with the default buffer size and adds
 * no behavior of its own.
 */
package com.dalsavio.app.data.download;

import java.io.BufferedInputStream;
import java.io.InputStream;

/**
 * Buffers a worker's response body. No rate is set anywhere; the worker paces itself by sleeping
 * between blocks, so the stream passes the bytes through unchanged.
 */
public class ThrottledInputStream extends BufferedInputStream {
    public ThrottledInputStream(InputStream in) {
        super(in);
    }
}
