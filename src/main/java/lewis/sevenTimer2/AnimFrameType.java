/*
 * Names two frame kinds; AnimTest passes EVIEW to GetAnimFrames.
 */
package lewis.sevenTimer2;

public enum AnimFrameType {
	EVIEW,
	IR
}
