package com.welvotor.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Thread that reads an input stream line by line and writes it to an output
 * stream, so that the buffer of the source does not fill up.
 *
 */
public class StreamConsumer extends Thread {
    protected static Log logger = LogFactory.getLog(StreamConsumer.class);
	private InputStream in;
	private OutputStream out;
	
	public StreamConsumer (final InputStream in, final OutputStream out) {
		this.in = in;
		this.out = out;
	}
	
	/**
	 * Drains the input until end of stream so that the producer cannot block on a full buffer.
	 */
	public void run() {
		BufferedReader reader = null;
		BufferedWriter writer = null;
	    try {
	        reader = new BufferedReader( new InputStreamReader( this.in ) );
	        writer = new BufferedWriter( new OutputStreamWriter( this.out ) );
	        String line;
      	    while( (line = reader.readLine()) != null ) {
      	        // readLine strips line terminators, so each line is ended again.
      	        writer.write(line);
      	        writer.newLine();
      	    }
	    } catch( IOException e ) {
	        logger.warn("Exception occured writing command output", e);
	    } finally {
	        try {
	            // The output is flushed but not closed, leaving the caller's stream open. The
	            // flush is skipped if closing the reader throws.
	            reader.close();
	            writer.flush();
	        } catch( Exception e ) {}
	    }
	}
}
