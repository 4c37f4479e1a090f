/*
 * Uploads a multipart body as one POST request through HttpConnector and records progress and
 * outcome in the inherited state, failure and error fields. run builds the request from the stored
 * request and extra headers, links it back to this task, measures its length and sends it.
 * updateProgress, handleResponse, handleError and handleCancelled record the later stages. Each
 * stage is logged through Diagnostics.logEvent with an id taken from the request token's hash
 * code.
 */
package unnamed;

import java.io.IOException;

public final class UploadTask extends HttpRequest {
	private int requestId;
	private long startTime;
	private int totalBytes;
	private MultipartHttpRequest multipartRequest;
	/**
	 * -1 until progress is reported; set to 100 after a successful response.
	 */
	public int progressPercent;
	
	public UploadTask(final MiniTubeApp miniTubeApp, final String[][] array) {
		super(miniTubeApp, array);
		this.progressPercent = -1;
	}
	
	private long elapsedMillis() {
		return System.currentTimeMillis() - this.startTime;
	}
	
	public final void updateProgress(final long bytesSent) {
		if (bytesSent > 0L) {
			this.state = 3;
		}
		// Example: 512 of 2048 bytes gives 25; the product is computed as a long before the
		// division.
		this.progressPercent = (int)(bytesSent * 100L / this.totalBytes);
	}
	
	public final void cancel() {
		HttpConnector.getInstance().cancel(this.multipartRequest);
	}
	
	public final void handleCancelled() {
		final IOException e = new IOException("cancelled");
		this.recordError(e);
		this.reportStatus(7, e);
	}
	
	public final void handleError(final Exception e) {
		this.recordError(e);
		this.reportStatus(8, e);
	}
	
	public final void run() {
		this.request.incrementRetry();
		try {
			this.state = 1;
			this.multipartRequest = new MultipartHttpRequest(this.request.buildRequestUrl());
			for (int i = 0; i < this.extraHeaders.length; ++i) {
				this.multipartRequest.setConnectionProperty(this.extraHeaders[i][0], this.extraHeaders[i][1]);
			}
			this.multipartRequest.setMethod("POST");
			this.multipartRequest.setConnectionProperty("Content-Type", "multipart/related; type=application/atom+xml");
			this.multipartRequest.uploadTask = this;
			this.multipartRequest.token = this.request.requestToken;
			// The token's hash code serves as the id in every log event for this upload.
			this.requestId = this.request.requestToken.hashCode();
			final MultipartUpload multipartUpload = (MultipartUpload)this.request.body;
			for (int j = 0; j < multipartUpload.getPartCount(); ++j) {
				this.multipartRequest.addBodyPart(multipartUpload.getPart(j).buildPart());
			}
			try {
				// If the length cannot be measured, the upload stops before anything is sent. An
				// IOException is also logged as event 8, while a SecurityException is only
				// recorded.
				this.totalBytes = this.multipartRequest.getLength();
			}
			catch (IOException e) {
				this.totalBytes = -1;
				this.recordError(e);
				this.reportStatus(8, e);
				return;
			}
			catch (SecurityException e2) {
				this.totalBytes = -1;
				this.recordError(e2);
				return;
			}
			Diagnostics.logEvent(6, -1, this.totalBytes, -1, this.requestId);
			// startTime is set just before sending, so elapsedMillis covers the transfer.
			this.startTime = System.currentTimeMillis();
			HttpConnector.getInstance().sendNow(this.multipartRequest);
		}
		catch (Exception ex) {
			Diagnostics.logError(ex, "There was an uncaught exception thrown in the upload request thread");
		}
	}
	
	public final void handleResponse(final MultipartHttpRequest request, final EncodedResponse encodedResponse) {
		this.responseCode = encodedResponse.status;
		// Only 200 and 201 count as success; any other status fails the upload without calling
		// complete.
		if (this.responseCode != 200 && this.responseCode != 201) {
			final IOException e = new IOException("Server response " + this.responseCode);
			this.recordError(e);
			this.reportStatus(8, e);
			return;
		}
		HttpConnector.getInstance().complete(request);
		this.progressPercent = 100;
		this.state = 8;
		Diagnostics.logEvent(9, -1, this.totalBytes, (int)this.elapsedMillis(), this.requestId);
	}
	
	private void reportStatus(final int eventType, final Exception e) {
		Diagnostics.logEvent(eventType, -1, this.progressPercent, (int)this.elapsedMillis(), this.requestId);
		// Only event 8 also logs the exception; a cancellation (7) logs just the event.
		if (eventType == 8) {
			Diagnostics.logError(e, "An exception was thrown while uploading a file.");
		}
	}
	
	public static String buildTaskKey(final VideoFile feedEntry, final UserSession userSession) {
		// The key is the hex hash of the file URL, size and username joined, so the same file and
		// user always give the same key.
		return Integer.toHexString(new StringBuffer().append(feedEntry.getUrl()).append(feedEntry.size).append(userSession.username).toString().hashCode());
	}
	
	private void recordError(final Exception ex) {
		this.failed = true;
		this.errorMessage = ex.toString();
		this.error = ex;
	}
}
