package com.obsatro.lbs.sdk.util;

import com.obsatro.lbs.sdk.LBSOperation;

import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The pool that runs each operation on a background thread. Operations stay in the pool until
 * they call didComplete.
 */
public final class DownloadManager {

	private static final int POOL_SIZE = 4;

	private static DownloadManager instance;

	/**
	 * At most four operations run at once; later ones wait in the executor's queue.
	 */
	private final ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);

	private final Vector<LBSOperation> inFlight = new Vector<LBSOperation>();

	/**
	 * Synchronized so that two threads asking at once share one instance.
	 */
	public static synchronized DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * Queues the operation; its run() is called on one of the pool threads.
	 */
	public void add(LBSOperation operation) {
		// Listed before execute, so an operation that finishes quickly cannot call didComplete
		// before it is in inFlight.
		inFlight.add(operation);
		executor.execute(operation);
	}

	public void didComplete(LBSOperation operation) {
		inFlight.remove(operation);
	}
}
