/*
 * Keeps one shared HTTP request manager, created by init and cleared by reset, which sends each
 * request either to the transport (send, cancel, complete) or to the scheduler (submit, retry).
 * The scheduler runs on this manager's Timer. Failures passed to fail or failEach go through
 * handleError, which reschedules a request after its own delay while it can retry and otherwise
 * hands the exception to its listener; failAll and disallowConnections notify listeners at once.
 * Static helpers adjust the counters of active, queued and completed requests, ids come from a
 * synchronized counter, and claimNetworks keeps a one-time marker in the shared store.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Manages the network requests: dispatches them to the scheduler and handles
 * their failures and retries.
 */
public class HttpConnector
{
	/**
	 * Set in the instance initializer, which runs before any constructor body, so claimNetworks
	 * can rely on it in every instance.
	 */
	public final Diagnostics store; 
	/**
	 * 20000 ms is 20 seconds; other code reads it through getTimeoutMs.
	 */
	private static int TIMEOUT_MS = 20000;	
	/**
	 * Null until init runs and again after reset, and getInstance returns it as it is.
	 */
	public static HttpConnector instance;

	public Vector pending; 
	public Vector active; 
	public ServerConfig config;

	
	public ContentPart taskRunner;
	public Timer timer; 
	private boolean initialized; 

	public Object lock;

	public int idCounter;
	public int flags;
	public int retries;
	private int activeCount;
	private int queuedCount;
	private int completedCount;

	public HttpConnector parent;
	private boolean networksAvailable;
	private boolean networksChecked;
	public DirQueue scheduler;
	public String name;
	public Diagnostics transport;
	
	{
		this.store = ContentPart.getInstance().getStore();
		initialized = false;
	}

	public Diagnostics createService(String name, boolean flag)
	{
		return new Diagnostics(name, flag);
	}

	public HttpConnector()
	{
	}

	
	public void onStart()
	{
	}

	public static void reset()
	{
		instance = null;
	}
	 
	public static HttpConnector getInstance()
	{
		return instance;
	}

	public static int getTimeoutMs()
	{
		return TIMEOUT_MS;
	}

	/**
	 * Synchronized on this manager, so concurrent callers get distinct ids 0, 1, 2 and so on. Each
	 * call returns the value from before the increment.
	 */
	private synchronized int nextId()
	{
		return this.idCounter++;
	}

	/**
	 * Every counter helper returns the value from before its change. With activeCount at 3,
	 * incrementActive returns 3 and leaves 4; decrementActive then returns 4 and leaves 3.
	 */
	public static int incrementActive(final HttpConnector httpManager)
	{
		int count = httpManager.activeCount;
		httpManager.activeCount = count + 1;
		return count;
	}

	public static int decrementActive(final HttpConnector httpManager)
	{
		int count = httpManager.activeCount;
		
		httpManager.activeCount = count - 1;
		return count;
	}

	public static int decrementQueued(final HttpConnector httpManager)
	{
		int count = httpManager.queuedCount;
		
		httpManager.queuedCount = count - 1;
		return count;
	}

	public static int incrementQueued(final HttpConnector httpManager)
	{
		int count = httpManager.queuedCount;
		
		httpManager.queuedCount = count + 1;
		return count;
	}

	public static int incrementCompleted(final HttpConnector httpManager)
	{
		int count = httpManager.completedCount;

		httpManager.completedCount = count + 1;
		return count;
	}

	public static int decrementCompleted(final HttpConnector httpManager)
	{
		int count = httpManager.completedCount;
		
		httpManager.completedCount = count - 1;
		return count;
	}

	public static int takeNextId(final HttpConnector httpManager)
	{
		return httpManager.nextId();
	}

	public boolean isInitialized()
	{
		return this.initialized;
	}

	public static int getQueuedCount(final HttpConnector httpManager)
	{
		return httpManager.queuedCount;
	}

	public static int getCompletedCount(final HttpConnector httpManager)
	{
		return httpManager.completedCount;
	}

	public static int getActiveCount(final HttpConnector httpManager)
	{
		return httpManager.activeCount;
	}


	public void sendPriority(final MultipartHttpRequest httpRequest)
	{
		this.transport.sendPriority(httpRequest);
	}

	public void sendDeferred(final MultipartHttpRequest httpRequest)
	{
		this.transport.sendDeferred(httpRequest);
	}
	
	public void sendNow(final MultipartHttpRequest httpRequest)
	{
		this.transport.sendNow(httpRequest);
	}
	
	public void submit(final NetworkRequest networkTask)
	{
		submit(networkTask, true);
	}

	/**
	 * A true flag is dispatched as 1 and false as 0, and the one-argument form always passes 1.
	 */
	public void submit(final NetworkRequest networkTask, final boolean flag)
	{
		this.scheduler.dispatch(networkTask, flag ? 1 : 0);
	}

	public void cancel(final MultipartHttpRequest httpRequest)
	{
		this.transport.cancel(httpRequest);
	}

	/**
	 * A finished upload: its server key is forgotten, so the same file is uploaded anew next time.
	 */
	public void complete(final MultipartHttpRequest httpRequest)
	{
		httpRequest.complete();
		this.transport.remove(httpRequest.token);
	}

	/**
	 * Opens a direct HTTP connection: POST when a body will be written, GET otherwise.
	 */
	public HttpConnection open(final String url, final boolean hasBody) throws IOException
	{
		// The third argument asks Connector to throw timeout exceptions. The request method is set
		// right after opening because HttpConnection accepts setRequestMethod only in its setup
		// state, before any body is written.
		HttpConnection connection = (HttpConnection) Connector.open(url,
				hasBody ? Connector.READ_WRITE : Connector.READ, true);

		connection.setRequestMethod(hasBody ? HttpConnection.POST : HttpConnection.GET);
		return connection;
	}

	public static void fail(final HttpConnector manager,
			final NetworkRequest task, final Exception e)
	{
		manager.handleError(task, e);
	}

	/**
	 * Every element goes straight to its listener with the cause. Unlike fail, there is no retry
	 * check.
	 */
	public static void failAll(final HttpConnector httpManager,
			final Object[] requests, final Exception cause)
	{
		failAll(requests, cause);
	}

	public static void flush(final HttpConnector networkRequestManager,
			int flags)
	{
		networkRequestManager.snapshotPending();
	}

	public static void flush(final HttpConnector networkManager,
			final NetworkRequest request)
	{
		networkManager.snapshotPending();
	}

	/**
	 * Each request is reported with a SecurityException and never retried. Only after that is the
	 * pending list copied and the parent connector started; the parent was taken from ContentPart
	 * at construction.
	 */
	public static void disallowConnections(
			final HttpConnector networkRequestManager, final Object[] requests)
	{
		final int flags = networkRequestManager.flags;

		failAll(requests, new SecurityException("Connection disallowed"));
		networkRequestManager.snapshotPending();

		networkRequestManager.parent.onStart();
	}

	/**
	 * The copy is taken under the Vector's own monitor, so the caller can walk it while other
	 * threads change pending.
	 */
	private NetworkRequest[] snapshotPending()
	{
		synchronized (this.pending)
		{
			NetworkRequest[] requests = new NetworkRequest[this.pending.size()];

			this.pending.copyInto(requests);

			return requests;
		}

	}

	/**
	 * The this() call runs the instance initializer that sets store. The task runner is started
	 * before the transport receives it. This manager is handed to the transport and the scheduler
	 * before name is assigned, which happens last.
	 */
	private HttpConnector(String name, String serverUrl, String appName,
			String platform, String appVersion)
	{
		this();
		this.timer = new Timer();
		this.pending = new Vector();
		this.active = new Vector();
		this.lock = new Object();

		this.idCounter = 0;

		this.flags = 0;
		this.retries = 0;
		this.activeCount = 0;
		this.queuedCount = 0;
		this.completedCount = 0;

		this.config = new ServerConfig(serverUrl, appName, platform, appVersion, "g");

		this.taskRunner = new ContentPart(this.getClass().getName(), 2);

		this.taskRunner.init();

		this.transport = new Diagnostics(this, this.taskRunner, this.config);

		this.scheduler = new DirQueue(this.timer, new Diagnostics(this));
		this.parent = ContentPart.getInstance().getConnector();

		this.name = name;
	}

	/**
	 * Synchronized on the class, so two callers cannot both build an instance. Once one exists,
	 * later calls drop their arguments until reset clears it.
	 */
	public static synchronized void init(String name, String serverUrl,
			String appName, String platform, String appVersion)
	{
		if (instance == null)
		{
			instance = new HttpConnector(name, serverUrl, appName, platform,
					appVersion);
		}
	}

	/**
	 * Null slots are skipped, and every slot is set to null afterwards, which leaves the array
	 * empty. Each failure goes through handleError, so a request may be retried.
	 */
	public static void failEach(final HttpConnector manager,
			final Object[] tasks, final Exception e)
	{
		final int flags = manager.flags;

		for (int i = 0; i < tasks.length; ++i)
		{
			final NetworkRequest task = (NetworkRequest) tasks[i];

			if (task != null)
			{
				manager.handleError(task, e);
			}

			tasks[i] = null;
		}
	}

	private static void failAll(final Object[] tasks, final Exception cause)
	{
		for (int i = 0; i < tasks.length; ++i)
		{
			final NetworkRequest task = (NetworkRequest) tasks[i];

			task.listener.onError(task, cause);
		}
	}

	public static void completeAll(final HttpConnector manager,
			final Object[] tasks)
	{
		for (int i = 0; i < tasks.length; ++i)
		{
			final NetworkRequest task = (NetworkRequest) tasks[i];

			if (task != null)
			{
				task.complete();
			}
		}
	}

	/**
	 * Marks the networks as claimed in the store. Returns false if they were
	 * already claimed and force is not set.
	 */
	public final synchronized boolean claimNetworks(
			final boolean force)
	{
		// initialized becomes true on every call, including one that returns false.
		this.initialized = true;

		// The store is read only on the first call, and the result is cached in networksAvailable.
		// Example: with no stored key, a first call with force false saves a one-byte marker and
		// returns true, and a second such call returns false.
		if (!this.networksChecked)
		{
			final boolean stored = this.store.load("NetWorks") != null;

			this.networksChecked = true;
			this.networksAvailable = stored;
		}

		if (this.networksAvailable && !force)
			return false;

		this.networksAvailable = true;
		this.store.save("NetWorks", new byte[] { 0 });
		return true;
	}

	/**
	 * The request itself decides whether it may retry and how long to wait. The last argument to
	 * retry is 1 on this path. Otherwise the listener gets the original exception unchanged.
	 */
	private void handleError(final NetworkRequest networkTask, Exception failCause)
	{
		if (networkTask.canRetry())
		{
			long backoff = networkTask.getRetryDelay();
	
			this.scheduler.retry(networkTask, backoff, 1);
		}
		else
		{
			networkTask.listener.onError(networkTask, failCause);
		}
	}
}
