/*
 * Stand-in for the Bukkit API (no Bukkit jar is to be had here): the server's scheduler, console
 * and logger, as far as BackupCreator calls them.
 */
package org.bukkit;

import java.util.logging.Formatter;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.StreamHandler;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

	private static final Logger logger = Logger.getLogger("Minecraft");
	private static final BukkitScheduler scheduler = new BukkitScheduler();
	// The console holds every permission and prints what it is sent.
	private static final CommandSender console = new CommandSender() {

		@Override
		public boolean hasPermission(String permission) {
			return true;
		}

		@Override
		public void sendMessage(String message) {
			logger.info(message);
		}
	};

	static {
		logger.setUseParentHandlers(false);
		logger.addHandler(new StreamHandler(System.out, new Formatter() {

			@Override
			public String format(LogRecord record) {
				return "[" + record.getLevel() + "] " + record.getMessage() + System.lineSeparator();
			}
		}) {

			@Override
			public synchronized void publish(LogRecord record) {
				super.publish(record);
				flush();
			}
		});
	}

	private Bukkit() {
	}

	public static BukkitScheduler getScheduler() {
		return scheduler;
	}

	public static CommandSender getConsoleSender() {
		return console;
	}

	public static Logger getLogger() {
		return logger;
	}
}
