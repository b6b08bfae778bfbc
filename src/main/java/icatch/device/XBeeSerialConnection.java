package icatch.device;

import com.rapplogic.xbee.XBeeConnection;
import com.rapplogic.xbee.api.XBeeException;

import gnu.io.CommPortIdentifier;
import gnu.io.SerialPort;
import gnu.io.SerialPortEvent;
import gnu.io.SerialPortEventListener;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * Serial port that XBeeDevice hands to xbee-api. xbee-api's own opener calls a gnu.io open that
 * returns CommPort, while nrjavaserial's returns RXTXPort, so that call fails at run time and the
 * port is opened here.
 */
class XBeeSerialConnection implements XBeeConnection, SerialPortEventListener {

	private SerialPort serialPort;
	private InputStream inputStream;
	private OutputStream outputStream;
	
	XBeeSerialConnection(String comPort, int baudRate) throws XBeeException {
		try {
			this.serialPort = CommPortIdentifier.getPortIdentifier(comPort).open(this.getClass().getSimpleName(), 2000);
			this.serialPort.setSerialPortParams(baudRate, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
			this.inputStream = this.serialPort.getInputStream();
			this.outputStream = this.serialPort.getOutputStream();
			this.serialPort.addEventListener(this);
			this.serialPort.notifyOnDataAvailable(true);
		} catch (Exception e) {
			if (this.serialPort != null) this.serialPort.close();
			throw new XBeeException(e);
		}
	}
	
	@Override
	public InputStream getInputStream() {
		return this.inputStream;
	}
	
	@Override
	public OutputStream getOutputStream() {
		return this.outputStream;
	}
	
	@Override
	public void close() {
		this.serialPort.close();
	}
	
	@Override
	public void serialEvent(SerialPortEvent event) {
		// The library's reader thread waits on this connection until data comes in.
		synchronized (this) {
			this.notify();
		}
	}
}
