/*
 * Lists the canned effects that playSoundEffect expands into fixed tone sequences.
 */
package icatch;

public enum SoundEffect {
	AMBULANCE, CAR_ALARM, DIE, ERROR, FAIL, HEART_BEAT, MISSLE, SUCCESS,
	WAIT, WORK_IN_PROGRESS_1, WORK_IN_PROGRESS_2
}
