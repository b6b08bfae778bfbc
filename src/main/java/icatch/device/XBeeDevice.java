/*
 * Talks to a remote XBee radio through the xbee-api library over a 9600-baud serial connection.
 * Incoming frames reach processResponse through the library's listener callback, which records the
 * RSSI of RX frames and appends their payload as characters to a shared buffer; read then hands
 * out eight characters at a time. write turns a string into bytes, sends it as a 16-bit-addressed
 * TX request, waits for the status reply and turns any failure into an IOException. The RSSI of
 * the latest received frame feeds getSignalStrength.
 */
package icatch.device;

import com.rapplogic.xbee.api.ApiId;
import com.rapplogic.xbee.api.PacketListener;
import com.rapplogic.xbee.api.XBee;
import com.rapplogic.xbee.api.XBeeAddress16;
import com.rapplogic.xbee.api.XBeeException;
import com.rapplogic.xbee.api.XBeeResponse;
import com.rapplogic.xbee.api.XBeeTimeoutException;
import com.rapplogic.xbee.api.wpan.RxResponse16;
import com.rapplogic.xbee.api.wpan.RxResponse64;
import com.rapplogic.xbee.api.wpan.TxRequest16;
import com.rapplogic.xbee.api.wpan.TxStatusResponse;

import java.io.IOException;

public class XBeeDevice implements CommunicationDevice, PacketListener{

	/**
	 * Created with the object, so each XBeeDevice wraps a single XBee connection, which disconnect
	 * closes.
	 */
	private XBee xbee = new XBee();
	private boolean isConnected = false;
	/**
	 * RSSI of the most recent RX frame; stays 0 until one arrives.
	 */
	private int lastSignalStrength = 0;
	private StringBuffer sb = new StringBuffer();	
	
	private static final int PACKET_LENGTH = 8;
	
	@Override
	public boolean connect(String comPort) {
		try {
			xbee.initProviderConnection(new XBeeSerialConnection(comPort, 9600));
			xbee.addPacketListener(this);
			isConnected = true;
			// An interruption during the one-second wait is only logged; the connection is already
			// up, so true is still returned.
			Thread.sleep(1000);
		} catch (XBeeException e) {
			e.printStackTrace();
			return false;
		}catch(InterruptedException e){
			e.printStackTrace();
		}
		return true;
	}

	@Override
	public void disconnect() {
		xbee.close();
		isConnected = false;
	}

	@Override
	public int getSignalStrength() {
		// Before any frame arrives this is 100; afterwards it is 100 plus the stored RSSI, so a
		// stored value of -45 gives 55.
		return 100 + lastSignalStrength;
	}

	@Override
	public boolean isConnected() {
		return isConnected;
	}

	@Override
	public boolean isDataAvailable() {
		if(sb.length() > 0) return true;
		return false;
	}

	@Override
	public void processResponse(XBeeResponse response) {
		int[] data = null;
		// Only the two RX frame types carry an RSSI and a payload, and only they reach the
		// buffering step below.
		if(response.getApiId() == ApiId.RX_16_RESPONSE) {
			RxResponse16 res = (RxResponse16)response;
			lastSignalStrength = res.getRssi();
			data = res.getData();
		}else if(response.getApiId() == ApiId.RX_64_RESPONSE) {
			RxResponse64 res = (RxResponse64)response;
			lastSignalStrength = res.getRssi();
			data = res.getData();
		}else if(response.getApiId() == ApiId.TX_STATUS_RESPONSE) {
			TxStatusResponse status = (TxStatusResponse)response;
			if(status.getStatus() == TxStatusResponse.Status.NO_ACK) {
				System.err.println("Cannot receive response from the other XBee, message may not be delivered.");
			}
			return;
		}else {
			System.err.println("Unknown API id: " + response.getApiId());
			return;
		}
		if(data != null) {
			// A wrong length is only reported: the payload is still appended, so reads split the
			// stream every eight characters, not per frame.
			if(data.length != PACKET_LENGTH) System.err.println("Data length is incorrect, expected " + PACKET_LENGTH + "but received " + data.length);
			for(int d = 0; d < data.length; d++) {
				// Each int is cast to a char, so each payload value becomes one character.
				sb.append((char)data[d]);
			}
		}
	}

	@Override
	public String read() {
		String result = "";
		// Eight characters are taken only when available; otherwise an empty string is returned
		// and the buffer is left untouched.
		if(sb.length() >= PACKET_LENGTH){
			result = sb.substring(0,PACKET_LENGTH);
			sb.delete(0, PACKET_LENGTH);
		}else{
			System.err.println("Reading more than the size of device buffer.");
		}
		return result;
	}

	@Override
	public void write(String commandString) throws IOException {
		// getBytes uses the platform default charset, and each byte is widened to int with its
		// sign, so bytes above 127 become negative values.
		byte[] bytes =  commandString.getBytes();
		int[] ints = new int[bytes.length];
		for(int i=0; i<bytes.length; i++) ints[i] = bytes[i];
		
		TxRequest16 tx = new TxRequest16(new XBeeAddress16(0x33,0x20), ints);
		TxStatusResponse status = null;
		try {
			// sendSynchronous waits for the matching response or a timeout; both timeout and other
			// library errors reach the caller as an IOException carrying only the message.
			status = (TxStatusResponse) xbee.sendSynchronous(tx);
		}catch(XBeeTimeoutException e) {
			throw new IOException(e.getMessage());
		}catch(XBeeException e) {
			throw new IOException(e.getMessage());
		}
		
		if(status == null) {
			throw new IOException("Can not send data to XBee.");
		}
		// A status reply that reports an error also fails the write, with the status included in
		// the message.
		if(status.isError()) {
			throw new IOException("Can not send data to XBee, status code: " + status.getStatus());
		}

	}

}
