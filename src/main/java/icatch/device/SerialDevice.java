/*
 * Drives a serial port through the gnu.io classes: connect opens the named port at 9600 baud, 8
 * data bits, 1 stop bit and no parity, wraps its streams, and registers this object as the port's
 * event listener. Each data-available event pulls eight characters into a shared buffer, and read
 * hands them out one eight-character packet at a time. write sends a string and flushes it at
 * once. disconnect closes the reader, writer and port, and connect also calls it to undo a partly
 * finished open.
 */
package icatch.device;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

public class SerialDevice implements CommunicationDevice, SerialPortEventListener {

	private SerialPort serialPort = null;
	private BufferedReader inputReader = null;
	private BufferedWriter outputWriter = null;
	
	private boolean isConnected = false;
	/**
	 * Receive buffer filled by serialEvent on the port's event thread and drained by read; each
	 * StringBuffer method is synchronized on its own.
	 */
	private StringBuffer sb = new StringBuffer();
	
	/**
	 * Characters per packet: serialEvent reads this many per event and read returns exactly this
	 * many.
	 */
	private static final int PACKET_LENGTH = 8;  
	
	@Override
	public boolean connect(String comPort) {
		CommPortIdentifier portId;
        try {
        portId = CommPortIdentifier.getPortIdentifier(comPort);
        
        if(portId.isCurrentlyOwned()) {
        	System.err.println("Port is currently in use.");
        	return false;
        }else {
        	System.out.println("Connecting to serial port: " + comPort);
        	
        	// The owner name is the class's simple name; open waits up to 2000 ms for the port,
        	// and a failure there reaches the catch below, which returns false.
        	CommPort commPort = portId.open(this.getClass().getSimpleName(), 2000);
        	
        	if(commPort instanceof SerialPort) {
        		serialPort = (SerialPort) commPort;
        		serialPort.setSerialPortParams(9600,
        				SerialPort.DATABITS_8,
        				SerialPort.STOPBITS_1,
        				SerialPort.PARITY_NONE);
        		
        		inputReader = new BufferedReader(new InputStreamReader(serialPort.getInputStream()));
        		outputWriter = new BufferedWriter(new OutputStreamWriter(serialPort.getOutputStream()));
        		
        		
        		// Registering the listener and enabling data-available notification lets
        		// serialEvent fill the buffer without polling.
        		serialPort.addEventListener(this);
        		serialPort.notifyOnDataAvailable(true);
        	
        		// Set before the settle delay, so isConnected already reports true while connect
        		// is still sleeping.
        		isConnected = true;
        	
        		// Give the device some time to settle, depending on the OS
        		String osName = System.getProperty("os.name");
                if (osName.indexOf("Windows") >= 0) {
                    Thread.sleep(2000);
                } else if (osName.indexOf("Mac OS") >= 0) {
                    Thread.sleep(8000);
                } else {
                    System.out.println("Untested OS: " + osName);
                    Thread.sleep(4000);
                }
        		
                System.out.println("Connected to serial port.");
        	}else {
        		System.err.println("The specified port is not a serial port.");
        		// A non-serial port is closed here because serialPort was never assigned, so
        		// disconnect could not close it.
        		commPort.close();
        		return false;
        	}
        }
		}catch(Exception e) {
			e.printStackTrace();
			// A port opened before the failure is closed again.
			this.disconnect();
			return false;
		}
	return true;
	}

	@Override
	public void disconnect() {
		if(inputReader != null) {
			try{
				inputReader.close();
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		if(outputWriter != null) {
			try {
				outputWriter.close();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		// isConnected is cleared even if a close above failed, and the fields keep their old
		// objects.
		if(serialPort != null) serialPort.close();
		isConnected = false;
	}
	/**
     * Gets all available ports.
     * @return  Available serial ports.
     */
    public String[] getPorts() {
        // Read all available ports
        Vector<String> ports = new Vector<String>();
        CommPortIdentifier com;
        
        // Only identifiers of type PORT_SERIAL are kept, in enumeration order; other port types
        // are skipped, and an empty array is returned when none exist.
        Enumeration thePorts = CommPortIdentifier.getPortIdentifiers();
        while (thePorts.hasMoreElements()) {
            com = (CommPortIdentifier) thePorts.nextElement();
            switch (com.getPortType()) {
                case CommPortIdentifier.PORT_SERIAL:
                    ports.add(com.getName());
            }
        }
        
        return ports.toArray(new String[ports.size()]);
    }
	
	@Override
	public int getSignalStrength() {
		// No measurement is taken; this always returns 100.
		return 100;
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}

	@Override
	public boolean isDataAvailable() {
		// True as soon as one character is buffered, even though read needs eight to return
		// anything.
		if(sb.length() > 0) return true;
		return false;
	}

	@Override
	public String read() {
		String result = "";
		// With 11 characters buffered, the first 8 are returned and 3 remain; with 5, nothing is
		// removed and an empty string comes back.
		if(sb.length() >= PACKET_LENGTH){
			result = sb.substring(0,PACKET_LENGTH);
			sb.delete(0, PACKET_LENGTH);
		}else{
			System.err.println("Reading more than the size of device buffer.");
		}
		return result;
	}
	
	@Override
	public void serialEvent(SerialPortEvent oEvent) {
		String line="";
		try {
		    // Reads until eight characters have arrived, then appends them as one unit.
		    for(int i=0;i<PACKET_LENGTH;i++) line += (char)inputReader.read();
		    sb.append(line);
		}catch (IOException ioex){
			System.err.println("IO Error " + ioex);
		}
	}

	@Override
	public void write(String commandString) throws IOException {
		// Flushing sends the command immediately instead of leaving it in the BufferedWriter.
		outputWriter.write(commandString);		
		outputWriter.flush();
	}

}
