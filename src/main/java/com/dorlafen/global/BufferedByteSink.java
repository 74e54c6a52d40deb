package com.dorlafen.global;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;

/**
 * a buffered byte sink
 */
public class BufferedByteSink extends ByteArrayOutputStream {

    ByteStore sink;

    public BufferedByteSink(ByteStore sink) {
        this.sink = sink;
    }

    /**
     * On close the whole buffered content is passed to the sink with argument 1. Any SQLException
     * from the store is rethrown as an IOException.
     */
    public void close() throws IOException {
        super.close();
        if (sink != null) {
            try {
                sink.update(1, toByteArray());
            }
            catch (SQLException e) {
                throw new IOException(e);
            }
        }
    }

}
