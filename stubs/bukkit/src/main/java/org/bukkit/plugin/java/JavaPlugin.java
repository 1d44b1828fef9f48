/*
 * Stand-in for the Bukkit API: the base class of a plugin, and how the host loads one from its jar
 * (plugin.yml, then the main class).
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

	// Set by load() before the main class is built, so that the data folder is known in the
	// subclass's field initialisers.
	private static File loadingJar;
	private static Map<String, Object> loadingDescription;

	private final File file = loadingJar;
	private final Map<String, Object> description = loadingDescription;
	private final File dataFolder = new File(file.getParentFile(), getName());
	private final Map<String, PluginCommand> commands = new HashMap<>();
	/**
	 * No "[name]" prefix is added here, unlike Bukkit's PluginLogger.
	 */
	private final Logger logger = Logger.getLogger(getName());
	private FileConfiguration config;

	protected JavaPlugin() {
		Map<?, ?> declared = (Map<?, ?>) description.get("commands");
		if (declared != null) {
			for (Object name : declared.keySet()) {
				commands.put(name.toString(), new PluginCommand());
			}
		}
		logger.setParent(Bukkit.getLogger());
	}

	/**
	 * The host's part: builds the plugin that a jar's plugin.yml names.
	 */
	public static synchronized JavaPlugin load(File jar) throws Exception {
		try (JarFile jarFile = new JarFile(jar)) {
			loadingDescription = new Yaml().load(jarFile.getInputStream(jarFile.getEntry("plugin.yml")));
		}
		loadingJar = jar;
		ClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, JavaPlugin.class.getClassLoader());
		return (JavaPlugin) loader.loadClass((String) loadingDescription.get("main")).getDeclaredConstructor().newInstance();
	}

	public void onLoad() {
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public String getName() {
		return (String) description.get("name");
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public Logger getLogger() {
		return logger;
	}

	/**
	 * Returns the command of that name from plugin.yml, or null if plugin.yml does not declare it.
	 */
	public PluginCommand getCommand(String name) {
		return commands.get(name);
	}

	/**
	 * Copies a file out of the plugin's jar into its data folder.
	 */
	public void saveResource(String resourcePath, boolean replace) {
		File out = new File(dataFolder, resourcePath);
		if (out.exists() && !replace) {
			return;
		}
		try (JarFile jarFile = new JarFile(file)) {
			out.getParentFile().mkdirs();
			Files.copy(jarFile.getInputStream(jarFile.getEntry(resourcePath)), out.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads config.yml from the data folder on first use.
	 */
	public FileConfiguration getConfig() {
		// Unlike Bukkit, no defaults are taken from the jar's config.yml, so keys that are not set
		// read as null, false or 0.
		if (config == null) {
			config = new FileConfiguration(new File(dataFolder, "config.yml"));
		}
		return config;
	}
}
