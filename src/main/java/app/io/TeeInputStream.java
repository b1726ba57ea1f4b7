/*
 * Wraps a source stream and writes each byte to a sink as the caller reads it, so the sink
 * receives exactly what was consumed. available passes through unchanged, and close shuts both
 * streams.
 */
package app.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies every byte read from the source stream into the sink stream.
 */
public class TeeInputStream extends InputStream {

    private InputStream  source;
    private OutputStream sink;

    public TeeInputStream( InputStream source, OutputStream sink ) {
        this.source = source;
        this.sink = sink;
    }

    @Override
    public int available() throws IOException {
        return this.source.available();
    }

    @Override
    public int read() throws IOException{
        int n = this.source.read();
        // The -1 end-of-stream marker is not written to the sink.
        if ( n >= 0 ) {
            this.sink.write( n );
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        this.source.close();
        // If closing the source throws, the sink is left open.
        this.sink.close();
    }

    @Override
    public int read( byte[] b ) throws IOException {
        // Routes through the three-argument read so the copy to the sink happens in one place.
        return this.read( b, 0, b.length );
    }

    @Override
    public int read( byte[] b, int off, int len ) throws IOException {
        int n = this.source.read( b, off, len );
        // Only a positive count is copied; -1 and 0 leave the sink untouched.
        if ( n > 0 ) {
            this.sink.write( b, off, n );
        }
        return n;
    }
}
