/*
 * Integration test that runs a copy of the built program in its own JVM and waits for it to serve
 * HTTP. The copy goes into a temporary directory and gets a free port written into two .cfg files.
 * It is then launched from the Felix main class and polled until the port answers or about a
 * minute passes.
 */
package com.valsaria.chariot;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * Starts the built program (target/felix) the README's way, in a copy with its own HTTP port
 * (Felix HTTP's and the system settings' httpPort), and sees it come up.
 */
class ProgramStartIT {

	@Test
	void startsAndServesHttp() throws Exception {
		Path dir = Files.createTempDirectory("chariot-it");
		copy(Paths.get("target/felix"), dir);
		int port = freePort();
		// Felix HTTP's port, and the httpPort that SystemService hands on to Felix HTTP
		for (String pid : new String[] { "org.apache.felix.http", "com.valsaria.chariot.system" }) {
			Path cfg = dir.resolve("load/" + pid + ".cfg");
			// The group keeps the key's own case and prefix, so with a free port of 12345,
			// "httpPort=8080" becomes "httpPort=12345" and "port=8080" becomes "port=12345".
			Files.writeString(cfg, Files.readString(cfg).replaceAll("([pP]ort)=\\d+", "$1=" + port));
		}
		Process process = new ProcessBuilder("java", "-cp", "bin/felix.jar:lib/*:conf", "org.apache.felix.main.Main")
				.directory(dir.toFile()).redirectErrorStream(true)
				.redirectOutput(dir.resolve("console.log").toFile()).start();
		try {
			int status = -1;
			// Up to 120 tries 500 ms apart, about a minute; the loop ends at the first answer,
			// since any HTTP status, an error page included, is positive.
			for (int i = 0; i < 120 && status < 0; i++) {
				Thread.sleep(500);
				status = httpStatus("http://127.0.0.1:" + port + "/");
			}
			assertTrue(status > 0, "HTTP port did not answer:\n" + Files.readString(dir.resolve("console.log")));
			assertTrue(Files.readString(dir.resolve("console.log")).contains("INFO"), "nothing was logged");
		} finally {
			// waitFor after destroy makes sure the child JVM has exited before the test returns.
			process.destroy();
			process.waitFor();
		}
	}

	private static int httpStatus(String url) {
		try {
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			connection.setConnectTimeout(500);
			return connection.getResponseCode();
		} catch (IOException e) {
			// A refused or timed-out connection means the program is not up yet, so the caller
			// keeps polling.
			return -1;
		}
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	private static void copy(Path from, Path to) throws IOException {
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path path : (Iterable<Path>) paths::iterator) {
				// The walk starts with from itself, which maps to the target directory.
				Path target = to.resolve(from.relativize(path).toString());
				if (Files.isDirectory(path)) {
					Files.createDirectories(target);
				} else if (!path.toString().contains("felix-cache")) {
					Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
	}
}
