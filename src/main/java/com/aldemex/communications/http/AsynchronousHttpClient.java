package com.aldemex.communications.http;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * This class implements an asynchronous management of HttpRequests. This class
 * allows the automatic execution on multiple threads, according to the values
 * asignated in the creation of the object.
 */
public class AsynchronousHttpClient {

	protected int threadCount;
	protected ThreadPoolExecutor executor;

	/**
	 * Constructor which requires the size of the number of threads as input
	 * parameter.
	 * 
	 * @param threads
	 *          Number of threads to be allocated in thread pool
	 */
	public AsynchronousHttpClient(int threads) {
		threadCount = threads;

		executor = new ThreadPoolExecutor(threads, threads, 50000L, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>());
	}

	/**
	 * Returns the current size of the HttpRequest thread pool.
	 * 
	 * @return Returns the current size of the HttpRequest thread pool.
	 */
	public int getThreadCount() {
		return executor.getCorePoolSize();
	}

	/**
	 * Returns the current number of active threads
	 * 
	 * @return Returns the current number of active threads
	 */
	public int getActiveThreadCount() {
		return executor.getActiveCount();
	}

	/**
	 * Forwards the execution of one request to a thread pool that will execute it
	 * asynchronously.
	 * 
	 * @param request
	 *          Request to be executed asynchronously
	 */
	public void execute(GenericHttpRequest request) {
		executor.execute(request);
	}

	public void shutdown() {
		executor.shutdown();
	}
}
