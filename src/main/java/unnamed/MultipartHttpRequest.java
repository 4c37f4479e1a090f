/*
 * Serializes a request into one byte stream. A header block holds the request type, URL, flags
 * and, for single bodies, the total length. A metadata block holds the method, headers and payload
 * length. Then come the payload and, for multipart requests, a part count followed by each part.
 * Setters record state under the object's lock, and generateBlockData turns it into cached byte
 * blocks. getLength and openStream both build from those blocks, so their results line up as long
 * as each source's length matches its stream.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Builds a request body as a concatenation of a binary header block, a metadata block, an optional
 * payload and optional body parts, caching the generated blocks until reset() clears them.
 */
public final class MultipartHttpRequest extends NetworkRequest implements StreamSource {
	
	private String method;
	private String contentType;
	private Hashtable headers;
	private Vector bodyParts;
	private byte[] payloadHeader;
	private byte[] payloadMetaData;
	private byte[] bodyPartCount;
	private StreamSource payload;
	// Upload role: the task told of progress and the result, the key the resume state is stored
	// under, and the limits of parallel chunk requests and failed attempts.
	public UploadTask uploadTask;
	public String token;
	public int maxRequests = 2;
	public int maxRetries = 3;
	
	public MultipartHttpRequest(String requestUrl) {
		this(requestUrl, 1);
	}
	
	public MultipartHttpRequest(String requestUrl, int requestType) {
		super(requestUrl, requestType);
		// Flags start at 256; adding the first body part changes them to 257.
		this.setFlags(256);
		this.method = "GET";
	}
		
	public synchronized void setPayload(byte[] payloadData) {
		Diagnostics.requireNonNull("HttpRequest.setPayload(): payloadData != null", payloadData);
		payload = new Diagnostics(payloadData, false);
	}
	
	public synchronized void setMethod(String method) {
		Diagnostics.requireNonNull("HttpRequest.setMethod(): method != null", method);
		this.method = method;
	}
	
	/**
	 * Clears the cached blocks so the next getLength or openStream rebuilds them from current
	 * state; call it after changing the method, headers, payload or parts once a block exists.
	 * Parts stay in the list after release() is called on each.
	 */
	public synchronized void reset() {
		payloadHeader = null;
		payloadMetaData = null;
		bodyPartCount = null;
		if (bodyParts != null) {
			for (int i = 0; i < bodyParts.size(); i++) {
				((ContentPart)bodyParts.elementAt(i)).release();
			}
		}
	}
	
	public synchronized void setConnectionProperty(String key, String value) {
		Diagnostics.requireNonNull("HttpRequest.setConnectionProperty(): key != null", key);
		Diagnostics.requireNonNull("HttpRequest.setConnectionProperty(): value != null", value);
		// Content-Type is matched case-insensitively and kept apart from the other headers,
		// because generateBlockData writes it in a different place for multipart and single
		// bodies; a repeated key replaces the earlier value.
		if (!"Content-Type".toLowerCase().equals(key.toLowerCase())) {
			if (headers == null) {
				this.headers = new Hashtable();
			}
			headers.put(key, value);
		} else {
			contentType = value;
		}
	}
	
	public synchronized void addBodyPart(ContentPart bodyPart) {
		Diagnostics.requireNonNull("HttpRequest.addBodyPart(): bodyPart != null", bodyPart);
		if (bodyParts == null) {
			this.setFlags(257);
			bodyParts = new Vector();
		}
		// Vector.contains uses equals, so adding the same part twice keeps one copy.
		if (bodyParts.contains(bodyPart) == false) {
			bodyParts.addElement(bodyPart);
		}
	}
	
	private void generateBlockData() throws IOException {
		Diagnostics.checkLockHeld("HttpRequest.generateBlockData(): monitor on 'this' must be held by the current thread", this);
		
		if ((bodyParts != null) && (bodyPartCount == null)) {
			Diagnostics.checkLockHeld("HttpRequest.generateBodyPartCount(): monitor on 'this' must be held by the current thread", this);
			Diagnostics.requireNonNull("HttpRequest.generateBodyPartCount(): bodyParts must not be null", bodyParts);
			ByteArrayOutputStream arrayStream = new ByteArrayOutputStream(2);
			DataOutputStream stream = new DataOutputStream(arrayStream);
			// The count is a 2-byte big-endian short, so bodyPartCount is always 2 bytes long.
			stream.writeShort(bodyParts.size());
			stream.close();
			arrayStream.close();
			bodyPartCount = arrayStream.toByteArray();
		}
		
		if (payloadMetaData == null) {
			Diagnostics.checkLockHeld("HttpRequest.generatePayloadMetaData(): monitor on 'this' must be held by the current thread", this);
			ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(arrayStream);
			// writeUTF writes a 2-byte length, then modified UTF-8, and throws
			// UTFDataFormatException above 65535 encoded bytes; that limits the method here and
			// the URL in the header block.
			stream.writeUTF(method);
			if (bodyParts != null) {
				// Multipart bodies carry the content type (multipart/related if none was set) plus
				// an empty UTF string here, and pass null instead of contentType to the header
				// writer below; single bodies hand contentType to it with the header table.
				String contentTypeHeader = (contentType != null) ? contentType : "multipart/related";
				MimeHeaders.writeHeader(stream, contentTypeHeader);
				stream.writeUTF("");
			}
			MimeHeaders.writeHeader(stream, headers, (bodyParts != null) ? null : contentType);
			// the payload is preceded by its int length
			if (payload != null) {
				stream.writeInt(payload.getLength());
			} else {
				stream.writeInt(0);
			}
			if (((bodyParts != null) && (payload != null)) && (payload.getLength() > 0)) {
				stream.writeUTF("");
			}
			stream.close();
			arrayStream.close();
			payloadMetaData = arrayStream.toByteArray();
		}
		
		if (payloadHeader == null) {
			Diagnostics.checkLockHeld("HttpRequest.generatePayloadHeader(): monitor on 'this' must be held by the current thread", this);
			Diagnostics.requireNonNull("HttpRequest.generatePayloadHeader(): payloadMetaData must not be null", payloadMetaData);
			ByteArrayOutputStream arrayStream = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(arrayStream);
			stream.writeShort(requestType);
			stream.writeUTF(url);
			stream.writeShort(flags);
			if (bodyParts == null) {
				// only write the body length for non-multipart bodies
				int length = payloadMetaData.length;
				if (payload != null) {
					length += payload.getLength();
				}
				stream.writeInt(length);
			}
			stream.close();
			arrayStream.close();
			payloadHeader = arrayStream.toByteArray();
		}
	}

	/**
	 * Must total exactly the bytes openStream yields, in the same order: header, metadata,
	 * payload, part count, then each part.
	 */
	public synchronized int getLength() throws IOException {
		this.generateBlockData();
		Diagnostics.requireNonNull("HttpRequest.getBodyStreamLength(): payloadHeader is not null", payloadHeader);
		Diagnostics.requireNonNull("HttpRequest.getBodyStreamLength(): payloadMetaData is not null", payloadMetaData);
		int bodyLength;
		// Example: header 20, metadata 40, payload 100, count 2 and parts of 300 and 500 bytes
		// total 962.
		int length = 0 + payloadHeader.length;
		length += payloadMetaData.length;
		if (payload != null) {
			length += payload.getLength();
		}
		if (bodyParts != null) {
			Diagnostics.requireNonNull("HttpRequest.getBodyStreamLength(): bodyParts is not null", bodyParts);
			Diagnostics.requireNonNull("HttpRequest.getBodyStreamLength(): bodyPartCount is not null", bodyPartCount);
			length += bodyPartCount.length;
			for (int i = 0; i < bodyParts.size(); i++) {
				bodyLength = ((ContentPart)bodyParts.elementAt(i)).getLength();
				length += bodyLength;
			}
		}
		bodyLength = length;
		return bodyLength;
	}
	
	public synchronized InputStream openStream() throws IOException {
		this.generateBlockData();
		Diagnostics.requireNonNull("HttpRequest.getBodyInputStream(): payloadHeader is not null", payloadHeader);
		Diagnostics.requireNonNull("HttpRequest.getBodyInputStream(): payloadMetaData is not null", payloadMetaData);
		// Each call opens new streams on the payload and every part, and hands them to
		// CombinedStream in the order getLength sums them.
		Vector streams = new Vector();
		streams.addElement(new ByteArrayInputStream(payloadHeader));
		streams.addElement(new ByteArrayInputStream(payloadMetaData));
		if (payload != null) {
			streams.addElement(payload.openStream());
		}
		if (bodyParts != null) {
			Diagnostics.requireNonNull("HttpRequest.getBodyInputStream(): bodyParts is not null", bodyParts);
			Diagnostics.requireNonNull("HttpRequest.getBodyInputStream(): bodyPartCount is not null", bodyPartCount);
			streams.addElement(new ByteArrayInputStream(bodyPartCount));
			for (int i = 0; i < bodyParts.size(); i++) {
				streams.addElement(((ContentPart)bodyParts.elementAt(i)).openStream());
			}
		}
		InputStream[] streamArray = new InputStream[streams.size()];
		streams.copyInto(streamArray);
		return new CombinedStream(streamArray);
	}
	
}
