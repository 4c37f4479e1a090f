/*
 * Hands a response to its request's listener, then calls HttpConnector.flush for the request. A
 * RuntimeException from either is printed and dropped, and the response is closed in every case.
 */
package unnamed;

public final class RequestTask extends Task {
	
	private final HttpConnector owner;
	private NetworkRequest request;
	private EncodedResponse response;
	
	public void execute() {
		try {
			request.listener.onResponse(request, response);
			HttpConnector.flush(owner, request);
		} catch (RuntimeException e) {
			e.printStackTrace();
		} finally {
			response.close();
		}
	}
	
	public RequestTask(HttpConnector owner, ContentPart context, NetworkRequest request, EncodedResponse response) {
		super(context);
		this.owner = owner;
		this.request = request;
		this.response = response;
	}
	
}
