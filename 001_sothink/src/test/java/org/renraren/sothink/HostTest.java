package org.renraren.sothink;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TestName;
import org.renraren.server.ConsoleHost;

/** Runs a program under the console host, as a client's lines would, with one data folder a test. */
public abstract class HostTest {
	/** An admin's line that adds room 1. */
	static final String LOBBY = "a addRoom \"title=Lobby,tip=Talk,welcome=Hi all,owner=admin,maxnum=10,pass=,memberOnly=off\"";
	/** A message of 600 characters, longer than the 500 a message keeps. */
	static final String LONG = new String(new char[60]).replace("\0", "0123456789");

	@Rule
	public TestName test = new TestName();
	protected ConsoleHost host;
	protected File webapp;
	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	@Before
	public void start() throws Exception {
		webapp = new File("target/tests/" + getClass().getSimpleName() + "/" + test.getMethodName());
		delete(webapp);
		restart();
	}

	/** Starts the program again on the same data folder. */
	protected void restart() throws Exception {
		host = new ConsoleHost("org.renraren.sothink.Application", webapp, new PrintStream(out, true, "UTF-8"));
	}

	/** What the server sends while these lines run. */
	protected String run(String... lines) {
		out.reset();
		for (String line : lines) {
			host.run(line);
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	/** Asserts that the start made the data folders. */
	protected void hasDataFolders() {
		for (String dir : new String[] { "rooms", "users", "userInfos", "messages" }) {
			assertTrue(dir, new File(webapp, "data/" + dir).isDirectory());
		}
	}

	/** A file under the data folder, or null when it is not there. */
	protected String data(String path) throws IOException {
		File file = new File(webapp, "data/" + path);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
	}

	/**
	 * Lists a copy of room file NAME as 1NAME before NAME, starts again and has the admin remove
	 * room 2, which is NAME. Returns the room list left.
	 */
	protected String removeRoomAfterNamesake(String name) throws Exception {
		File rooms = new File(webapp, "data/rooms");
		Files.copy(new File(rooms, name).toPath(), new File(rooms, "1" + name).toPath());
		Files.write(new File(rooms, "roomlist.txt").toPath(), ("1" + name + "|" + name).getBytes());
		restart();
		run("connect a admin admin", "a removeRoom 2");
		return data("rooms/roomlist.txt");
	}

	/** Asserts that the program holds no file of its data folder open. */
	protected void closedDataFiles() throws IOException {
		String data = new File(webapp, "data").getCanonicalPath();
		for (File fd : new File("/proc/self/fd").listFiles()) {
			lacks(fd.getCanonicalPath(), data);
		}
	}

	protected static void has(String text, String... parts) {
		for (String part : parts) {
			assertTrue("missing " + part + " in:\n" + text, text != null && text.contains(part));
		}
	}

	protected static void lacks(String text, String... parts) {
		for (String part : parts) {
			assertFalse("unexpected " + part + " in:\n" + text, text != null && text.contains(part));
		}
	}

	private static void delete(File file) {
		File[] children = file.listFiles();
		for (int i = 0; children != null && i < children.length; i++) {
			delete(children[i]);
		}
		file.delete();
	}
}
