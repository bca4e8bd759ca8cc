/*
 * Lazily created singleton around one fixed pool of five threads; extra tasks wait in the queue
 * until a thread is free.
 */
package com.zenromex.download;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载图片等后台任务共用的线程池
 */
public class ThreadPool {

	private static final int POOL_SIZE = 5;
	private static ThreadPool threadPool;
	private ExecutorService executor = Executors.newFixedThreadPool(POOL_SIZE);

	private ThreadPool() {
	}

	/**
	 * Synchronized so that two first callers cannot each create a separate pool.
	 */
	public static synchronized ThreadPool getInstance() {
		if (threadPool == null) {
			threadPool = new ThreadPool();
		}
		return threadPool;
	}

	public void execute(Runnable runnable) {
		executor.execute(runnable);
	}
}
