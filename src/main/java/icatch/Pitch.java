/*
 * Names the three semitone adjustments, each printing as a one-character mark through toString.
 */
package icatch;

public enum Pitch {
	NATURAL(" "),
	SHARP("#"),
	FLAT("b");
	
	private String pitch;
	
	private Pitch(String pitch) {
		this.pitch = pitch;		
	}	
	
	public String toString() {
		return this.pitch;
	}		
}
