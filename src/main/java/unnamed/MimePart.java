/*
 * Builds one MIME body part from an ordered list of headers and a body that is either a text
 * string or a StreamSource, since setting one clears the other. computeLength, toString and
 * writeTo lay it out the same way: each header as "name: value\r\n", a blank line, then the body.
 * writeTo streams a source body in 16384-byte blocks and counts bytes in the volatile
 * bytesWritten, which another thread can compare with contentLength from computeLength. buildPart
 * turns the part into a ContentPart that carries its Content-Type and Content-ID.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public final class MimePart
{
	/**
	 * Parallel lists, one header per index; duplicates are kept in order, and lookups take the
	 * first match.
	 */
	private Vector headerNames = new Vector();
	private Vector headerValues = new Vector();
	private String textBody;
	private StreamSource bodySource;
	public volatile int bytesWritten;
	public volatile int contentLength;

	public final void setBodySource(StreamSource source)
	{
		bodySource = source;
		textBody = null;
	}

	/**
	 * Adds a Content-Type header on every call, so a second call leaves two headers and
	 * getContentType returns the first.
	 */
	public final void setTextBody(String text)
	{
		addHeader("Content-Type", "application/atom+xml");
		textBody = text;
		bodySource = null;
	}

	private String formatHeader(int idx)
	{
		return headerNames.elementAt(idx) + ": " + headerValues.elementAt(idx) + "\r\n";
	}

	public final void addHeader(String name, String value)
	{
		headerNames.addElement(name);
		headerValues.addElement(value);
	}

	/**
	 * Has no effect for a text body.
	 */
	public final void flush()
	{
                // Reset the body source
		if (bodySource != null)
        {
			bodySource.reset();
        }
	}

	/**
	 * With a null stream nothing is written, but i is still returned as the count.
	 */
	private static int writeBytes(OutputStream outputstream, byte abyte0[], int i) throws IOException
	{
		if (outputstream != null)
		{
			outputstream.write(abyte0, 0, i);
		}
		return i;
	}

	public static int writeBytes(OutputStream outputstream, byte abyte0[]) throws IOException
	{
		if (outputstream != null)
		{
			outputstream.write(abyte0);
		}
		return abyte0.length;
	}

	/**
	 * Uses the same default-charset getBytes as writeTo; a part with only the header this class
	 * adds has 36 header bytes plus 2 for the blank line, so 38 plus the body.
	 */
	public final int computeLength() throws IOException
	{
		contentLength = 0;
		for (int i = 0; i < headerNames.size(); i++)
		{
			String s = formatHeader(i);
			contentLength += s.getBytes().length;
		}

		contentLength += "\r\n".getBytes().length;
		if (textBody != null)
        {
			contentLength += textBody.getBytes().length;
        }
        
		else
        {
			// With no text body, bodySource must be set
			// or this throws.
			contentLength += bodySource.getLength();
        }
		return contentLength;
	}

	public final String getContentType()
	{
		boolean flag;
		if (headerNames.size() > 0)
        {
            flag = true;
        }
		else
        {
            flag = false;
        }
        
		// Requires at least one header and matching name and value counts before searching.
		Diagnostics.check(flag);

		if (headerNames.size() == headerValues.size())
        {
            flag = true;
        }
		else
        {
            flag = false;
        }
        
		Diagnostics.check(flag);

		// The name match is case-sensitive.
		for (int i = 0; i < headerNames.size(); i++)
		{
			String s = (String)headerNames.elementAt(i);
			if (s.equals("Content-Type"))
            {
                return (String)headerValues.elementAt(i);
            }
		}

		Diagnostics.log("mime body part missing content type");
		return null;
	}

	// Convert mime part to a content part
	public final ContentPart buildPart()
	{
		ContentPart part;
		String s = null;
		if (bodySource == null)
		{
			part = new ContentPart(getContentType(), textBody.getBytes());
		}
		else
		{
			part = new ContentPart(getContentType(), bodySource);
		}

		for (int i = 0; i < headerNames.size(); i++)
		{
			String s1 = (String)headerNames.elementAt(i);
			if (s1.equals("Content-ID"))
			{
				s = (String)headerValues.elementAt(i);
				break;
			}
		}

		if (s != null)
        {
			part.setContentId(s);
        }

		return part;
	}

	public final String toString()
	{
		StringBuffer stringbuffer = new StringBuffer();
		for (int i = 0; i < headerNames.size(); i++)
		{
			String s = formatHeader(i);
			stringbuffer.append(s);
		}

		stringbuffer.append("\r\n");
		// A stream body is described by its length instead of its data; if the length cannot be
		// read, the error is logged and the text ends at the blank line.
		if (textBody != null)
        {
			stringbuffer.append(textBody);
        }
        
		else{
			try
			{
				int j = bodySource.getLength();
				stringbuffer.append((new StringBuffer()).append(j).append(" bytes from input stream").toString());
			}
			catch (IOException ioexception)
			{
				Diagnostics.logError(ioexception, "Cannot retrieve MIME data length from the video file input stream.");
			}
		}
		return stringbuffer.toString();
	}

	/**
	 * Reads exactly getLength() bytes from a freshly opened stream; for 40000 bytes, full
	 * 16384-byte reads take it down to 7232, and the final loop reads that remainder.
	 */
	public final int writeTo(OutputStream outputstream) throws IOException
	{
		bytesWritten = 0;

                // Write headers
		for (int i = 0; i < headerNames.size(); i++)
		{
			String s = formatHeader(i);
			bytesWritten += writeBytes(outputstream, s.getBytes());
		}

		bytesWritten += writeBytes(outputstream, "\r\n".getBytes());
		if (textBody == null)
		{
                        // Write body from the stream source in 16 KB blocks
			int i = bodySource.getLength();
			boolean flag = false;
			byte abyte0[] = new byte[16384];
			InputStream inputstream = bodySource.openStream();
			int k = i;
			while (k >= 16384)
			{
                                // Copy 16KB at a time from input buffer to stream
				int j = inputstream.read(abyte0, 0, 16384);
				if (j < 0) throw new IOException("Premature EOF");
               // read may return fewer than 16384 bytes, so k drops by the actual count.
               k -= j;
               bytesWritten += writeBytes(outputstream, abyte0, j);
                                // Yield so as not to block the UI thread
               Thread.yield();
               if (flag) throw new IOException ("Tranfer cancelled.");
			}

			// The final block is read until all k bytes have come; a stream that ends before fails.
			for (int l; k > 0; k -= l) {
				l = inputstream.read(abyte0, 0, k);
				if (l < 0) throw new IOException("Premature EOF");
				bytesWritten += writeBytes(outputstream, abyte0, l);
			}
			// Only the stream path flushes the output stream.
			outputstream.flush();
		}
		else
		{
			bytesWritten += writeBytes(outputstream, textBody.getBytes());
		}
		return bytesWritten;
	}

}
