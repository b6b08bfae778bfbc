package icatch.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import icatch.Board;

import java.util.Arrays;

import org.junit.Test;

public class SerialDeviceTest {
	
	@Test
	public void exchangesPacketsOverPlainSerialLine() throws Exception {
		Board board = new Board("--serial", "D0A=512");
		try {
			SerialDevice device = new SerialDevice();
			assertTrue(Arrays.asList(device.getPorts()).contains(board.port));
			assertTrue(device.connect(board.port));
			device.write("D0Ar0000");
			board.assertReceived("D0Ar0000");
			// Waits up to 50 times 100 ms, 5 s in all, for the reply before reading.
			for (int i = 0; i < 50 && !device.isDataAvailable(); i++) Thread.sleep(100);
			assertEquals("512     ", device.read());
			// Fewer than 8 characters held: nothing to hand out.
			assertEquals("", device.read());
			device.disconnect();
			assertFalse(device.isConnected());
		} finally {
			board.close();
		}
	}
}
