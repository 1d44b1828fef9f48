/*
 * Archives the server directory into a gzip-compressed TAR, either on a cron4j schedule or on
 * demand, then optionally moves the archive or uploads it over FTP. compress records the day and
 * hands the work to an asynchronous Bukkit task, which prunes old local archives, picks a free
 * numbered name and walks the tree with addDir. uploadToFTP runs on a second asynchronous task; it
 * prunes remote archives, picks a free remote name, and deletes the local file only after a stored
 * upload and a confirmed logout. The shared state is the static instance set in onLoad plus the
 * folders and ignore set prepared in onEnable, so compress needs onEnable to have run first.
 */
package net.velvato.backup;

import com.google.common.collect.Sets;

import it.sauronsoftware.cron4j.Scheduler;
import it.sauronsoftware.cron4j.SchedulingPattern;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.apache.commons.compress.utils.IOUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPFileFilter;
import org.apache.commons.net.io.CopyStreamAdapter;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

public class BackupCreator extends JavaPlugin {

	/**
	 * Set in onLoad and returned by getPlugin, which is how BackupCommands reaches this instance.
	 */
	private static BackupCreator plugin;

	/**
	 * Two levels above the plugin data folder, which is the server directory under the usual
	 * plugins/<name> layout; addDir archives everything below it.
	 */
	private File master = getDataFolder().getAbsoluteFile().getParentFile().getParentFile();
	/**
	 * Resolved against master from backuppath in onEnable.
	 */
	private File backupFolder;
	/**
	 * Paths of existing entries to leave out of the archive, compared by addDir against each
	 * File's getPath.
	 */
	private HashSet<String> ignore = Sets.newHashSet();
	/**
	 * Gives the text that replaces %date% in backup names; the regex in isCurrentBackup expects
	 * exactly this two-two-four digit form, so the two must change together.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
	/**
	 * Stays null when the schedule pattern is invalid, which is why onDisable checks it.
	 */
	private Scheduler scheduler;

	@Override
	public void onLoad() {
		this.getDataFolder().mkdirs();
		plugin = this;
	}

	@Override
	public void onEnable() {
		getCommand("backup").setExecutor(new BackupCommands());
		File config = new File(this.getDataFolder(), "config.yml");
		if (!config.exists()) {
			// Copied only when missing, so edits to an existing config are kept.
			this.saveResource("config.yml", true);
		}

		// backuppath is relative to master, and mkdir creates only the last level, so its parents
		// must already exist.
		this.backupFolder = new File(this.master, this.getConfig().getString("backuppath"));
		if (!backupFolder.exists()) {
			backupFolder.mkdir();
		}

		for (String entry : this.getConfig().getStringList("ignoreFiles")) {
			String path = entry.replace("*", "");
			File file = new File(master, path);
			if (file.exists()) {
				ignore.add(file.getPath());
			}
		}

		// Without a valid cron pattern, backups run only through the command; each scheduled run
		// calls compress on the cron4j thread, and compress just queues an async task.
		if (SchedulingPattern.validate(this.getConfig().getString("schedule"))) {
			scheduler = new Scheduler();
			scheduler.schedule(this.getConfig().getString("schedule"), () -> {
				this.compress();
			});
			scheduler.start();
		} else {
			this.getLogger().severe("Failed to start backup scheduler! Invalid scheduling pattern! Please verify your configuration.");
		}
	}

	@Override
	public void onDisable() {
		if (scheduler != null) {
			scheduler.stop();
		}
	}

	public void compress() {
		// The day is fixed here on the calling thread, before the async task runs.
		final String date = dateFormat.format(new Date(System.currentTimeMillis()));

		Bukkit.getScheduler().runTaskAsynchronously(this, new Runnable() {
			public void run() {

				Bukkit.getConsoleSender().sendMessage("[Backup] §aStarting backup...");

				File output = new File(getBackupFolder(), getConfig().getString("backupname").replace("%date%", date) + "-1.tar.gz");
				// Pruning happens before the new archive exists, so keepBackups has to make room
				// for it.
				deleteOldBackupsLocal(output.getName());
				output = new File(getBackupFolder(), getConfig().getString("backupname").replace("%date%", date) + "-1.tar.gz");

				// Rebuilds the name with a growing suffix until no file has it; if -1 and -2
				// exist, the loop settles on -3.
				int i = 1;
				while (output.exists()) {
					output = new File(getBackupFolder(), getConfig().getString("backupname").replace("%date%", date) + "-" + i + ".tar.gz");
					i++;
				}

				// Try-with-resources closes the stream if addDir fails; the explicit close on
				// success finishes the gzip trailer before the file is moved or uploaded.
				try (TarArchiveOutputStream out = getTarArchiveOutputStream(output)) {

					addDir(master, out, output);
					Bukkit.getConsoleSender().sendMessage("[Backup] §aBackup complete!");
					out.close();

					if (getConfig().getBoolean("moveBackupAfterSuccess")) {
						// moveto is not resolved against master, so a relative path depends on the
						// process working directory.
						String path = Paths.get(getConfig().getString("moveto")).toString();
						File moveTo = new File(path, output.getName());
						FileUtils.moveFile(output, moveTo);
					}

					if (getConfig().getBoolean("uploadToFTP")) {
						// By this point any configured move has already happened, so the upload is
						// skipped with an error.
						if (getConfig().getBoolean("moveBackupAfterSuccess")) {
							Bukkit.getLogger().severe("Please disable 'moveBackupAfterSuccess' if you wish to use the FTP uploader.");
							return;
						}
						Bukkit.getConsoleSender().sendMessage("[Backup] §aUploading backup via FTP to the remote server!");
						// Returns at once; the transfer runs on its own task.
						uploadToFTP(output);
					}

				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}

		});
	}

	/**
	 * Opens a new connection for each call; every exit path goes through the finally block, which
	 * closes the stream and disconnects.
	 */
	private void uploadToFTP(File file) {
		Bukkit.getScheduler().runTaskAsynchronously(BackupCreator.this, () -> {
			final FTPClient ftpClient = new FTPClient();
			FileInputStream inputStream = null;
			try {
				ftpClient.connect(getConfig().getString("ftpIP"), getConfig().getInt("ftpPort"));
				Bukkit.getConsoleSender().sendMessage("[Backup] §aTrying to login");
				final boolean login = ftpClient.login(getConfig().getString("ftpUser"), getConfig().getString("ftpPassword"));
				ftpClient.setConnectTimeout(4000);
				ftpClient.setDataTimeout(1000);
				// Runs before the login result is checked and uses the full ftpFolder path,
				// because the working directory has not been changed yet.
				deleteOldBackupsFTP(ftpClient, file.getName());

				// Reports the upload progress in steps of 5 percent
				CopyStreamAdapter streamListener = new CopyStreamAdapter() {
					int temppercent = 0;

					@Override
					public void bytesTransferred(final long totalBytesTransferred, final int bytesTransferred, final long streamSize) {
						// Progress is measured against the local file size: 512 of 1024 bytes
						// gives 50, which is printed because it is a multiple of 5, while a jump
						// from 9 to 11 prints nothing.
						final int percent = (int) (totalBytesTransferred * 100 / file.length());
						if (percent > this.temppercent) {
							this.temppercent = percent;
							if ((this.temppercent % 5) == 0) {
								Bukkit.getConsoleSender().sendMessage("[Backup] §aUploading... [" + percent + "%]");
							}
						}
					}
				};

				Bukkit.getConsoleSender().sendMessage("[Backup] §aLogging in...");
				ftpClient.setCopyStreamListener(streamListener);
				if (!login) {
					Bukkit.getConsoleSender().sendMessage("[Backup] §cFTP: Failed to connect");
					return;
				} else {
					Bukkit.getConsoleSender().sendMessage("[Backup] §aConnection established...");

					inputStream = new FileInputStream(file);
					// ftpFolder is interpreted by the server relative to the login directory
					// unless it is absolute.
					final boolean changeDir = ftpClient.changeWorkingDirectory(getConfig().getString("ftpFolder"));
					showServerReply(ftpClient);
					if (!changeDir) {
						Bukkit.getConsoleSender().sendMessage("[Backup] §cFTP: Failed to change directory! Make sure the directory exists!");
						showServerReply(ftpClient);
						ftpClient.logout();
						showServerReply(ftpClient);
						return;
					}
					// Names are checked in ftpFolder, which is now the working directory; null
					// means the listing failed, so nothing is stored.
					final String storeName = getFileUploadName(ftpClient, file.getName());

					if (storeName != null) {
						// Binary type, so the archive is stored byte for byte.
						ftpClient.setFileType(FTP.BINARY_FILE_TYPE);
						final boolean stored = ftpClient.storeFile(storeName, inputStream);
						inputStream.close();
						showServerReply(ftpClient);
						final boolean logout = ftpClient.logout();
						showServerReply(ftpClient);
						if (logout) {
							Bukkit.getConsoleSender().sendMessage("[Backup] §eFTP: Connection closed.");
							// The local copy is removed only after a confirmed logout, and only if
							// storeFile stored it.
							if (stored) {
								file.delete();
								Bukkit.getConsoleSender().sendMessage("[Backup] §eDeleted local file.");
							}
						}
					} else {
						ftpClient.logout();
						showServerReply(ftpClient);
						inputStream.close();
					}
				}

			} catch (final SocketException ex) {
				ex.printStackTrace();
			} catch (final IOException ex) {
				ex.printStackTrace();
			} finally {
				try {
					// Also covers the early return after a failed directory change, where the
					// stream was opened but not closed.
					IOUtils.closeQuietly(inputStream);
					ftpClient.disconnect();
				} catch (final IOException ex) {
					ex.printStackTrace();
				}
			}
		});
	}

	public String getFileUploadName(FTPClient ftp, String filename) {
		// The name comes from backupname and today's date, and its suffix grows as in compress
		// until listNames no longer contains it.
		final String date = dateFormat.format(new Date(System.currentTimeMillis()));
		String output = getConfig().getString("backupname").replace("%date%", date) + "-1.tar.gz";
		try {

			int i = 1;
			final List<String> names = Arrays.asList(ftp.listNames());
			while (names.contains(output)) {
				output = getConfig().getString("backupname").replace("%date%", date) + "-" + i + ".tar.gz";
				i++;
			}

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return output;
	}

	/**
	 * Deletes the oldest local archives named after backupname, of any day, keeping the newest
	 * keepBackups ones.
	 */
	public void deleteOldBackupsLocal(String filename) {
		// Every file matching backupname's pattern counts, whatever its day or suffix.
		File[] files = getBackupFolder().listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				return isCurrentBackup(filename, file.getName());
			}
		});

		// Sorted oldest first by modification time, so the lowest indexes are the ones deleted.
		Arrays.sort(files, new Comparator<File>() {

			@Override
			public int compare(File f1, File f2) {
				return Long.valueOf(f1.lastModified()).compareTo(f2.lastModified());
			}
		});

		int toDelete = files.length - this.getConfig().getInt("keepBackups");
		// Runs while i <= toDelete, so keepBackups counts the archive about to be written. With 5
		// files and keepBackups 3, indexes 0 through 2 are deleted.
		for (int i = 0; i <= toDelete; i++) {
			Bukkit.getConsoleSender().sendMessage("[Backup] §cDeleting old backup: " + files[i].getName());
			files[i].delete();
		}
	}

	public void deleteOldBackupsFTP(FTPClient ftp, String filename) {
		Bukkit.getConsoleSender().sendMessage("[Backup] §eChecking old Backups...");
		try {
			// Lists ftpFolder by its full path and filters the names on the client side with the
			// same pattern used locally.
			FTPFile[] remoteFiles = ftp.listFiles(getConfig().getString("ftpFolder"), new FTPFileFilter() {

				@Override
				public boolean accept(FTPFile file) {
					return isCurrentBackup(filename, file.getName());
				}
			});

			// Sorted oldest first by the server's timestamps.
			Arrays.sort(remoteFiles, Comparator.comparing(remoteFile -> remoteFile.getTimestamp()));

			int toDelete = remoteFiles.length - this.getConfig().getInt("keepBackups");
			// As locally, keepBackups counts the archive about to be uploaded.
			for (int i = 0; i <= toDelete; i++) {
				Bukkit.getConsoleSender().sendMessage("[Backup] §cDeleting old backup: " + remoteFiles[i].getName());
				ftp.deleteFile(this.getConfig().getString("ftpFolder") + "/" + remoteFiles[i].getName());
				showServerReply(ftp);
			}

		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Matches every file that starts with backupname, %date% standing for any day, so archives
	 * from earlier days are counted too.
	 */
	private boolean isCurrentBackup(String original, String filename) {
		// Pattern.quote wraps the name in \Q...\E, so replacing %date% with \E...\Q lets the date
		// part through as a regex; a backupname of backup-%date% then matches backup- followed by
		// two digits, a dot, two digits, a dot and four digits.
		String pattern = Pattern.quote(getConfig().getString("backupname")).replace("%date%", "\\E\\d{2}\\.\\d{2}\\.\\d{4}\\Q");
		// matches must cover the whole name, so the trailing .* admits the suffix and extension
		// while the prefix must match exactly.
		return filename.matches(pattern + ".*");
	}

	private TarArchiveOutputStream getTarArchiveOutputStream(File file) throws IOException {
		// The chain is file, then gzip, then tar, and closing the tar stream closes the whole
		// chain.
		TarArchiveOutputStream taos = new TarArchiveOutputStream(new GzipCompressorOutputStream(new FileOutputStream(file)));
		// GNU extension for file names longer than the plain TAR header allows
		taos.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
		// Store non-ASCII file names in PAX headers
		taos.setAddPaxHeadersForNonAsciiNames(true);
		return taos;
	}

	/**
	 * Recurses depth-first through dirObj and writes each regular file that is not skipped as one
	 * entry.
	 */
	private void addDir(File dirObj, TarArchiveOutputStream out, File output) throws IOException {
		File[] files = dirObj.listFiles();
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) {
				// Matching by name skips the backup folder at any depth, together with any other
				// folder of the same name.
				if (files[i].getName().equals(backupFolder.getName()) || ignore.contains(files[i].getPath())) {
					Bukkit.getConsoleSender().sendMessage("[Backup] §cIgnoring folder " + files[i].getName());
					continue;
				}
				addDir(files[i], out, output);
				continue;
			}
			// Skips the archive being written, since it sits in master's tree whenever
			// backupFolder does; the match is by name, so same-named files elsewhere are skipped
			// too.
			if (files[i].getName().equals(output.getName()) || ignore.contains(files[i].getPath())) {
				Bukkit.getConsoleSender().sendMessage("[Backup] §cIgnoring file " + files[i].getName());
				continue;
			}

			try (FileInputStream in = new FileInputStream(files[i].getPath())) {
				// The entry is named from the file's whole path rather than its path relative to
				// master.
				out.putArchiveEntry(new TarArchiveEntry(files[i], files[i].getPath()));

				IOUtils.copy(in, out);

				out.closeArchiveEntry();
			}
		}
	}

	/**
	 * Prints each line of the last FTP reply; a null or empty reply prints nothing.
	 */
	private void showServerReply(FTPClient ftpClient) {
		final String[] replies = ftpClient.getReplyStrings();
		if ((replies != null) && (replies.length > 0)) {
			for (final String aReply : replies) {
				Bukkit.getConsoleSender().sendMessage("[Backup] §e" + aReply);
			}
		}
	}

	public static BackupCreator getPlugin() {
		// Null until onLoad has run.
		return plugin;
	}

	public File getMaster() {
		return master;
	}

	public File getBackupFolder() {
		return backupFolder;
	}
}
