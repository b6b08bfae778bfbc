/*
 * Contract for a port-connected link that exchanges string packets and reports signal strength.
 */
package icatch.device;

import java.io.IOException;

public interface CommunicationDevice {
	boolean connect(String comPort);
	void disconnect();
	int getSignalStrength();
	boolean isConnected();
	boolean isDataAvailable();
	String read();
	void write(String commandString) throws IOException;
}
