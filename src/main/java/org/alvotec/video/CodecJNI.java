/*
 * Declares native methods for a VPX codec session (initialize with size, bit rate and frame rate,
 * encode, decode, exit) and for converting frames between YUV and RGB layouts; every body is
 * native code.
 */
package org.alvotec.video;

public class CodecJNI {
	
	public native int InitializeVPXCodec(int width, int height, int bps,
			int frameRate);

	public native void ExitVPXCodec();

	public native int EncodeVPX(int ftype, int len, byte[] in, byte[] out);

	public native int DecodeVPX(byte[] in, byte[] out, int len, int type);

	public native void yuv420sp2rgb(byte[] in_frame, int width, int height,
			int output_type, byte[] out_frame);
	public native void ConvertRGB2YUV420(byte[] argb, byte[] ref, int width,
			int height);

	public native void ConvertYUV4202RGB24(byte[] in, byte[] out,
			int width, int height);
}
