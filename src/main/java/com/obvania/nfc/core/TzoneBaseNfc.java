/*
 * Abstract base for sending raw bytes to a tag and returning its reply.
 */
package com.obvania.nfc.core;

import java.io.IOException;

public abstract class TzoneBaseNfc {

    public abstract byte[] transceive(byte[] data) throws IOException;
}
