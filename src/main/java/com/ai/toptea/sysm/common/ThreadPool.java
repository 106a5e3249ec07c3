/*
 * Hands each task to a cached executor, which reuses an idle thread or starts a new one.
 */
package com.ai.toptea.sysm.common;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks asynchronously on daemon threads; a long-running task keeps its thread.
 */
public class ThreadPool {

	private final AtomicInteger count = new AtomicInteger();

	private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
		public Thread newThread(Runnable task) {
			// Threads are named sysm-pool-1, sysm-pool-2 and so on, in creation order.
			Thread thread = new Thread(task, "sysm-pool-" + count.incrementAndGet());
			// Daemon threads do not keep the JVM running at exit.
			thread.setDaemon(true);
			return thread;
		}
	});

	public void addThread(Runnable task) {
		executor.execute(task);
	}
}
