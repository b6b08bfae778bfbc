package icatch;

import icatch.device.CommunicationDevice;
import icatch.device.SerialDevice;
import icatch.device.XBeeDevice;

import java.io.IOException;

/**
 * Every command is a module letter, two hex digits of address, an action char and a four-character
 * parameter. For example, DIAL at address 10 becomes "D0Ar0000". Most failures are printed to
 * stderr instead of thrown.
 */
public class iCATch {
	private enum CommunicationDeviceType { Serial, XBee }
	/**
	 * toString gives the command's first character, and case matters: SINGLE_LED is "l" while
	 * LIGHT_SENSOR is "L".
	 */
	private enum Module {
		SPECIAL("Z"),
		JOYSTICK("J"),
		DIAL("D"),
		SINGLE_LED("l"),
		LED_MATRIX("x"),
		LIGHT_SENSOR("L"),
		RESISTANCE_SENSOR("R"),
		ULTRA_SONIC_SENSOR("U"),
		PRESS_SENSOR("P"),
		SOUND("s"),
		VIBRATION_MOTOR("v");
		
		private String module;
		
		private Module(String module) {
			this.module = module;		
		}
		
		public String toString() {
			return this.module;
		}
	};
	
	private static final CommunicationDeviceType DEVICE_TYPE = CommunicationDeviceType.XBee;
	/**
	 * Gives "1.5.3 X" with the XBee device; connect compares only its first three characters,
	 * "1.5".
	 */
	private static final String API_VERSION = "1.5.3 " + (DEVICE_TYPE == CommunicationDeviceType.Serial ? "S" : "X");
	/**
	 * The poll step used by receive, in seconds, so timeouts only advance in steps of 0.1.
	 */
	private static final double SENSOR_RETRY_INTERVAL = 0.1;
	
	private CommunicationDevice device;
	private double sensorTimeoutThreshold; //in seconds
	private long lastSignalStrengthUpdateTime;
	
	public iCATch() {
		this(1.0);
	}
	
	/**
	 * A threshold of 0 makes every reply wait with no time limit.
	 */
	public iCATch(double sensorTimeoutThreshold) {
		switch(DEVICE_TYPE) {
			case Serial: {
				this.device = new SerialDevice();
				break;
			}
			case XBee: {
				this.device = new XBeeDevice();
				break;
			}
		}
		
		this.sensorTimeoutThreshold = sensorTimeoutThreshold;
		// Zero puts the first getSignalStrength call past the 500 ms window, so it always queries
		// the hardware.
		this.lastSignalStrengthUpdateTime = 0;
	}
	
	/**
	 * Returns false if the device is already connected, if its connect fails or throws, or if no
	 * version reply comes back, in which case the device is disconnected again.
	 */
	public boolean connect(String portName) {
		if (this.device.isConnected()) {
			System.err.println("iCATch has been opened already.");
			return false;
		} else {
			try {
				if (!this.device.connect(portName)) return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		
		// The query has to come after device.connect, because send drops commands while the device
		// is not connected.
		String version = this.getVersion();
		System.out.format("iCATch Java API: %s\niCATch hardware: %s\n", API_VERSION, version);
		
		//check if iCatch is properly connected
		if (version.equals("Unknown")) {
			System.err.println("iCatch is not properly connected.");
			this.device.disconnect();
			return false;
		}
		
		//display prompt if versions do not match
		//check to 2 digit only
		if (!version.substring(0, 3).equals(API_VERSION.substring(0, 3))) {
			System.err.println("iCATch API and hardware may not be compatible, please check if you have the most update version.");
		}
		
		return true;
	}
	
	public void disconnect() {
		if (!this.device.isConnected()) {
			System.err.println("iCATch is not opened.");
			return;
		}
		
		this.device.disconnect();
		
		System.out.println("Disconnected from serial port.");
	}
	
	/**
	 * Display pattern in LED matrix of slot
	 * @param address target slot's address
	 * @param pattern Index in hexadecimal. Should be from 67h (103 dec) to 99h (153 dec).
	 */
	public void displayPatternInLedMatrix(int address, int pattern) {
		// Every accepted value has two hex digits, so "%2X00" never pads. For example, 0x67 gives
		// "6700" and 0x99 gives "9900".
		if (pattern <= 0x99 && pattern >= 0x67) {
			try {
				this.send(Module.LED_MATRIX, address, 'e', String.format("%2X00", pattern));
			} catch (IOException e) {
				System.err.println(e.getMessage());
			}
		} else {
			System.err.println("Invalid pattern value: " + pattern);
		}
	}	
	
	/**
	 * Query and return the value from Dial module on the slot.
	 * @param address the slot's address
	 * @return value in Integer or -2 if failed to communicate with iCATch
	 */
	public int getDialReading(int address) {
		// Reading methods return -1 when the reply times out or is not an integer, and -2 when the
		// write fails.
		return this.sendAndReceive(Module.DIAL, address, 'r', "0000");
	}
	
	/**
	 * Query and return the value from Joystick module on the slot.
	 * @param address the slot's address
	 * @return value in Integer or -2 if failed to communicate with iCATch
	 */
	public int getJoystickReading(int address) {
		return this.sendAndReceive(Module.JOYSTICK, address, 'r', "0000");		
	}
	
	/**
	 * Query and return the value from Light Sensor module on the slot.
	 * @param address the slot's address
	 * @return value in Integer or -2 if failed to communicate with iCATch
	 */
	public int getLightSensorReading(int address) {
		return this.sendAndReceive(Module.LIGHT_SENSOR, address, 'r', "0000");
	}
	
	/**
	 * Query and return the value from Light Resistance Sensor module on the slot.
	 * @param address the slot's address
	 * @return value in Integer or -2 if failed to communicate with iCATch
	 */
	private int getResistanceSensorReading(int address) {
		return this.sendAndReceive(Module.RESISTANCE_SENSOR, address, 'r', "0000");
	}

	/**
	 * Get a rough estimate of signal strength
	 * 
	 * @return signal strength
	 */
	public int getSignalStrength() {
		// The version round trip is made for its traffic; its reply is used only for the warning,
		// and the strength comes from the device.
		if (System.currentTimeMillis() - this.lastSignalStrengthUpdateTime > 500) {
			//we have not updated signal strength for a long time
			//let's try to get one from the hardware
			String ver = this.getVersion();
			
			if (ver.equals("Unknown")) {
				//hardware not responding, signal strength may not be correct
				System.err.println("Can not get data from iCATch, signal strength may not be correct.");
			} else {
				this.lastSignalStrengthUpdateTime = System.currentTimeMillis();
			}
		}
		
		return this.device.getSignalStrength();
	}
	
	/**
	 * Query and return the value from Ultra Sonic Sensor module on the slot.
	 * @param address the slot's address
	 * @return value in Integer or -2 if failed to communicate with iCATch
	 */
	public int getUltraSonicSensorReading(int address) {
		return this.sendAndReceive(Module.ULTRA_SONIC_SENSOR, address, 'r', "0000");
	}
	
	
	/**
	 * @return iCATch's version number or "Unknown" if it's not accessible
	 */
	protected String getVersion() {
		try {
			// Sends "Z00v0000" using the SPECIAL module at address 0.
			this.send(Module.SPECIAL, 0, 'v', "0000");
		} catch (IOException e) {
			System.err.println(e.getMessage());
			return "Unknown";
		}
		
		String version = this.receive(this.sensorTimeoutThreshold);
		
		// Trimmed so the "Unknown" check and the prefix check in connect are not thrown off by
		// surrounding whitespace.
		return (version != null) ? version.trim() : "Unknown";
	}
	
	/**
	 * Query and return if the press sensor is pressed
	 * @param address of the slot
	 * @return true if it's pressed
	 */
	public boolean isPressSensorPressed(int address) {
		// Any value other than 1 counts as not pressed, including the -1 and -2 error results.
		return (sendAndReceive(Module.PRESS_SENSOR, address, 'r', "0000") == 1);
	}
	
	/**
	 * Stop playing sound on the slot that has Sound Module attached
	 * @param address of the slot
	 * @param duration in number of beats
	 */
	public void muteSound(int address, int duration) {
		// Volume 0 keeps the slot silent for the given beats, because playSound blocks for that
		// long before sending its stop.
		this.playSound(address, Tone.C, Pitch.NATURAL, 1, duration, 0);
	}
	
	/**
	 * Asks the slot to play a tone with specified parameters. Specifying a duration plays the tone for that period of time and then stops it. A duration of 0 stops playing sound.
	 *
	 * @param address of the slot which needs to have Sound Module attached
	 * @param tone Tones from C (Do), D (Re)... to A (La).
	 * @param pitch Pitches (Raise semitone or lower semitone) such as C#, Db...
	 * @param octave A number between 1 (slightly lower than middle C) and 9 (very high)
	 * @param duration A number between 0 and 8. A value of 0 stops playing sound.
	 * @param volume A number between 0 (silent) to 8 (loudest)
	 */
	public void playSound(int address, Tone tone, Pitch pitch, int octave, int duration, int volume) {
		if (octave <= 9 && octave >= 1) {
			if (duration <= 8 && duration >= 0) {
				try {
					// Pitch is encoded in the action char (p natural, q sharp, r flat);
					// Pitch.toString is not sent.
					char type = 'p';
					
					if (pitch == Pitch.SHARP) {
						type = 'q';
					} else if (pitch == Pitch.FLAT) {
						type = 'r';
					}
					
					// For example, C sharp, octave 4, duration 6, volume 8 sends action 'q' with
					// "C468".
					this.send(Module.SOUND, address, type, String.format("%s%X%X%X", tone.toString(), octave, duration, volume));
					
					// One beat is 0.15 s, so 4 beats block for 0.6 s before the same tone is
					// resent with duration and volume 0. Duration 0 sends only that first command.
					if (duration > 0) {
						//wait for the given number of beats, then stop the tone
						this.sleep(duration * 0.15);
						this.send(Module.SOUND, address, type, String.format("%s%X%X%X", tone.toString(), octave, 0, 0));
					}
				} catch (IOException e) {
					System.err.println(e.getMessage());
				}
			} else {
				System.err.println("Invalid duration value: " + duration);
			}
		} else {
			System.err.println("Invalid octave value: " + octave);
		}
	}
	
	/**
	 * @param address of the slot which needs to have Sound Module attached
	 * @param soundEffect the effect to be played
	 * @param volume A number between 0 (silent) to 8 (loudest)
	 */
	public void playSoundEffect(int address, SoundEffect soundEffect, int volume) {
		// Each effect is a blocking series of playSound calls; AMBULANCE runs 4 × (4 + 4) beats =
		// 32 beats, about 4.8 s.
		switch(soundEffect) {
		case AMBULANCE:
			for (int i = 0; i < 4; i++) {
				this.playSound(address, Tone.B, Pitch.NATURAL, 4, 4, volume);
				this.playSound(address, Tone.A, Pitch.NATURAL, 4, 4, volume);
			}
			break;
		case CAR_ALARM:
			for (int i = 0; i < 4; i++) {
				this.playSound(address, Tone.A, Pitch.NATURAL, 4, 4, volume);
				this.playSound(address, Tone.D, Pitch.NATURAL, 4, 4, volume);
			}
			break;
		case DIE:
			this.playSound(address, Tone.C, Pitch.SHARP, 5, 8, volume);
			break;
		case ERROR:
			for (int i = 0; i < 4; i++) {
				this.playSound(address, Tone.C, Pitch.SHARP, 4, 6, volume);
				this.muteSound(address, 3);
			}
			break;
		case FAIL:
			this.playSound(address, Tone.A, Pitch.NATURAL, 4, 4, volume);
			this.playSound(address, Tone.G, Pitch.SHARP, 4, 4, volume);
			this.playSound(address, Tone.G, Pitch.NATURAL, 4, 4, volume);
			this.playSound(address, Tone.F, Pitch.SHARP, 4, 5, volume);
			break;
		case HEART_BEAT:
			for (int i = 0; i < 3; i++) {
				this.playSound(address, Tone.E, Pitch.NATURAL, 3, 1, volume);
				this.muteSound(address, 1);
				this.playSound(address, Tone.E, Pitch.NATURAL, 3, 1, volume);
				this.muteSound(address, 2);
			}
			break;
		case MISSLE:
			this.playSound(address, Tone.E, Pitch.NATURAL, 5, 1, volume);
			this.playSound(address, Tone.D, Pitch.SHARP, 5, 1, volume);
			this.playSound(address, Tone.D, Pitch.NATURAL, 5, 1, volume);
			this.playSound(address, Tone.C, Pitch.SHARP, 5, 1, volume);
			this.playSound(address, Tone.C, Pitch.NATURAL, 5, 1, volume);
			this.playSound(address, Tone.B, Pitch.NATURAL, 4, 1, volume);
			this.playSound(address, Tone.A, Pitch.SHARP, 4, 1, volume);
			this.playSound(address, Tone.A, Pitch.NATURAL, 4, 2, volume);
			this.playSound(address, Tone.G, Pitch.SHARP, 4, 1, volume);
			this.playSound(address, Tone.G, Pitch.NATURAL, 4, 1, volume);
			this.playSound(address, Tone.F, Pitch.SHARP, 4, 1, volume);
			this.playSound(address, Tone.F, Pitch.NATURAL, 4, 1, volume);
			this.playSound(address, Tone.E, Pitch.NATURAL, 4, 1, volume);
			this.playSound(address, Tone.D, Pitch.SHARP, 4, 1, volume);
			this.playSound(address, Tone.D, Pitch.NATURAL, 4, 1, volume);
			this.playSound(address, Tone.C, Pitch.SHARP, 4, 1, volume);
			this.playSound(address, Tone.C, Pitch.NATURAL, 4, 1, volume);
			this.playSound(address, Tone.B, Pitch.NATURAL, 3, 1, volume);
			this.playSound(address, Tone.A, Pitch.SHARP, 3, 1, volume);
			this.playSound(address, Tone.A, Pitch.NATURAL, 3, 2, volume);
			this.playSound(address, Tone.G, Pitch.SHARP, 3, 1, volume);
			this.playSound(address, Tone.G, Pitch.NATURAL, 3, 1, volume);
			this.playSound(address, Tone.F, Pitch.SHARP, 3, 1, volume);
			this.playSound(address, Tone.F, Pitch.NATURAL, 3, 1, volume);
			this.playSound(address, Tone.E, Pitch.NATURAL, 3, 1, volume);
			this.playSound(address, Tone.D, Pitch.SHARP, 3, 1, volume);
			this.playSound(address, Tone.D, Pitch.NATURAL, 3, 1, volume);
			this.playSound(address, Tone.C, Pitch.SHARP, 3, 1, volume);
			this.playSound(address, Tone.C, Pitch.NATURAL, 3, 1, volume);
			this.playSound(address, Tone.B, Pitch.NATURAL, 2, 1, volume);
			this.playSound(address, Tone.A, Pitch.SHARP, 2, 1, volume);
			this.playSound(address, Tone.A, Pitch.NATURAL, 2, 2, volume);
			this.playSound(address, Tone.G, Pitch.SHARP, 2, 1, volume);
			this.playSound(address, Tone.G, Pitch.NATURAL, 2, 1, volume);
			this.playSound(address, Tone.F, Pitch.SHARP, 2, 1, volume);
			this.playSound(address, Tone.F, Pitch.NATURAL, 2, 1, volume);
			this.playSound(address, Tone.E, Pitch.NATURAL, 2, 1, volume);
			this.playSound(address, Tone.D, Pitch.SHARP, 2, 1, volume);
			this.playSound(address, Tone.D, Pitch.NATURAL, 2, 1, volume);
			this.playSound(address, Tone.C, Pitch.SHARP, 2, 1, volume);
			this.playSound(address, Tone.C, Pitch.NATURAL, 2, 1, volume);
			this.playSound(address, Tone.B, Pitch.NATURAL, 1, 1, volume);
			this.playSound(address, Tone.A, Pitch.SHARP, 1, 1, volume);
			this.playSound(address, Tone.A, Pitch.NATURAL, 1, 2, volume);
			break;
		case SUCCESS:
			this.playSound(address, Tone.A, Pitch.NATURAL, 2, 3, volume);
			this.playSound(address, Tone.C, Pitch.SHARP, 3, 3, volume);
			this.playSound(address, Tone.E, Pitch.NATURAL, 3, 3, volume);
			this.playSound(address, Tone.A, Pitch.NATURAL, 3, 4, volume);
			break;
		case WAIT:
			for (int i = 0; i < 4; i++) {
				this.playSound(address, Tone.E, Pitch.NATURAL, 4, 1, volume);
				this.muteSound(address, 3);
			}
			break;
		case WORK_IN_PROGRESS_1:
			for (int i = 0; i < 3; i++) {
				this.playSound(address, Tone.A, Pitch.NATURAL, 3, 3, volume);
				this.playSound(address, Tone.C, Pitch.SHARP, 4, 3, volume);
				this.playSound(address, Tone.E, Pitch.NATURAL, 4, 3, volume);
				this.muteSound(address, 1);
			}
			break;
		case WORK_IN_PROGRESS_2:
			for (int i = 0; i < 3; i++) {
				this.playSound(address, Tone.E, Pitch.NATURAL, 4, 3, volume);
				this.playSound(address, Tone.C, Pitch.SHARP, 4, 3, volume);
				this.playSound(address, Tone.A, Pitch.NATURAL, 3, 3, volume);
				this.muteSound(address, 1);
			}
		}
	}
	
	/**
	 * Receive message from iCATch, with timeout check
	 * @param timeout in seconds, return null if timed out
	 * @return message received or null if it's unable to read or timed out
	 */
	private String receive(double timeout) {
		// timePassed counts sleep steps, not wall time. Ten additions of 0.1 give
		// 0.9999999999999999, so a 1.0 s timeout only fires after eleven sleeps, about 1.1 s.
		double timePassed = 0;
		
		while (!this.device.isDataAvailable()) {
			// A timeout of 0 never fires, so the loop waits until data arrives.
			if (timePassed >= timeout && timeout != 0) {
				System.err.println("Sensor time out.");
				return null;
			}
			
			timePassed += SENSOR_RETRY_INTERVAL;
			this.sleep(SENSOR_RETRY_INTERVAL);
		}
		
		return this.device.read();
	}
	
	/**
	 * Read message from iCATch and parse it into integer
	 * @param timeout in seconds
	 * @return Value parsed as integer or -1 if we failed to read it from serial port
	 */
	private int receiveInteger(double timeout) {
		int result = -1;
		// Starting as "" keeps the catch loop off null; a null reply skips parseInt and returns
		// -1.
		String value = "";
		
		try {
			value = this.receive(timeout);
						
			if (value != null) {
				result = Integer.parseInt(value.trim());
			}
		} catch (NumberFormatException e) {
			System.err.println("Can not convert reading to integer: " + e.getMessage());
			
			//for debugging purpose
			//let's display raw data as character codes
			for (int i = 0; i < value.length(); i++) {
				System.err.print(" " + ((int)value.charAt(i)));
			}
		}
		
		return result;
	}
	
	private void send(Module module, int address, char action, String command) throws IOException {
		// The address is sent as exactly two hex digits, so 0-255 is the limit (10 becomes "0A").
		// Out-of-range addresses are dropped with a message, not an exception.
		if (address >= 0 && address <= 255) {
			// A wrong parameter length is only reported; the command is still sent.
			if (command.length() != 4) System.err.println("Invalid command parameter length, needed to be 4 but found " + command.length());
			this.send(String.format("%s%02X%s%s", module, address, action, command));
		} else {
			System.err.println("Invalid address value, needed to be 0 - 255 but found: " + address);
		}
	}
	
	private void send(String command) throws IOException {
		// A dropped command throws nothing, so sendAndReceive still waits for a reply until the
		// timeout.
		if (!this.device.isConnected()) {
			System.err.println("iCATch has not been opened yet.");
			return;
		}
		
		this.device.write(command);
	}
	
	/**
	 * Returns -2 only when the write throws; every read failure comes back from receiveInteger as
	 * -1.
	 */
	private int sendAndReceive(Module module, int address, char action, String command) {
		try {
			this.send(module, address, action, command);
		} catch (IOException e) {
			System.err.println("Can not write to iCATch: " + e.getMessage());
			return -2;
		}
		
		//force a little delay before reading the response
		try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
		
		return this.receiveInteger(this.sensorTimeoutThreshold);
	}
	
	public void sleep(double seconds) {
		try {
			// The cast truncates to whole milliseconds: 4 beats × 0.15 s gives 600 ms. Any
			// exception is swallowed, and an interrupt is not re-flagged.
			Thread.sleep((int)(seconds * 1000));
		} catch (Exception e) {			
		}
	}
	
	/**
	 * Stop playing sound on the slot that has Sound Module attached
	 * @param address of the slot
	 */
	protected void stopPlayingSound(int address) {
		// Duration 0 makes playSound send one stop command without sleeping.
		this.playSound(address, Tone.C, Pitch.NATURAL, 1, 0, 0);
	}
	
	/**
	 * Turn off all color LEDs in LED matrix of slot's LED Matrix module
	 * @param address of the slot
	 * @param value color of the LEDs to be turned off
	 */
	public void turnOffAllLedsInLedMatrix(int address, LedColor value) {
		try {
			// A one-character LedColor string is what makes the parameter four characters long.
			this.send(Module.LED_MATRIX, address, 'd', value.toString() + "000");
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Turn off color LED on slot
	 * @param address of the slot which needs to have Color Single LED module attached
	 * @param value Color of LED to be turned off
	 */
	public void turnOffLed(int address, LedColor value) {
		try {
			this.send(Module.SINGLE_LED, address, 'f', value.toString() + "000");
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}			
	}
	
	/**
	 * Turn off color LED with slot with LED Matrix module attached
	 * @param address of the slot
	 * @param value color of the LED to be turned off
	 * @param row of the LED
	 * @param column of the LED
	 */
	public void turnOffLedInLedMatrix(int address, LedColor value, int row, int column) {
		try {
			// Row and column are appended as decimal text, so row 2, column 3 gives the color plus
			// "230". Two-digit values lengthen the parameter and only trigger the length warning.
			this.send(Module.LED_MATRIX, address, 'f', value.toString() + row + column + "0");
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		
	}
	
	/**
	 * Turn off vibration motor on slot with Vibration Motor module attached
	 * @param address of the slot
	 */
	public void turnOffVibrationMotor(int address) {
		try {
			// Across modules, 'n' turns on and 'f' turns off; the LED matrix uses 'b' and 'd' for
			// all its LEDs.
			this.send(Module.VIBRATION_MOTOR, address, 'f', "0000");
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Turn on all LEDs in LED matrix of slot
	 * @param address of the slot
	 * @param value color of the LED
	 */
	public void turnOnAllLedsInLedMatrix(int address, LedColor value) {
		try {
			this.send(Module.LED_MATRIX, address, 'b', value.toString() + "000");
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Turn on an LED on the slot
	 * @param address of the slot which needs to have Color Single LED module attached
	 * @param value color of the LED module
	 */
	public void turnOnLed(int address, LedColor value) {
		try {
			this.send(Module.SINGLE_LED, address, 'n', value.toString() + "000");
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
	
	/**
	 * Turn on color LED with slot with LED Matrix module attached.
	 * @param address of the slot
	 * @param value color of the LED
	 * @param row of the LED
	 * @param column of the LED
	 */
	public void turnOnLedInLedMatrix(int address, LedColor value, int row, int column) {
		try {
			this.send(Module.LED_MATRIX, address, 'n', value.toString() + row + column + "0");
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
		
	}
	
	/**
	 * Turn on vibration motor on slot with Vibration Motor module attached
	 * @param address of the slot
	 */
	public void turnOnVibrationMotor(int address) {
		try {
			this.send(Module.VIBRATION_MOTOR, address, 'n', "0000");
		} catch (IOException e) {
			System.err.println(e.getMessage());
		}
	}
}
