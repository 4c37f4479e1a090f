/*
 * Builds a multipart/related body with the boundary END_OF_PART from an ordered list of MimeParts,
 * here an Atom XML entry followed by a video stream. getContentLength and writeTo walk the same
 * sequence: the preamble, a separator before each part, then a closing separator. toString renders
 * that sequence as text. currentPart and bytesWritten track the part being written and the bytes
 * sent so far.
 */
package unnamed;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

public final class MultipartUpload implements RequestBody {
	
	private static String preamble = "mobile multipart upload";
	private static String partSeparator = "\r\n--END_OF_PART\r\n";
	private static String finalSeparator = "\r\n--END_OF_PART--\r\n";
	private Vector parts;
	private volatile int totalLength;
	private volatile int bytesWritten;
	public MimePart currentPart;
	public String xmlHead;
	public String xmlMiddle;
	public String xmlFooter;
	
	/**
	 * The Atom entry is split into three fragments so the author name and the title can be
	 * inserted between them, each with its markup characters escaped.
	 */
	public MultipartUpload() {
		this(false);
		xmlHead = "<?xml version=\"1.0\"?>\n<entry xmlns='http://www.w3.org/2005/Atom'" +
			"   xmlns:media='http://search.yahoo.com/mrss/'" +
			"  xmlns:yt='http://gdata.youtube.com/schemas/2007/'>\n  " + 
			"<author>\n    <name>";
		xmlMiddle = "    </name>\n  </author>\n" + 
			"  <category scheme='http://schemas.google.com/g/2005#kind'\n" +
			"      term='http://schemas.google.com/videos/2007#video'/>\n" + 
			"  <media:group>\n    <media:title type='plain'>";
		xmlFooter = "    </media:title>\n    <media:description type='plain'>This video was uploaded from a mobile phone.</media:description>" +  
			"\n    <media:category label='Entertainment' scheme='http://gdata.youtube.com/schemas/2007/categories.cat'>\n     " + 
			" Entertainment</media:category>\n    <media:keywords>mobile</media:keywords>\n  </media:group>\n</entry>";
	}
	
	/**
	 * The XML part is added first, so it is the root part whose content type getContentType
	 * reports; both strings must be non-null because escape reads their length.
	 */
	public void addVideoPart(StreamSource videoBodySource, String videoTitle, String authorName) {
		MimePart xmlPart = new MimePart();
		StringBuffer xmlSourceBuilder = new StringBuffer();
		xmlSourceBuilder.append(xmlHead);
		xmlSourceBuilder.append(escape(authorName));
		xmlSourceBuilder.append(xmlMiddle);
		xmlSourceBuilder.append(escape(videoTitle));
		xmlSourceBuilder.append(xmlFooter);
		xmlPart.setTextBody(xmlSourceBuilder.toString());
		MimePart atomPart = xmlPart;
		MimePart videoPart = new MimePart();
		videoPart.setBodySource(videoBodySource);
		videoPart.addHeader("Content-Type", "application/octet-stream");
		videoPart.addHeader("Content-ID", "video-part-id");
		MimePart mediaPart = videoPart;
		this.addPart(atomPart);
		this.addPart(mediaPart);
	}
	
	/**
	 * The value with &, <, >, ' and " written as XML entities.
	 */
	private static String escape(String value) {
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// The same entities, in the same order, as the help parser reads.
			int entity = "<>&\"'".indexOf(c);
			escaped.append(entity < 0 ? String.valueOf(c) : Diagnostics.ENTITIES[entity]);
		}
		return escaped.toString();
	}
	
	/**
	 * Creates the empty part list only; the XML fragments stay null when this constructor is
	 * called directly.
	 */
	public MultipartUpload(boolean ignored) {
		parts = new Vector();
	}
	
	public String getContentType() {
		// Needs at least one part; the boundary parameter must match the separators' END_OF_PART
		// token.
		Diagnostics.check(parts.size() > 0);
		StringBuffer buf = new StringBuffer();
		buf.append("multipart/related; boundary=END_OF_PART");
		MimePart rootPart = (MimePart)parts.elementAt(0);
		buf.append(";\r\n type=" + rootPart.getContentType());
		return buf.toString();
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer();
		int numParts = parts.size();
		if (numParts != 0) {
			buffer.append(preamble);
			buffer.append(partSeparator);
			for (int i = 0; i < numParts; ) {
				buffer.append(parts.elementAt(i).toString());
				// The last part is followed by the closing separator instead of a plain one, as in
				// writeTo.
				if (i != numParts - 1) {
					buffer.append(partSeparator);
				} else {
					buffer.append(finalSeparator);
				}
				i++;
			}
			return buffer.toString();
		}
		return "";
	}
	
	public int writeTo(OutputStream stream) throws IOException {
		int numParts = parts.size();
		Diagnostics.check(numParts > 0);
		// Counters restart on every call, so a second writeTo reports only its own bytes.
		this.bytesWritten = 0;
		this.currentPart = null;
		// The byte count returned here should equal getContentLength(): the preamble, one separator
		// before each part, and the final separator in place of the last part's trailing
		// separator.
		this.bytesWritten += MimePart.writeBytes(stream, preamble.getBytes());
		// With parts of 500 and 1000 bytes: 23 preamble + 17 + 500 + 17 + 1000 + 19 closing =
		// 1576, the same sum getContentLength makes as 23 + 2 × 17 + 1500 + 19.
		this.bytesWritten += MimePart.writeBytes(stream, partSeparator.getBytes());
		for (int i = 0; i < numParts; i++) {
			this.currentPart = (MimePart)parts.elementAt(i);
			this.bytesWritten += this.currentPart.writeTo(stream);
			this.currentPart.flush();
			if (i == numParts - 1) {
				this.bytesWritten += MimePart.writeBytes(stream, finalSeparator.getBytes());
			} else {
				this.bytesWritten += MimePart.writeBytes(stream, partSeparator.getBytes());
			}
		}
		return this.bytesWritten;
	}
	
	public int getContentLength() throws IOException {
		int numParts = parts.size();
		Diagnostics.check(numParts > 0);
		// Resets the running total so repeated calls do not accumulate.
		this.totalLength = 0;
		this.totalLength += preamble.getBytes().length;
		for (int i = 0; i < numParts; i++) {
			this.totalLength += partSeparator.getBytes().length;
			this.totalLength += ((MimePart)parts.elementAt(i)).computeLength();
		}
		this.totalLength += finalSeparator.getBytes().length;
		return this.totalLength;
	}
	
	public int getPartCount() {
		return parts.size();
	}
	
	public void addPart(MimePart part) {
		parts.addElement(part);
	}
	
	public MimePart getPart(int index) {
		return (MimePart)parts.elementAt(index);
	}
	
}
