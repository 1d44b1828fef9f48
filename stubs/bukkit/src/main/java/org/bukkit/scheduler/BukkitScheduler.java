/*
 * Stand-in for the Bukkit API: runs asynchronous tasks on threads of their own.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitScheduler {

	private final List<Thread> running = Collections.synchronizedList(new ArrayList<>());

	public void runTaskAsynchronously(JavaPlugin plugin, Runnable task) {
		Thread thread = new Thread(task);
		running.add(thread);
		thread.start();
	}

	/**
	 * The host's part: waits until every task, and each task that those start, has ended.
	 */
	public void waitForTasks() throws InterruptedException {
		while (!running.isEmpty()) {
			running.remove(0).join();
		}
	}
}
