/*
 * Checks the native codec bindings on synthetic pictures. picture builds a gradient in RGB24 or
 * ARGB. meanError gives the mean absolute byte difference between two buffers, and each round trip
 * must stay under a set limit of it. The H.264, scaling, conversion and greeting tests use the
 * shared Media instance and initialize it where they need it. The VP8 test and one colour
 * conversion use CodecJNI.
 */
package org.alvotec.video;

import static org.junit.Assert.*;

import java.util.Random;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs under Robolectric because the example loads commedia there too, and a library binds to
 * one class loader only.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
	private static final int W = 320, H = 240;
	private final Media media = new Media();

	/** A gradient, RGB24 (or ARGB with alpha first). */
	static byte[] picture(int width, int height, boolean alpha) {
		int size = alpha ? 4 : 3;
		byte[] data = new byte[width * height * size];
		for (int i = 0; i < width * height; i++) {
			// p points at the red byte: pixel start + 0 for RGB24, and + 1 for ARGB so that alpha
			// sits at p - 1; for example, ARGB pixel 2 gives p = 9.
			int x = i % width, y = i / width, p = i * size + size - 3;
			if (alpha) {
				data[p - 1] = (byte) 255;
			}
			// Red rises with x and green with y, each to 255, and blue rises with x + y to just
			// under 127.
			data[p] = (byte) (x * 255 / (width - 1));
			data[p + 1] = (byte) (y * 255 / (height - 1));
			data[p + 2] = (byte) ((x + y) * 127 / (width + height));
		}
		return data;
	}

	static double meanError(byte[] a, byte[] b, int length) {
		long sum = 0;
		for (int i = 0; i < length; i++) {
			// Both bytes are masked to 0..255 first, so 250 against 5 counts 245, not a signed
			// difference.
			sum += Math.abs((a[i] & 0xff) - (b[i] & 0xff));
		}
		return (double) sum / length;
	}

	@Test
	public void encodesAndDecodesH264() {
		byte[] rgb = picture(W, H, false), yuv = new byte[W * H * 3 / 2], bits = new byte[200000];
		byte[] type = new byte[1], decoded = new byte[W * H * 3];
		// Exits first so that the encoder is known to be uninitialized; encoding then must fail
		// with a negative result.
		media.ExitFFmpeg();
		assertTrue(media.EncodeH264(rgb, yuv, bits, type) < 0);
		// A zero width must be refused.
		assertTrue(media.InitializeFFmpeg(0, H, 400000, 160, 120, 100000) < 0);
		assertEquals(0, media.InitializeFFmpeg(W, H, 400000, 160, 120, 100000));
		for (int frame = 0; frame < 2; frame++) {
			int length = media.EncodeH264(rgb, yuv, bits, type);
			assertTrue(length > 0);
			// Only the first frame after initialization is flagged as a key frame, with 1.
			assertEquals(frame == 0 ? 1 : 0, type[0]);
			if (frame == 0) {
				// A key frame starts with a 4-byte start code followed by a NAL of type 7, a
				// sequence parameter set.
				assertArrayEquals(new byte[] { 0, 0, 0, 1 }, java.util.Arrays.copyOf(bits, 4));
				assertEquals(7, bits[4] & 0x1f);
			}
			assertEquals(W * H * 3, media.DecodeH264(bits, decoded, length));
			// The coding is lossy, so the test requires only a mean error under 6 per byte.
			assertTrue(meanError(rgb, decoded, decoded.length) < 6);
		}
		media.ExitFFmpeg();
	}

	@Test
	public void encodesAndDecodesVp8() {
		CodecJNI codec = new CodecJNI();
		byte[] yuv = new byte[W * H * 3 / 2], out = new byte[100000], rgb = new byte[W * H * 3];
		codec.ConvertRGB2YUV420(picture(W, H, true), yuv, W, H);
		assertEquals(0, codec.InitializeVPXCodec(W, H, 500000, 15));
		// ftype 1 is used first, then 0; in VP8 a key frame's frame tag has bit 0 clear, so the
		// check on out[0] expects 0 and then 1.
		for (int ftype = 1; ftype >= 0; ftype--) {
			int length = codec.EncodeVPX(ftype, yuv.length, yuv, out);
			assertTrue(length > 0);
			assertEquals(1 - ftype, out[0] & 1);
			// Decodes to RGB24, which is compared with the same gradient without alpha.
			assertEquals(W * H * 3, codec.DecodeVPX(out, rgb, length, 1));
			assertTrue(meanError(picture(W, H, false), rgb, rgb.length) < 8);
		}
		codec.ExitVPXCodec();
	}

	@Test
	public void scalesToTheSecondSize() {
		byte[] rgb = picture(W, H, false), scaled = new byte[160 * 120 * 3], averaged = new byte[scaled.length];
		for (int i = 0; i < averaged.length; i++) {
			// For output byte i, x and y are the top-left corner of its 2×2 source block and c is
			// its channel; for example, i = 3 is pixel 1, giving x = 2, y = 0, c = 0.
			int x = i / 3 % 160 * 2, y = i / 3 / 160 * 2, c = i % 3, sum = 0;
			for (int d = 0; d < 4; d++) {
				sum += rgb[((y + d / 2) * W + x + d % 2) * 3 + c] & 0xff;
			}
			// The reference is a plain 2×2 box average, which Scale must match within a mean of 3
			// per byte.
			averaged[i] = (byte) (sum / 4);
		}
		assertEquals(0, media.InitializeFFmpeg(W, H, 400000, 160, 120, 100000));
		// Scale returns the number of bytes written, one 160×120 RGB24 picture.
		assertEquals(scaled.length, media.Scale(0, 1, rgb, W, H, scaled));
		assertTrue(meanError(averaged, scaled, scaled.length) < 3);
		// The same call with 2 in place of 0 must be refused with a negative result.
		assertTrue(media.Scale(2, 1, rgb, W, H, scaled) < 0);
		media.ExitFFmpeg();
	}

	@Test
	public void convertsColours() {
		int w = 176, h = 144, y = 100, u = 90, v = 180;
		byte[] nv21 = new byte[w * h * 3 / 2];
		for (int i = 0; i < nv21.length; i++) {
			// NV21 layout: a Y plane, then interleaved chroma with V at even indexes and U at odd
			// ones, all set to constants.
			nv21[i] = (byte) (i < w * h ? y : i % 2 == 0 ? v : u);
		}
		// The expected RGB comes from the BT.601 video-range formulas; for example, red is
		// 1.164·84 + 1.596·52 ≈ 180.8, rounded to 181, green rounds to 70 and blue to 21.
		double luma = 1.164 * (y - 16);
		int[] expected = { (int) Math.round(luma + 1.596 * (v - 128)),
				(int) Math.round(luma - 0.813 * (v - 128) - 0.391 * (u - 128)),
				(int) Math.round(luma + 2.018 * (u - 128)) };
		byte[] rgb = new byte[w * h * 3], rgb565 = new byte[w * h * 2];
		// The last argument picks the output, as the buffer sizes show: 0 for three bytes per
		// pixel, 1 for two.
		new CodecJNI().yuv420sp2rgb(nv21, w, h, 0, rgb);
		media.yuv420sp2rgb(nv21, w, h, 1, rgb565);
		for (int c = 0; c < 3; c++) {
			// Checks the pixel at the middle of the buffer, each channel within 3.
			assertEquals(expected[c], rgb[w * h * 3 / 2 + c] & 0xff, 3);
		}
		// Pixel 50 is read little-endian: red in bits 11–15, green in 5–10 and blue in 0–4, each
		// compared with the 8-bit value shifted down to its width.
		int pixel = (rgb565[100] & 0xff) | (rgb565[101] & 0xff) << 8;
		assertEquals(expected[0] >> 3, pixel >> 11, 1);
		assertEquals(expected[1] >> 2, pixel >> 5 & 0x3f, 1);
		assertEquals(expected[2] >> 3, pixel & 0x1f, 1);

		// Random bytes from a fixed seed make the plane reordering checkable byte by byte.
		new Random(1).nextBytes(nv21);
		byte[] i420 = new byte[nv21.length];
		media.yuv420spToYuv420(nv21, i420, w, h);
		for (int i = 0; i < w * h / 4; i++) {
			// I420 wants a U plane and then a V plane, so U comes from the odd interleaved bytes
			// and V from the even ones.
			assertEquals(nv21[w * h + 2 * i + 1], i420[w * h + i]);
			assertEquals(nv21[w * h + 2 * i], i420[w * h * 5 / 4 + i]);
		}
		// The Y plane must be copied unchanged.
		assertArrayEquals(java.util.Arrays.copyOf(nv21, w * h), java.util.Arrays.copyOf(i420, w * h));

		byte[] picture = picture(w, h, false);
		media.ConvertRGB2YUV420(picture, i420, w, h);
		media.ConvertYUV4202RGB24(i420, rgb, w, h);
		// RGB to YUV420 and back loses chroma detail, so a mean error under 4 is allowed.
		assertTrue(meanError(picture, rgb, rgb.length) < 4);
	}

	@Test
	public void greets() {
		assertFalse(media.stringFromJNI().isEmpty());
		assertEquals("Hello World", media.HelloWorld());
	}
}
