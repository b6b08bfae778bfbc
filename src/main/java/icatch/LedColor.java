package icatch;

/**
 * toString returns the one-character colour code that starts an LED command's parameter.
 */
public enum LedColor {
	RED("R"),
	GREEN("G"),
	BLUE("B");
	
	private String color;
	
	private LedColor(String color) {
		this.color = color;
	}
	
	public String toString() {
		return this.color;
	}
}
