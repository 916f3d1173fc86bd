/*
 * Starts a Java source file from stubs/ in a child JVM, passing 0 as the port so the program picks
 * a free one. The constructor reads the first output line to learn that port, and a daemon thread
 * drains the rest. close kills the child process.
 */
package com.seldelia.swipe.kis;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Runs a stand-in of stubs/ on a free port of this machine, as README starts it. */
final class StubProcess implements AutoCloseable {

	final Process process;
	final int port;

	StubProcess(String source, String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList(
				Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "stubs/" + source, "0"));
		command.addAll(Arrays.asList(args));
		// Merging stderr means a startup error shows in the first line that is read.
		process = new ProcessBuilder(command).redirectErrorStream(true).start();
		BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		String line = out.readLine();
		// The first line must contain " listening on ", and the port is its last word.
		if (line == null || !line.contains(" listening on ")) {
			process.destroy();
			throw new IOException(source + " did not start: " + line);
		}
		port = Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
		// Draining keeps the child from blocking on a full output pipe.
		Thread drain = new Thread(() -> {
			try {
				while (out.readLine() != null) {
				}
			} catch (IOException e) {
			}
		});
		// As a daemon, the drain thread never keeps the test JVM alive.
		drain.setDaemon(true);
		drain.start();
	}

	/** A port on which nothing listens. */
	static int freePort() throws IOException {
		// Closing the socket frees the port, so nothing listens on it afterwards.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	@Override
	public void close() {
		process.destroy();
	}
}
