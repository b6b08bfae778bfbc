/*
 * Seven note letters, whose names playSound sends as each sound command's first character.
 */
package icatch;

public enum Tone {
	A, B, C, D, E, F, G
}
