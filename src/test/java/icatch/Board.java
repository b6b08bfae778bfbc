package icatch;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in board (stubs/board.py) and hands on the commands that it prints.
 */
public class Board {
	public final String port;
	private final Process process;
	private final BlockingQueue<String> commands = new LinkedBlockingQueue<String>();
	
	public Board(String... args) throws IOException {
		List<String> command = new ArrayList<String>(Arrays.asList("python3", "stubs/board.py"));
		command.addAll(Arrays.asList(args));
		this.process = new ProcessBuilder(command).redirectError(Redirect.INHERIT).start();
		final BufferedReader reader = new BufferedReader(new InputStreamReader(this.process.getInputStream()));
		this.port = reader.readLine();
		// RXTX finds a pseudo-terminal only when it is named here, once; the list is read at each lookup.
		String ports = System.getProperty("gnu.io.rxtx.SerialPorts", "");
		if (!Arrays.asList(ports.split(File.pathSeparator)).contains(this.port)) System.setProperty("gnu.io.rxtx.SerialPorts", ports + File.pathSeparator + this.port);
		Thread pump = new Thread() {
			public void run() {
				try {
					for (String line; (line = reader.readLine()) != null; ) Board.this.commands.add(line);
				} catch (IOException e) {
				}
			}
		};
		pump.setDaemon(true);
		pump.start();
	}
	
	/**
	 * The next command that came in, or null when none comes within 5 s.
	 */
	public String next() throws InterruptedException {
		return this.commands.poll(5, TimeUnit.SECONDS);
	}
	
	/**
	 * Checks that these commands, and no others before them, came in.
	 */
	public void assertReceived(String... expected) throws InterruptedException {
		for (String command : expected) org.junit.Assert.assertEquals(command, this.next());
	}
	
	public void close() {
		this.process.destroy();
	}
}
