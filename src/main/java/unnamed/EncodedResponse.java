/*
 * Wraps a response stream whose header holds an id, a status, an encoding list and a payload
 * length. The constructor consumes that header and leaves the stream at the body, and openStream
 * stacks decoders on it.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class EncodedResponse extends Task2 {
	
	public DelimitedInputStream source;
	public String encodings;
	public int status;
	public int payloadLength;
	
	public void close() {
		source.fillBuffer();
	}
	
	public void flush() {
	}
	
	public InputStream openStream() throws IOException {
		InputStream stream = this.source;
		String encodingsStr = this.encodings;
		if (encodingsStr != null) {
			// comma-separated encodings, unwrapped from last to first
			int tail = encodingsStr.length();
			for (int head; tail > 0; tail = head) {
				encodingsStr = this.encodings;
				// Each pass takes the name after the last comma before tail: for "g,n" it reads
				// "n" (head 1), then "g" (head -1), so the stream gets one gzip decoder; an empty
				// list returns the raw stream.
				head = encodingsStr.lastIndexOf(44, tail - 1);
				String method = this.encodings.substring(head + 1, tail);
				if (method.equals("g")) {
					stream = new GzipDecodeStream(stream);
				} else if (!method.equals("n")) {
					throw new IllegalArgumentException("unrecognised encoding: " + method);
				}
			}
		}
		return stream;
	}
	
	public EncodedResponse(DelimitedInputStream responseStream) throws IOException {
		this.source = responseStream;
		DataInputStream headerStream = new DataInputStream(responseStream);
		try {
			this.setId(headerStream.readUnsignedShort());
			this.status = headerStream.readUnsignedShort();
			this.encodings = headerStream.readUTF();
			this.payloadLength = headerStream.readInt();
		} catch (IOException e) {
			throw e;
		}
	}
	
}
