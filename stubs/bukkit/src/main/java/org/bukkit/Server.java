/*
 * Stand-in for the host, not part of the Bukkit API: a console server started in a server folder.
 * It loads plugins/*.jar, runs each line typed as a plugin command of the console, and on "stop" or
 * the end of input disables the plugins and lets their running tasks finish.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.java.JavaPlugin;

public final class Server {

	private final List<JavaPlugin> plugins = new ArrayList<>();

	public Server(File folder) throws Exception {
		File[] jars = new File(folder, "plugins").listFiles((dir, name) -> name.endsWith(".jar"));
		for (File jar : jars == null ? new File[0] : jars) {
			JavaPlugin plugin = JavaPlugin.load(jar);
			plugin.onLoad();
			plugins.add(plugin);
		}
		for (JavaPlugin plugin : plugins) {
			plugin.onEnable();
		}
		Bukkit.getLogger().info("Done! Type \"stop\" to stop the server.");
	}

	public void dispatch(CommandSender sender, String line) {
		String[] words = line.trim().split("\\s+");
		for (JavaPlugin plugin : plugins) {
			PluginCommand command = plugin.getCommand(words[0]);
			if (command != null) {
				command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
				return;
			}
		}
		sender.sendMessage("Unknown command. Type \"stop\" to stop the server.");
	}

	public void stop() throws InterruptedException {
		for (JavaPlugin plugin : plugins) {
			plugin.onDisable();
		}
		Bukkit.getScheduler().waitForTasks();
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File(System.getProperty("user.dir")));
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		String line;
		while ((line = in.readLine()) != null && !line.trim().equals("stop")) {
			if (!line.isBlank()) {
				server.dispatch(Bukkit.getConsoleSender(), line);
			}
		}
		server.stop();
	}
}
