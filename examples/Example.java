import icatch.LedColor;
import icatch.SoundEffect;
import icatch.iCATch;

/**
 * Connects to the board on the port given, reads the dial in slot 1 and the light sensor in slot 2,
 * turns the single colour LED in slot 3 on and off, plays SUCCESS on the sound module in slot 4,
 * prints the signal strength and disconnects.
 */
public class Example {
	public static void main(String[] args) {
		iCATch icatch = new iCATch();
		if (!icatch.connect(args[0])) System.exit(1);
		
		System.out.println("Dial: " + icatch.getDialReading(1));
		System.out.println("Light sensor: " + icatch.getLightSensorReading(2));
		
		icatch.turnOnLed(3, LedColor.GREEN);
		icatch.sleep(1);
		icatch.turnOffLed(3, LedColor.GREEN);
		
		icatch.playSoundEffect(4, SoundEffect.SUCCESS, 8);
		System.out.println("Signal strength: " + icatch.getSignalStrength());
		
		icatch.disconnect();
	}
}
