/*
 * Declares native methods for an H.264 encode and decode session, whose initializer takes two sets
 * of width, height and bit rate, plus frame scaling and YUV/RGB conversions; the class loads its
 * native library on first initialization.
 */
package org.alvotec.video;

public class Media {
	
    public native String stringFromJNI();  
    public native String HelloWorld();
    
    public native int InitializeFFmpeg(int width, int height, int bitrate, int width_s, int height_s, int bitrate_s);

	public native int EncodeH264(byte[] RGBData, byte[] YUVData, byte[] BitStreamData, byte[] H264FrameType);
	
	public native int Scale(int index, int out_index, byte[] RGBData, int width, int height, byte[] ScaleData);
	
	public native int DecodeH264(byte[] Data, byte[] Rgb, int Len);
	
	public native void yuv420sp2rgb(byte[] in_frame, int width, int height, int output_type, byte[] out_frame);
	
	public native void yuv420spToYuv420(byte[] in_frame, byte[] out_frame, int width, int height);
	
	public native void ConvertRGB2YUV420(byte[] RGBData, byte[] YUVData, int Width, int Height);
	
	public native void ConvertYUV4202RGB24(byte[] YUVData, byte[] RGBData, int Width, int Height);
	
	public native void ExitFFmpeg();

	static {
		// Runs once when the class is initialized, so every native method here resolves against
		// the loaded library before its first call.
		System.loadLibrary("commedia"); 
	}
	
}
