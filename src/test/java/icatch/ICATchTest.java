package icatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ICATchTest {
	private static Board board;
	private static Board silentBoard;
	private static iCATch icatch;
	private static boolean connected;
	private static String firstCommand;
	
	@BeforeClass
	public static void connect() throws Exception {
		// Each reading names a module letter, two hex digits of slot and a value; slot 0x0C is
		// left out and 0x0B holds a non-integer, for the minus-one test.
		board = new Board("--version", "1.5.3", "--rssi", "-40", "D0A=512", "J01=-7", "L05=300", "U06=42", "P07=1", "P08=0", "D0B=abc");
		silentBoard = new Board();
		icatch = new iCATch();
		connected = icatch.connect(board.port);
		// Taking the version query off the queue here keeps it away from the commands later tests
		// read.
		firstCommand = board.next();
	}
	
	@AfterClass
	public static void disconnect() {
		icatch.disconnect();
		board.close();
		silentBoard.close();
	}
	
	@Test
	public void connectAsksTheVersion() throws Exception {
		assertTrue(connected);
		assertEquals("Z00v0000", firstCommand);
	}
	
	@Test
	public void connectFailsWhenConnectedWithoutPortOrWithoutVersion() throws Exception {
		// The shared iCATch is already connected, so a second connect is refused.
		assertFalse(icatch.connect(board.port));
		assertFalse(new iCATch().connect("/dev/no-such-port"));
		iCATch other = new iCATch();
		assertFalse(other.connect(silentBoard.port));
		// The port is closed again, so a second try asks once more.
		assertFalse(other.connect(silentBoard.port));
		silentBoard.assertReceived("Z00v0000", "Z00v0000");
	}
	
	@Test
	public void disconnectFreesThePort() throws Exception {
		for (int i = 0; i < 2; i++) {
			iCATch other = new iCATch();
			other.connect(silentBoard.port);
			silentBoard.assertReceived("Z00v0000");
			other.disconnect();
			// Not opened any more: this only prints.
			other.disconnect();
		}
	}
	
	@Test
	public void readsInputModules() throws Exception {
		// Slot 0x0A goes out as the hex digits 0A after the module letter, as in D0Ar0000.
		assertEquals(512, icatch.getDialReading(0x0A));
		assertEquals(-7, icatch.getJoystickReading(1));
		assertEquals(300, icatch.getLightSensorReading(5));
		assertEquals(42, icatch.getUltraSonicSensorReading(6));
		assertTrue(icatch.isPressSensorPressed(7));
		assertFalse(icatch.isPressSensorPressed(8));
		board.assertReceived("D0Ar0000", "J01r0000", "L05r0000", "U06r0000", "P07r0000", "P08r0000");
	}
	
	@Test
	public void readGivesMinusOneWithoutReplyOrForANonInteger() throws Exception {
		// Slot 0x0C was given no value, so the board stays silent; 0x0B holds abc, which is not an
		// integer.
		assertEquals(-1, icatch.getDialReading(0x0C));
		assertEquals(-1, icatch.getDialReading(0x0B));
		board.assertReceived("D0Cr0000", "D0Br0000");
	}
	
	@Test
	public void signalStrengthAsksTheVersionAtMostEvery500Milliseconds() throws Exception {
		// The board was started with -40 and 60 is expected; the second call sends nothing, which
		// the motor command proves by coming straight after the single Z00v0000.
		assertEquals(60, icatch.getSignalStrength());
		assertEquals(60, icatch.getSignalStrength());
		icatch.turnOffVibrationMotor(3);
		board.assertReceived("Z00v0000", "v03f0000");
	}
	
	@Test
	public void turnsSingleLedOnAndOff() throws Exception {
		icatch.turnOnLed(1, LedColor.RED);
		icatch.turnOffLed(1, LedColor.GREEN);
		board.assertReceived("l01nR000", "l01fG000");
	}
	
	@Test
	public void drivesLedMatrix() throws Exception {
		icatch.turnOnLedInLedMatrix(2, LedColor.BLUE, 3, 4);
		icatch.turnOffLedInLedMatrix(2, LedColor.BLUE, 3, 4);
		icatch.turnOnAllLedsInLedMatrix(2, LedColor.GREEN);
		icatch.turnOffAllLedsInLedMatrix(2, LedColor.GREEN);
		// 0x67 and 0x99 go out as their two hex digits, while 0x66 and 0x9A are refused below.
		icatch.displayPatternInLedMatrix(2, 0x67);
		icatch.displayPatternInLedMatrix(2, 0x99);
		board.assertReceived("x02nB340", "x02fB340", "x02bG000", "x02dG000", "x02e6700", "x02e9900");
	}
	
	@Test
	public void turnsVibrationMotorOnAndOff() throws Exception {
		icatch.turnOnVibrationMotor(3);
		icatch.turnOffVibrationMotor(3);
		board.assertReceived("v03n0000", "v03f0000");
	}
	
	@Test
	public void playsToneForItsBeatsThenStopsIt() throws Exception {
		long start = System.currentTimeMillis();
		// This call returns only after at least 300 ms, and the six expected commands cover all
		// four calls here.
		icatch.playSound(4, Tone.C, Pitch.SHARP, 4, 2, 8);
		assertTrue(System.currentTimeMillis() - start >= 300);
		icatch.playSound(4, Tone.E, Pitch.FLAT, 9, 0, 5);
		icatch.muteSound(4, 1);
		icatch.stopPlayingSound(4);
		board.assertReceived("s04qC428", "s04qC400", "s04rE905", "s04pC110", "s04pC100", "s04pC100");
	}
	
	@Test
	public void playsSoundEffect() throws Exception {
		icatch.playSoundEffect(4, SoundEffect.SUCCESS, 8);
		// Eight commands in four pairs: each note, then the same note with its last two characters
		// set to 00.
		board.assertReceived("s04pA238", "s04pA200", "s04qC338", "s04qC300", "s04pE338", "s04pE300", "s04pA348", "s04pA300");
	}
	
	@Test
	public void refusedCommandsSendNothing() throws Exception {
		// Slots must fit in two hex digits, so 256 and -1 are refused while 255 goes out as FF.
		icatch.turnOnLed(256, LedColor.RED);
		icatch.turnOnVibrationMotor(-1);
		icatch.displayPatternInLedMatrix(2, 0x66);
		icatch.displayPatternInLedMatrix(2, 0x9A);
		icatch.playSound(4, Tone.C, Pitch.NATURAL, 0, 1, 8);
		icatch.playSound(4, Tone.C, Pitch.NATURAL, 10, 1, 8);
		icatch.playSound(4, Tone.C, Pitch.NATURAL, 1, -1, 8);
		icatch.playSound(4, Tone.C, Pitch.NATURAL, 1, 9, 8);
		// One valid command last shows that none of the refused calls before it sent anything,
		// since the queue is checked in order from its head.
		icatch.turnOnLed(255, LedColor.RED);
		board.assertReceived("lFFnR000");
	}
}
