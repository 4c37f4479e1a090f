/*
 * Runs one HTTP or HTTPS request for the attached app request, stepping state as it connects,
 * sends headers and an optional body, reads the response headers and passes the response to a
 * callback. Failures are recorded in failed, error and errorMessage instead of being thrown, and
 * closeStreams releases the resources in either case. The class also wraps a received response for
 * callbacks, and acts as a handler that parses a name=value body into headers.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.HttpConnection;

public class HttpRequest implements ResultHandler, Runnable, Listener, BacklightControl {
	public int responseCode;
	public Object[] resultData;
	private InputStream inputStream;
	private HttpConnection connection;
	private boolean cancelled;
	private byte[] body;
	private OutputStream outputStream;
	public String[][] extraHeaders;
	public MiniTubeApp request;
	public boolean finished;
	public String errorMessage;
	public boolean failed;
	public volatile int state;
	public boolean secure;
	public Vector headerNames;
	public Vector headerValues;
	public Throwable error;
	private Hashtable headers;

	/**
	 * Sets the device display backlight setting back to its default; keepLightsOn sets the same
	 * setting to ON.
	 */
	public void releaseLights() {
		com.sprintpcs.util.System.setSystemSetting(
			"sprint.device.setting.backlight.display",
			"DEFAULT");
	}

	public void keepLightsOn() {
		com.sprintpcs.util.System.setSystemSetting("sprint.device.setting.backlight.display", "ON");
	}

	public HttpRequest(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	public final boolean hasSecurityError() {
		return this.error instanceof SecurityException;
	}

	/**
	 * An ErrorCodeException kept in error overrides the code read from the connection.
	 */
	public final int getResponseCode() {
		return this.error instanceof ErrorCodeException ? ((ErrorCodeException) this.error).errorCode : this.responseCode;
	}

	public final ResultHandler getCallback() {
		return this.request.resultHandler;
	}

	public final int getState() {
		ResultHandler callback = this.getCallback();
		// While the response is being handed over (state 6), this reports 7 if the callback itself
		// reports handler state 2; request must be non-null.
		return this.state == 6 && callback != null && callback.getHandlerState() == 2 ? 7 : this.state;
	}

	/**
	 * An exception that run raises after this point is still recorded as a failure, but it is not
	 * logged because the catch checks cancelled.
	 */
	public void cancel() {
		this.cancelled = true;
		this.closeStreams();
	}

	/**
	 * State goes 1 before connecting, 2 once open, 3 after request headers, 4 awaiting the
	 * response code, 5 reading headers, 6 handing over the body, and 8 on success.
	 */
	public void run() {
		this.request.incrementRetry();
		String url = this.request.buildRequestUrl();
		RequestBody requestBody = this.request.body;
		ResultHandler callback = this.getCallback();
		long current;
		String scheme = !this.secure ? "http://" : "https://";

		try {
			this.state = 1;
			current = System.currentTimeMillis();
			if (!url.startsWith("http")) {
				url = new StringBuffer().append(scheme).append(url).toString();
			}

			if (this.secure) {
				this.connection =
					ContentPart.getInstance().getSecureConnector().open(
						url,
						requestBody != null);
			} else {
				this.connection =
					HttpConnector.getInstance().open(url, requestBody != null);
			}
			this.state = 2;
			String contentLength;
			// All request properties are set before getResponseCode, after which HttpConnection no
			// longer accepts them.
			if (requestBody != null) {
				this.connection.setRequestProperty("Content-Type", requestBody.getContentType());
				contentLength = Integer.toString(requestBody.getContentLength());
				this.connection.setRequestProperty("Content-Length", contentLength);
			}
			if (this.extraHeaders != null) {
				for (int i = 0;
					i < this.extraHeaders.length;
					i++) {
					this.connection.setRequestProperty(
						this.extraHeaders[i][0],
						this.extraHeaders[i][1]);
				}
			}
			this.state = 3;
			if (requestBody != null) {
				this.outputStream = this.connection.openOutputStream();
				requestBody.writeTo(this.outputStream);
			}

			this.state = 4;
			this.responseCode = this.connection.getResponseCode();
			boolean errorFlag = false;
			// Only 200 and 201 count as success. Any other code throws at once unless the request
			// has an error handler, which then receives the response.
			if (this.responseCode == HttpConnection.HTTP_OK || this.responseCode == HttpConnection.HTTP_CREATED) {
				errorFlag = false;
			} else if (this.request.errorHandler == null) {
				throw new IOException(
					new StringBuffer()
						.append("Server response ")
						.append(this.responseCode)
						.toString());
			} else {
				errorFlag = true;
			}
			int nextHeader = 0;
			this.state = 5;
			int headerIndex;
			while (true) {
				// Header keys are read by index from 0 until getHeaderFieldKey returns null,
				// filling headerNames and headerValues in step. Only the three-argument
				// constructor creates both vectors.
				headerIndex = nextHeader++;
				contentLength = this.connection.getHeaderFieldKey(headerIndex);
				if (contentLength == null) {
					break;
				}
				this.headerNames.addElement(contentLength);
				this.headerValues.addElement(
					this.connection.getHeaderField(headerIndex));
				if (contentLength
					.toLowerCase()
					.equals("content-length")) {
					try {
						int ctrl =
							Integer.parseInt(
								this.connection.getHeaderField(headerIndex));
					} catch (NumberFormatException errHex) {
						errHex.printStackTrace();
					}
				}
			}

			this.state = 6;
			this.inputStream = this.connection.openInputStream();
			String clientName = this.request.clientName;

			// A failed response goes to the request's error handler instead
			if (errorFlag)
				callback = this.request.errorHandler;
			
			if (callback != null) {
				// The callback gets a new HttpRequest around the response stream, with resultData
				// holding the header name and value vectors; a false return becomes an
				// IOException.
				HttpRequest carrier =
					new HttpRequest(this.inputStream);
				carrier.resultData =
					new Object[] { this.headerNames, this.headerValues };
				if (!callback.onResult(clientName, carrier)) {
					if (errorFlag) {
						throw new IOException(
							new StringBuffer()
								.append("Server response ")
								.append(this.responseCode)
								.toString());
					}
					throw new IOException(
						"Problem handling server response");
				}
			} else {
				IoUtil.readBytes(this.inputStream);
			}

			if (errorFlag) {
				throw new IOException(
					new StringBuffer()
						.append("Server response ")
						.append(this.responseCode)
						.toString());
			}
			this.state = 8;

			// Time elapsed since state 1 is logged in milliseconds for every request type except
			// thumbnails.
			switch (this.request.requestType) {
				case MiniTubeApp.THUMBNAIL:
					break;
				default:
					Diagnostics.logEvent(
						5,
						Diagnostics.describeRequestType(this.request.requestType),
						-1,
						(int) (System.currentTimeMillis() - current));
			}
		} catch (Exception ioException) {
			if (!this.cancelled) {
				Diagnostics.logError(
					ioException,
					"There was an error with the HTTP request.");
			}
			this.failed = true;
			this.error = ioException;
			this.errorMessage = ioException.toString();
			// On an error response, callback is the error handler, so its detail is the one
			// appended.
			if (callback != null && callback.getErrorDetail() != null) {
				this.errorMessage =
					new StringBuffer()
						.append(this.errorMessage)
						.append(". ")
						.append(callback.getErrorDetail())
						.toString();
			}
		}
		// The response stream is closed here on both success and failure, so a callback must read
		// it within onResult.
		this.closeStreams();
	}

	/**
	 * Each resource is closed separately, with errors printed and ignored, and its field is
	 * cleared so a later call skips it.
	 */
	private void closeStreams() {
		if (this.inputStream != null) {
			try {
				this.inputStream.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			this.inputStream = null;
		}

		if (this.outputStream != null) {
			try {
				this.outputStream.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			this.outputStream = null;
		}

		if (this.connection != null) {
			try {
				this.connection.close();
			} catch (Throwable e) {
				e.printStackTrace();
			}
			this.connection = null;
		}
	}

	public boolean hasBody() {
		return this.inputStream != null || this.body != null;
	}

	/**
	 * Reads the stream once into body and drops the stream; a read error leaves body null, so
	 * later calls also return null.
	 */
	public byte[] getBody() {
		if (this.body == null && this.inputStream != null) {
			try {
				this.body = IoUtil.readBytes(this.inputStream);
			} catch (IOException e) {
			}
			this.inputStream = null;
		}
		return this.body;
	}

	/**
	 * Hands over the live stream only once by clearing the field; after getBody has cached the
	 * bytes, each call returns a new stream over them.
	 */
	public InputStream getInputStream() {
		if (this.inputStream == null && this.body != null) {
			return new ByteArrayInputStream(this.body);
		} else {
			InputStream stream = this.inputStream;
			this.inputStream = null;
			return stream;
		}
	}

	/**
	 * Stores each body line that splits into exactly two parts on '=' as a lowercased name and its
	 * value, and always returns true.
	 */
	public boolean onResult(String dataKey, HttpRequest httpRequest) {
		this.headers = new Hashtable();
		if (httpRequest.getBody() != null) {
			String text =
				new String(httpRequest.getBody());
			String[] lines = TextUtil.split(text, '\n');
			for (int i = 0; i < lines.length; i++) {
				String[] parts = TextUtil.split(lines[i], '=');
				if (parts.length == 2) {
					this.headers.put(
						parts[0].toLowerCase(),
						parts[1]);
				}
			}
		}
		return true;
	}

	public String getHeader(String name) {
		return (String) this.headers.get(name.toLowerCase());
	}

	public void addHeaderName(String string) {
		this.headerNames.addElement(string);
	}

	public String getErrorDetail() {
		return "";
	}

	public int getHandlerState() {
		return this.state;
	}

	public HttpRequest(MiniTubeApp request, String[][] extraHeaders) {
		this.request = request;
		this.extraHeaders = extraHeaders;
	}

	public HttpRequest(
		MiniTubeApp request,
		String[][] extraHeaders,
		boolean secure) {
		this(request, extraHeaders);
		this.headerNames = new Vector();
		this.headerValues = new Vector();
		this.secure = secure;
		this.finished = false;
		this.cancelled = false;
	}

	public HttpRequest() {
		this.headerNames = new Vector();
	}

	public HttpRequest(boolean firstFlag) {
	}

	public HttpRequest(boolean firstFlag, boolean secondFlag) {
	}
}
