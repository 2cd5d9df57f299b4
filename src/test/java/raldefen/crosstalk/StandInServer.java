package raldefen.crosstalk;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/**
 * A stand-in server in a process of its own, as the README starts it, with target/CrossTalk.jar in its plugins/
 * and, when settings are given, the default config with those keys changed and the host port set to PORT.
 */
class StandInServer implements AutoCloseable {

	/**
	 * Chosen once for all servers of a test run. The port is free when picked but is not reserved
	 * afterwards.
	 */
	static final int PORT = freePort();

	final File folder;
	private final Process process;
	private final Writer input;
	/**
	 * The reader thread appends while the test thread reads, so the list must allow both at once.
	 */
	private final List<String> output = new CopyOnWriteArrayList<String>();
	private int read;

	StandInServer(String... settings) throws IOException {
		folder = Files.createTempDirectory("crosstalk").toFile();
		File data = new File(folder, "plugins/CrossTalk");
		data.mkdirs();
		Files.copy(Paths.get("target/CrossTalk.jar"), new File(folder, "plugins/CrossTalk.jar").toPath());
		if (settings.length > 0) {
			// Any settings also move the host port: every 25570 in the default config becomes
			// PORT.
			String config = new String(Files.readAllBytes(Paths.get("src/main/resources/config.yml")), "UTF-8").replace("25570", "" + PORT);
			for (int i = 0; i < settings.length; i += 2) {
				// Settings come as key and value pairs and replace only keys already in the file.
				// The "." stops at the line end, so "clientName", "B" rewrites that whole line to
				// "clientName: B".
				config = config.replaceAll(settings[i] + ": .*", settings[i] + ": " + settings[i + 1]);
			}
			Files.write(new File(data, "config.yml").toPath(), config.getBytes("UTF-8"));
		}
		process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-jar", new File("stubs/target/bukkit-stand-in.jar").getAbsolutePath())
				.directory(folder).redirectErrorStream(true).start();
		input = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
		final BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		Thread thread = new Thread() {
			public void run() {
				try {
					for (String line = reader.readLine(); line != null; line = reader.readLine()) {
						output.add(line);
					}
				} catch (IOException e) {
					output.add(e.toString());
				}
			}
		};
		// As a daemon, the reader never keeps the test JVM alive.
		thread.setDaemon(true);
		thread.start();
	}

	private static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Types a console line. */
	void send(String line) throws IOException {
		input.write(line + "\n");
		input.flush();
	}

	/** Waits for a printed line that holds text and returns what was printed since the last wait, up to that line. */
	String await(String text) throws InterruptedException {
		StringBuilder seen = new StringBuilder();
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// read is kept between calls, so each line satisfies only one await. Awaits must
			// follow the order in which lines print.
			while (read < output.size()) {
				String line = output.get(read++);
				seen.append(line).append('\n');
				if (line.contains(text)) {
					return seen.toString();
				}
			}
			Thread.sleep(20);
		}
		return fail("No line with \"" + text + "\" after:\n" + seen);
	}

	public void close() throws Exception {
		try {
			send("stop");
		} catch (IOException e) {
			// already ended
		}
		if (!process.waitFor(10, TimeUnit.SECONDS)) {
			process.destroyForcibly();
		}
	}
}
