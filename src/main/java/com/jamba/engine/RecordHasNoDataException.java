package com.jamba.engine;

import javax.microedition.rms.RecordStoreException;

/**
 * Thrown by the wrapper's record store when a record holds no data yet.
 */
public class RecordHasNoDataException extends RecordStoreException {

    public RecordHasNoDataException(String message) {
        super(message);
    }
}
