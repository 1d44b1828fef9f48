/*
 * Integration tests that copy the built plugin jar into a fresh temporary server folder holding a
 * world and a logs folder, start a Server on it, run the backup command or a schedule, stop the
 * server, and then check the archives on disk, on a local FTP server, and the lines captured from
 * the Bukkit logger. start rewrites chosen config.yml keys before the plugin loads. Server.stop
 * waits for the plugin's asynchronous tasks, so each assertion after it sees finished archives.
 * scheduling tells whether a cron4j scheduler thread is alive.
 */
package net.velvato.backup;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.regex.Matcher;
import java.util.zip.GZIPInputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Loads the built plugin jar into the stand-in server in a temporary server folder and uses it there.
 */
public class BackupCreatorIT {

	/**
	 * Holds both CRLF and LF line ends, so a byte-for-byte comparison would catch any newline
	 * conversion in the archive.
	 */
	private static final byte[] LEVEL = "level\r\ndata\n".getBytes(UTF_8);

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Synchronized because records come from the scheduler's task threads and cron threads while
	 * the test thread reads the list.
	 */
	private final List<String> log = Collections.synchronizedList(new ArrayList<>());
	private final Handler handler = new Handler() {

		@Override
		public void publish(LogRecord record) {
			// Stored as level name, a space, then the raw message, which is the form every log
			// assertion compares against, e.g. "SEVERE Failed to start ...".
			log.add(record.getLevel() + " " + record.getMessage());
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};
	/**
	 * Today's archive prefix with two-digit day and month and a four-digit year; the tests append
	 * the counter and ".tar.gz".
	 */
	private final String name = "backup-" + new SimpleDateFormat("dd.MM.yyyy").format(new Date()) + "-";
	private File folder;
	private File backups;
	/**
	 * Set by startFtp to the port the FTP listener actually bound.
	 */
	private int ftpPort;

	@Before
	public void setUp() throws IOException {
		folder = temp.newFolder("server");
		backups = new File(folder, "backups");
		new File(folder, "plugins").mkdir();
		// Needs the plugin jar built first under target relative to the working directory;
		// Files.copy throws if it is absent.
		Files.copy(Paths.get("target/BackupCreator.jar"), folder.toPath().resolve("plugins/BackupCreator.jar"));
		new File(folder, "world").mkdir();
		Files.write(folder.toPath().resolve("world/level.dat"), LEVEL);
		new File(folder, "logs").mkdir();
		Files.writeString(folder.toPath().resolve("logs/latest.log"), "log");
		// Plugin loggers have this logger as parent, so their records reach the handler too;
		// tearDown removes it because the logger is static and outlives each test.
		Bukkit.getLogger().addHandler(handler);
	}

	@After
	public void tearDown() {
		Bukkit.getLogger().removeHandler(handler);
	}

	@Test
	public void startCreatesConfigAndBackupFolderAndSchedules() throws Exception {
		Server server = new Server(folder);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), Files.readAllBytes(folder.toPath().resolve("plugins/BackupCreator/config.yml")));
		assertTrue(backups.isDirectory());
		assertNotNull(BackupCreator.getPlugin().getCommand("backup"));
		// A running scheduler thread after enable and none after stop show that onDisable shuts
		// the scheduler down.
		assertTrue(scheduling());
		server.stop();
		assertFalse(scheduling());

		// A schedule that is not a cron pattern must still let the server start and stop, with
		// only the logged error.
		start("schedule: every minute").stop();
		assertTrue(log.contains("SEVERE Failed to start backup scheduler! Invalid scheduling pattern! Please verify your configuration."));
	}

	@Test
	public void backupCommandArchivesTheServerFolder() throws Exception {
		Server server = start();
		List<String> replies = new ArrayList<>();
		// A sender without permission gets no reply, and no archive is made.
		server.dispatch(new CommandSender() {

			@Override
			public boolean hasPermission(String permission) {
				return false;
			}

			@Override
			public void sendMessage(String message) {
				replies.add(message);
			}
		}, "backup");
		// Waits for any task the refused command might have started, so the empty folder count is
		// not premature.
		Bukkit.getScheduler().waitForTasks();
		assertEquals(List.of(), replies);
		assertEquals(0, backups.list().length);

		server.dispatch(Bukkit.getConsoleSender(), "backup");
		assertTrue(log.contains("INFO \u00a7aRunning a manual backup..see console for more details."));
		// Lets the first backup finish before the second starts, so the second is numbered 2.
		Bukkit.getScheduler().waitForTasks();
		server.dispatch(Bukkit.getConsoleSender(), "backup");
		server.stop();
		Map<String, byte[]> second = read(new File(backups, name + "2.tar.gz"));
		assertArrayEquals(LEVEL, second.get("world/level.dat"));
		assertFalse(second.containsKey("logs/latest.log"));
		// The backups folder lies inside the server folder, so this checks the archive does not
		// take in earlier archives.
		assertTrue(second.keySet().stream().noneMatch(path -> path.startsWith("backups/")));
	}

	@Test
	public void backupKeepsTheNewestArchives() throws Exception {
		Server server = start("keepBackups: 2");
		// Three empty files numbered 1 to 3, aged 1, 3 and 2 hours; number 2 carries another day's
		// prefix, so today's name with 2 is free. With keepBackups 2 the new archive gets that
		// name, and of the four files only it and the 1-hour-old one remain.
		int[] ageInHours = { 1, 3, 2 };
		String[] names = { name, "backup-01.01.2020-", name };
		for (int i = 1; i <= 3; i++) {
			File old = new File(backups, names[i - 1] + i + ".tar.gz");
			old.createNewFile();
			old.setLastModified(System.currentTimeMillis() - ageInHours[i - 1] * 3600000L);
		}
		server.dispatch(Bukkit.getConsoleSender(), "backup");
		server.stop();
		assertEquals(Set.of(name + "1.tar.gz", name + "2.tar.gz"), Set.of(backups.list()));
		// A nonzero length shows the kept file numbered 2 is the new archive, not an empty
		// placeholder.
		assertTrue(new File(backups, name + "2.tar.gz").length() > 0);
	}

	/**
	 * The pattern fires once a minute, so the wait can approach a minute; the timeout ends the
	 * loop if no backup completes.
	 */
	@Test(timeout = 90000)
	public void scheduleRunsBackupsUntilStop() throws Exception {
		Server server = start("schedule: '* * * * *'");
		while (!log.contains("INFO [Backup] \u00a7aBackup complete!")) {
			Thread.sleep(200);
		}
		server.stop();
		assertTrue(new File(backups, name + "1.tar.gz").exists());
		assertFalse(scheduling());
	}

	@Test
	public void moveAfterSuccessMovesTheArchiveAndRefusesTheUpload() throws Exception {
		File moved = temp.newFolder("moved");
		Server server = start("moveBackupAfterSuccess: true", "moveto: " + moved, "uploadToFTP: true");
		server.dispatch(Bukkit.getConsoleSender(), "backup");
		server.stop();
		assertArrayEquals(new String[] { name + "1.tar.gz" }, moved.list());
		assertEquals(0, backups.list().length);
		// With both settings on, the archive is moved and the upload is refused with this error.
		assertTrue(log.contains("SEVERE Please disable 'moveBackupAfterSuccess' if you wish to use the FTP uploader."));
		assertFalse(log.contains("INFO [Backup] \u00a7aUploading backup via FTP to the remote server!"));
	}

	@Test
	public void uploadStoresTheArchiveAndKeepsTheNewestRemote() throws Exception {
		// Creates ftp/uploads; the FTP home is ftp, and ftpFolder names uploads below it.
		File remote = temp.newFolder("ftp", "uploads");
		// Remote files aged 1, 3 and 2 days holding "old"; afterwards the 3-day-old one is gone
		// and the one numbered 2 holds a real archive, while the local copy is deleted.
		int[] ageInDays = { 1, 3, 2 };
		for (int i = 1; i <= 3; i++) {
			File old = new File(remote, name + i + ".tar.gz");
			Files.writeString(old.toPath(), "old");
			old.setLastModified(System.currentTimeMillis() - ageInDays[i - 1] * 86400000L);
		}
		FtpServer ftp = startFtp(remote.getParentFile());
		Server server = start("uploadToFTP: true", "ftpPort: " + ftpPort, "ftpFolder: uploads", "keepBackups: 2");
		server.dispatch(Bukkit.getConsoleSender(), "backup");
		server.stop();
		ftp.stop();
		assertEquals(Set.of(name + "1.tar.gz", name + "2.tar.gz"), Set.of(remote.list()));
		assertArrayEquals(LEVEL, read(new File(remote, name + "2.tar.gz")).get("world/level.dat"));
		assertTrue(log.stream().anyMatch(line -> line.startsWith("INFO [Backup] \u00a7aUploading... [")));
		assertEquals(0, backups.list().length);
	}

	@Test
	public void uploadErrorsKeepTheLocalArchive() throws Exception {
		FtpServer ftp = startFtp(temp.newFolder("ftp", "backups").getParentFile());
		// Three failing uploads in turn: a wrong password, a missing folder, and a user without
		// write permission; each leaves its local archive, giving three.
		Server server = start("uploadToFTP: true", "ftpPort: " + ftpPort, "ftpPassword: wrong");
		server.dispatch(Bukkit.getConsoleSender(), "backup");
		server.stop();
		assertTrue(log.contains("INFO [Backup] \u00a7cFTP: Failed to connect"));

		server = start("uploadToFTP: true", "ftpPort: " + ftpPort, "ftpFolder: missing");
		server.dispatch(Bukkit.getConsoleSender(), "backup");
		server.stop();
		assertTrue(log.contains("INFO [Backup] \u00a7cFTP: Failed to change directory! Make sure the directory exists!"));

		server = start("uploadToFTP: true", "ftpPort: " + ftpPort, "ftpUser: reader");
		server.dispatch(Bukkit.getConsoleSender(), "backup");
		server.stop();
		ftp.stop();
		assertEquals(Set.of(name + "1.tar.gz", name + "2.tar.gz", name + "3.tar.gz"), Set.of(backups.list()));
	}

	/**
	 * Writes the default config.yml with these lines in place of the keys they name, then starts
	 * the server.
	 */
	private Server start(String... settings) throws Exception {
		String config = Files.readString(Paths.get("src/main/resources/config.yml"));
		for (String setting : settings) {
			// In multiline mode this replaces the first whole line that starts with the key and a
			// colon, e.g. "keepBackups: 2" swaps out the default keepBackups line;
			// quoteReplacement makes $ and backslashes in a value such as a moveto path literal. A
			// key absent from the default config changes nothing.
			config = config.replaceFirst("(?m)^" + setting.split(":")[0] + ":.*$", Matcher.quoteReplacement(setting));
		}
		File file = new File(folder, "plugins/BackupCreator/config.yml");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), config);
		return new Server(folder);
	}

	private FtpServer startFtp(File home) throws Exception {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("localhost");
		// Port 0 lets the system pick a free port, read back after start.
		listener.setPort(0);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("backup");
		user.setPassword("password");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(List.<Authority>of(new WritePermission()));
		factory.getUserManager().save(user);
		// The same user object is saved again as "reader" with no authorities: same password and
		// home, but no write permission.
		user.setName("reader");
		user.setAuthorities(List.of());
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		ftpPort = factory.getListener("default").getPort();
		return server;
	}

	/**
	 * Reads an archive whole (the gzip trailer's checksum included), by path under the server
	 * folder.
	 */
	private Map<String, byte[]> read(File archive) throws IOException {
		Map<String, byte[]> files = new HashMap<>();
		try (InputStream gzip = new GZIPInputStream(new FileInputStream(archive));
				TarArchiveInputStream tar = new TarArchiveInputStream(new ByteArrayInputStream(gzip.readAllBytes()))) {
			for (TarArchiveEntry entry; (entry = tar.getNextEntry()) != null;) {
				// Drops as many leading characters as the server folder's path has, leaving the
				// path relative to that folder, e.g. world/level.dat.
				files.put(entry.getName().substring(folder.getPath().length()), tar.readAllBytes());
			}
		}
		return files;
	}

	private static boolean scheduling() {
		return Thread.getAllStackTraces().keySet().stream().anyMatch(thread -> thread.getName().startsWith("cron4j::scheduler"));
	}
}
