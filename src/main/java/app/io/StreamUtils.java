/*
 * Static helpers that pump one stream into another through a byte buffer, gather a whole stream
 * into a byte array, and read until a requested count is met or the stream ends. None of them
 * closes the streams it is given.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 Utility methods for dealing with streams.
 */

public abstract class StreamUtils {

    /**
     * Buffer length used by copy, 4096 bytes.
     */
    static private int bufferSize = 4096;

    static public void copy( InputStream in, OutputStream out ) throws IOException {
        StreamUtils.copyWithBufferSize( in, out, StreamUtils.bufferSize );
    }

    static public void copyWithBufferSize( InputStream in, OutputStream out, int bufferSize ) throws IOException {
        byte[] buffer = new byte[bufferSize];

        while ( true ) {
            // A read may return fewer bytes than asked for, so only the first n are written; a
            // return of 0 just loops again.
            int n = in.read( buffer, 0, bufferSize );
            if ( n < 0 )
                break;
            out.write( buffer, 0, n );
        }
    }

    static public byte[] readBytes( InputStream in ) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StreamUtils.copy( in, out );
        return out.toByteArray();
    }

    static public int readFully( InputStream in, byte[] buffer, int offset, int count ) throws IOException {
        int n = 0;

        // Returns less than count only when the stream ends first: asking for 10 bytes with 6 left
        // yields 6, and a stream already at its end yields 0.
        while ( n < count ) {
            int bytesRead = in.read( buffer, offset + n, count - n );
            if ( bytesRead < 0 )
                break;
            n += bytesRead;
        }

        return n;
    }
}
