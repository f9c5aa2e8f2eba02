/*
 * commedia: the native half of org.alvotec.video.Media and CodecJNI. H.264 goes through FFmpeg
 * (libavcodec's libx264 encoder and h264 decoder), VP8 through libvpx, and scaling and colour
 * conversion through libswscale.
 */
#include <jni.h>
#include <string.h>
#include <libavcodec/avcodec.h>
#include <libavutil/imgutils.h>
#include <libavutil/opt.h>
#include <libswscale/swscale.h>
#include <vpx/vpx_encoder.h>
#include <vpx/vpx_decoder.h>
#include <vpx/vp8cx.h>
#include <vpx/vp8dx.h>

#define BYTES(a) ((uint8_t *)(*env)->GetByteArrayElements(env, a, NULL))
#define DONE(a, p) (*env)->ReleaseByteArrayElements(env, a, (jbyte *)(p), 0)
#define DROP(a, p) (*env)->ReleaseByteArrayElements(env, a, (jbyte *)(p), JNI_ABORT)
#define LEN(a) ((*env)->GetArrayLength(env, a))

/* H.264: the encoder with its input picture, the decoder with its output picture. */
static AVCodecContext *enc, *dec;
static AVFrame *enc_frame, *dec_frame;
static AVPacket *enc_packet, *dec_packet;
static int64_t enc_pts;
/* Scale's two output sizes: 0 the encoder's, 1 the second size; and its two scalers. */
static int sizes[2][2];
static struct SwsContext *scalers[2], *enc_sws, *dec_sws, *conv_sws, *vpx_sws;

/* VP8 */
static vpx_codec_ctx_t vpx_enc, vpx_dec;
static int vpx_width, vpx_height, vpx_open;
static vpx_codec_pts_t vpx_pts;

/*
 * Converts (and scales) a picture into a packed buffer through an aligned, padded image:
 * swscale's SIMD paths need 16-byte aligned rows and write past a row's end.
 */
static int sws_to_buffer(struct SwsContext **ctx, uint8_t *const src[4], const int src_lines[4],
		int src_fmt, int sw, int sh, uint8_t *out, int dst_fmt, int dw, int dh)
{
	uint8_t *dst[4];
	int dst_lines[4], n;

	*ctx = sws_getCachedContext(*ctx, sw, sh, src_fmt, dw, dh, dst_fmt, SWS_BILINEAR, NULL, NULL, NULL);
	if (!*ctx || av_image_alloc(dst, dst_lines, dw, dh, dst_fmt, 32) < 0)
		return -1;
	sws_scale(*ctx, (const uint8_t *const *)src, src_lines, 0, sh, dst, dst_lines);
	n = av_image_copy_to_buffer(out, av_image_get_buffer_size(dst_fmt, dw, dh, 1),
			(const uint8_t *const *)dst, dst_lines, dst_fmt, dw, dh, 1);
	av_freep(&dst[0]);
	return n;
}

/* The same from a packed buffer, first copied into an aligned image, since swscale reads past rows too. */
static int convert(struct SwsContext **ctx, const uint8_t *in, int src_fmt, int sw, int sh,
		uint8_t *out, int dst_fmt, int dw, int dh)
{
	uint8_t *src[4], *packed[4];
	int src_lines[4], packed_lines[4], n;

	if (av_image_alloc(src, src_lines, sw, sh, src_fmt, 32) < 0)
		return -1;
	av_image_fill_arrays(packed, packed_lines, in, src_fmt, sw, sh, 1);
	av_image_copy(src, src_lines, (const uint8_t **)packed, packed_lines, src_fmt, sw, sh);
	n = sws_to_buffer(ctx, src, src_lines, src_fmt, sw, sh, out, dst_fmt, dw, dh);
	av_freep(&src[0]);
	return n;
}

/* convert() between two Java arrays; -1 when either is too small for its picture. */
static int jconvert(JNIEnv *env, struct SwsContext **ctx, jbyteArray in, int src_fmt, int sw, int sh,
		jbyteArray out, int dst_fmt, int dw, int dh)
{
	uint8_t *src, *dst;
	int n;

	if (sw <= 0 || sh <= 0 || dw <= 0 || dh <= 0
			|| LEN(in) < av_image_get_buffer_size(src_fmt, sw, sh, 1)
			|| LEN(out) < av_image_get_buffer_size(dst_fmt, dw, dh, 1))
		return -1;
	src = BYTES(in);
	dst = BYTES(out);
	n = convert(ctx, src, src_fmt, sw, sh, dst, dst_fmt, dw, dh);
	DROP(in, src);
	DONE(out, dst);
	return n;
}

JNIEXPORT jstring JNICALL Java_org_alvotec_video_Media_stringFromJNI(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, av_version_info());
}

JNIEXPORT jstring JNICALL Java_org_alvotec_video_Media_HelloWorld(JNIEnv *env, jobject self)
{
	return (*env)->NewStringUTF(env, "Hello World");
}

JNIEXPORT void JNICALL Java_org_alvotec_video_Media_ExitFFmpeg(JNIEnv *env, jobject self)
{
	avcodec_free_context(&enc);
	avcodec_free_context(&dec);
	av_frame_free(&enc_frame);
	av_frame_free(&dec_frame);
	av_packet_free(&enc_packet);
	av_packet_free(&dec_packet);
	for (int i = 0; i < 2; i++) {
		sws_freeContext(scalers[i]);
		scalers[i] = NULL;
	}
	sws_freeContext(enc_sws);
	sws_freeContext(dec_sws);
	enc_sws = dec_sws = NULL;
}

JNIEXPORT jint JNICALL Java_org_alvotec_video_Media_InitializeFFmpeg(JNIEnv *env, jobject self,
		jint width, jint height, jint bitrate, jint width_s, jint height_s, jint bitrate_s)
{
	const AVCodec *encoder = avcodec_find_encoder_by_name("libx264");
	const AVCodec *decoder = avcodec_find_decoder(AV_CODEC_ID_H264);

	Java_org_alvotec_video_Media_ExitFFmpeg(env, self);
	if (width <= 0 || height <= 0 || width_s <= 0 || height_s <= 0)
		return -1;
	if (!encoder || !decoder)
		return -2;
	enc = avcodec_alloc_context3(encoder);
	enc->width = width;
	enc->height = height;
	enc->bit_rate = bitrate;
	enc->time_base = (AVRational){1, 25};
	enc->pix_fmt = AV_PIX_FMT_YUV420P;
	av_opt_set(enc->priv_data, "preset", "ultrafast", 0);
	av_opt_set(enc->priv_data, "tune", "zerolatency", 0);
	dec = avcodec_alloc_context3(decoder);
	dec->thread_count = 1;
	enc_frame = av_frame_alloc();
	dec_frame = av_frame_alloc();
	enc_packet = av_packet_alloc();
	dec_packet = av_packet_alloc();
	enc_frame->width = width;
	enc_frame->height = height;
	enc_frame->format = AV_PIX_FMT_YUV420P;
	if (avcodec_open2(enc, encoder, NULL) < 0 || avcodec_open2(dec, decoder, NULL) < 0
			|| av_frame_get_buffer(enc_frame, 32) < 0) {
		Java_org_alvotec_video_Media_ExitFFmpeg(env, self);
		return -3;
	}
	enc_pts = 0;
	sizes[0][0] = width;
	sizes[0][1] = height;
	sizes[1][0] = width_s;
	sizes[1][1] = height_s;
	return 0;
}

JNIEXPORT jint JNICALL Java_org_alvotec_video_Media_EncodeH264(JNIEnv *env, jobject self,
		jbyteArray RGBData, jbyteArray YUVData, jbyteArray BitStreamData, jbyteArray H264FrameType)
{
	uint8_t *yuv, *bits, *packed[4];
	int lines[4], n = 0, key = 0;

	if (!enc)
		return -1;
	if (LEN(H264FrameType) < 1 || jconvert(env, &enc_sws, RGBData, AV_PIX_FMT_RGB24, enc->width, enc->height,
			YUVData, AV_PIX_FMT_YUV420P, enc->width, enc->height) < 0)
		return -2;
	yuv = BYTES(YUVData);
	av_frame_make_writable(enc_frame);
	av_image_fill_arrays(packed, lines, yuv, AV_PIX_FMT_YUV420P, enc->width, enc->height, 1);
	av_image_copy(enc_frame->data, enc_frame->linesize, (const uint8_t **)packed, lines,
			AV_PIX_FMT_YUV420P, enc->width, enc->height);
	DROP(YUVData, yuv);
	enc_frame->pts = enc_pts++;
	if (avcodec_send_frame(enc, enc_frame) < 0)
		return -3;
	bits = BYTES(BitStreamData);
	while (avcodec_receive_packet(enc, enc_packet) == 0) {
		if (n >= 0 && n + enc_packet->size <= LEN(BitStreamData)) {
			memcpy(bits + n, enc_packet->data, enc_packet->size);
			n += enc_packet->size;
		} else {
			n = -2;
		}
		key |= (enc_packet->flags & AV_PKT_FLAG_KEY) != 0;
		av_packet_unref(enc_packet);
	}
	DONE(BitStreamData, bits);
	(*env)->SetByteArrayRegion(env, H264FrameType, 0, 1, (jbyte *)&(jbyte){key});
	return n;
}

JNIEXPORT jint JNICALL Java_org_alvotec_video_Media_DecodeH264(JNIEnv *env, jobject self,
		jbyteArray Data, jbyteArray Rgb, jint Len)
{
	uint8_t *rgb;
	int n;

	if (!dec || Len <= 0 || Len > LEN(Data) || av_new_packet(dec_packet, Len) < 0)
		return -1;
	(*env)->GetByteArrayRegion(env, Data, 0, Len, (jbyte *)dec_packet->data);
	n = avcodec_send_packet(dec, dec_packet);
	av_packet_unref(dec_packet);
	if (n < 0)
		return -2;
	if (avcodec_receive_frame(dec, dec_frame) < 0)
		return 0;
	n = -3;
	if (LEN(Rgb) >= dec_frame->width * dec_frame->height * 3) {
		rgb = BYTES(Rgb);
		n = sws_to_buffer(&dec_sws, dec_frame->data, dec_frame->linesize, dec_frame->format,
				dec_frame->width, dec_frame->height, rgb, AV_PIX_FMT_RGB24, dec_frame->width, dec_frame->height);
		DONE(Rgb, rgb);
	}
	av_frame_unref(dec_frame);
	return n;
}

JNIEXPORT jint JNICALL Java_org_alvotec_video_Media_Scale(JNIEnv *env, jobject self, jint index,
		jint out_index, jbyteArray RGBData, jint width, jint height, jbyteArray ScaleData)
{
	if (index < 0 || index > 1 || out_index < 0 || out_index > 1)
		return -1;
	return jconvert(env, &scalers[index], RGBData, AV_PIX_FMT_RGB24, width, height,
			ScaleData, AV_PIX_FMT_RGB24, sizes[out_index][0], sizes[out_index][1]);
}

/* The colour conversions, shared by Media and CodecJNI. */
static void nv21_to_rgb(JNIEnv *env, jbyteArray in, int width, int height, int type, jbyteArray out)
{
	jconvert(env, &conv_sws, in, AV_PIX_FMT_NV21, width, height,
			out, type == 0 ? AV_PIX_FMT_RGB24 : AV_PIX_FMT_RGB565LE, width, height);
}

static void to_i420(JNIEnv *env, jbyteArray in, int fmt, jbyteArray out, int width, int height)
{
	jconvert(env, &conv_sws, in, fmt, width, height, out, AV_PIX_FMT_YUV420P, width, height);
}

static void i420_to_rgb(JNIEnv *env, jbyteArray in, jbyteArray out, int width, int height)
{
	jconvert(env, &conv_sws, in, AV_PIX_FMT_YUV420P, width, height, out, AV_PIX_FMT_RGB24, width, height);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_Media_yuv420sp2rgb(JNIEnv *env, jobject self,
		jbyteArray in_frame, jint width, jint height, jint output_type, jbyteArray out_frame)
{
	nv21_to_rgb(env, in_frame, width, height, output_type, out_frame);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_CodecJNI_yuv420sp2rgb(JNIEnv *env, jobject self,
		jbyteArray in_frame, jint width, jint height, jint output_type, jbyteArray out_frame)
{
	nv21_to_rgb(env, in_frame, width, height, output_type, out_frame);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_Media_yuv420spToYuv420(JNIEnv *env, jobject self,
		jbyteArray in_frame, jbyteArray out_frame, jint width, jint height)
{
	to_i420(env, in_frame, AV_PIX_FMT_NV21, out_frame, width, height);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_Media_ConvertRGB2YUV420(JNIEnv *env, jobject self,
		jbyteArray RGBData, jbyteArray YUVData, jint Width, jint Height)
{
	to_i420(env, RGBData, AV_PIX_FMT_RGB24, YUVData, Width, Height);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_CodecJNI_ConvertRGB2YUV420(JNIEnv *env, jobject self,
		jbyteArray argb, jbyteArray ref, jint width, jint height)
{
	to_i420(env, argb, AV_PIX_FMT_ARGB, ref, width, height);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_Media_ConvertYUV4202RGB24(JNIEnv *env, jobject self,
		jbyteArray YUVData, jbyteArray RGBData, jint Width, jint Height)
{
	i420_to_rgb(env, YUVData, RGBData, Width, Height);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_CodecJNI_ConvertYUV4202RGB24(JNIEnv *env, jobject self,
		jbyteArray in, jbyteArray out, jint width, jint height)
{
	i420_to_rgb(env, in, out, width, height);
}

JNIEXPORT void JNICALL Java_org_alvotec_video_CodecJNI_ExitVPXCodec(JNIEnv *env, jobject self)
{
	if (vpx_open) {
		vpx_codec_destroy(&vpx_enc);
		vpx_codec_destroy(&vpx_dec);
		vpx_open = 0;
	}
	sws_freeContext(vpx_sws);
	vpx_sws = NULL;
}

JNIEXPORT jint JNICALL Java_org_alvotec_video_CodecJNI_InitializeVPXCodec(JNIEnv *env, jobject self,
		jint width, jint height, jint bps, jint frameRate)
{
	vpx_codec_enc_cfg_t cfg;

	Java_org_alvotec_video_CodecJNI_ExitVPXCodec(env, self);
	if (width <= 0 || height <= 0 || frameRate <= 0
			|| vpx_codec_enc_config_default(vpx_codec_vp8_cx(), &cfg, 0))
		return -1;
	cfg.g_w = width;
	cfg.g_h = height;
	cfg.rc_target_bitrate = bps / 1000;
	cfg.g_timebase = (struct vpx_rational){1, frameRate};
	cfg.g_lag_in_frames = 0;
	cfg.rc_end_usage = VPX_CBR;
	if (vpx_codec_enc_init(&vpx_enc, vpx_codec_vp8_cx(), &cfg, 0))
		return -2;
	if (vpx_codec_dec_init(&vpx_dec, vpx_codec_vp8_dx(), NULL, 0)) {
		vpx_codec_destroy(&vpx_enc);
		return -3;
	}
	vpx_width = width;
	vpx_height = height;
	vpx_pts = 0;
	vpx_open = 1;
	return 0;
}

JNIEXPORT jint JNICALL Java_org_alvotec_video_CodecJNI_EncodeVPX(JNIEnv *env, jobject self,
		jint ftype, jint len, jbyteArray in, jbyteArray out)
{
	vpx_image_t image;
	vpx_codec_iter_t iter = NULL;
	const vpx_codec_cx_pkt_t *packet;
	uint8_t *src, *dst;
	int n = 0;

	if (!vpx_open || len < vpx_width * vpx_height * 3 / 2 || len > LEN(in))
		return -1;
	src = BYTES(in);
	vpx_img_wrap(&image, VPX_IMG_FMT_I420, vpx_width, vpx_height, 1, src);
	n = vpx_codec_encode(&vpx_enc, &image, vpx_pts++, 1, ftype == 1 ? VPX_EFLAG_FORCE_KF : 0, VPX_DL_REALTIME);
	DROP(in, src);
	if (n)
		return -2;
	dst = BYTES(out);
	while ((packet = vpx_codec_get_cx_data(&vpx_enc, &iter)) != NULL) {
		if (packet->kind != VPX_CODEC_CX_FRAME_PKT)
			continue;
		if (n >= 0 && n + packet->data.frame.sz <= LEN(out)) {
			memcpy(dst + n, packet->data.frame.buf, packet->data.frame.sz);
			n += packet->data.frame.sz;
		} else {
			n = -3;
		}
	}
	DONE(out, dst);
	return n;
}

JNIEXPORT jint JNICALL Java_org_alvotec_video_CodecJNI_DecodeVPX(JNIEnv *env, jobject self,
		jbyteArray in, jbyteArray out, jint len, jint type)
{
	vpx_codec_iter_t iter = NULL;
	vpx_image_t *image;
	uint8_t *src, *dst;
	int n, w, h;

	if (!vpx_open || len <= 0 || len > LEN(in))
		return -1;
	src = BYTES(in);
	n = vpx_codec_decode(&vpx_dec, src, len, NULL, 0);
	DROP(in, src);
	if (n)
		return -2;
	if ((image = vpx_codec_get_frame(&vpx_dec, &iter)) == NULL)
		return 0;
	w = image->d_w;
	h = image->d_h;
	if (LEN(out) < av_image_get_buffer_size(type == 0 ? AV_PIX_FMT_YUV420P : AV_PIX_FMT_RGB24, w, h, 1))
		return -3;
	int lines[4] = {image->stride[0], image->stride[1], image->stride[2], 0};
	uint8_t *planes[4] = {image->planes[0], image->planes[1], image->planes[2], NULL};
	dst = BYTES(out);
	if (type == 0)
		n = av_image_copy_to_buffer(dst, LEN(out), (const uint8_t *const *)planes, lines,
				AV_PIX_FMT_YUV420P, w, h, 1);
	else
		n = sws_to_buffer(&vpx_sws, planes, lines, AV_PIX_FMT_YUV420P, w, h, dst, AV_PIX_FMT_RGB24, w, h);
	DONE(out, dst);
	return n;
}
