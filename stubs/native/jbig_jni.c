/*
 * Stand-in for the terminal maker's libjbig.so: the JNI functions of com.landicorp.common.jbigUtils
 * over Debian's JBIG-KIT (libjbig-dev, linked statically). Bitmaps are one plane of packed rows,
 * most significant bit first, 1 = black.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include <jbig.h>

struct sink {
	unsigned char *buf;
	size_t len, cap;
};

static void collect(unsigned char *start, size_t len, void *file)
{
	struct sink *s = file;
	if (s->len + len > s->cap) {
		s->cap = (s->len + len) * 2;
		s->buf = realloc(s->buf, s->cap);
	}
	memcpy(s->buf + s->len, start, len);
	s->len += len;
}

static jfieldID field(JNIEnv *env, jobject obj, const char *name, const char *sig)
{
	return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, obj), name, sig);
}

/* Copies at most the Java array's length; returns the count copied. */
static jint put(JNIEnv *env, jbyteArray dst, const unsigned char *src, size_t len)
{
	jsize room = (*env)->GetArrayLength(env, dst);
	jint n = len < (size_t) room ? (jint) len : room;
	(*env)->SetByteArrayRegion(env, dst, 0, n, (const jbyte *) src);
	return n;
}

JNIEXPORT jint JNICALL Java_com_landicorp_common_jbigUtils_jbgEncoder(JNIEnv *env, jobject self, jobject bmp, jobject jbg)
{
	jint w = (*env)->GetIntField(env, bmp, field(env, bmp, "width", "I"));
	jint h = (*env)->GetIntField(env, bmp, field(env, bmp, "height", "I"));
	jbyteArray pixels = (*env)->GetObjectField(env, bmp, field(env, bmp, "buffer", "[B"));
	jbyteArray out = (*env)->GetObjectField(env, jbg, field(env, jbg, "buffer", "[B"));
	if (pixels == NULL || out == NULL || w <= 0 || h <= 0)
		return -1;
	jbyte *bytes = (*env)->GetByteArrayElements(env, pixels, NULL);
	unsigned char *planes[1] = { (unsigned char *) bytes };
	struct sink s = { NULL, 0, 0 };
	struct jbg_enc_state enc;
	jbg_enc_init(&enc, w, h, 1, planes, collect, &s);
	jbg_enc_out(&enc);
	jbg_enc_free(&enc);
	(*env)->ReleaseByteArrayElements(env, pixels, bytes, JNI_ABORT);
	jint n = put(env, out, s.buf, s.len);
	(*env)->SetIntField(env, jbg, field(env, jbg, "size", "I"), n);
	free(s.buf);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_landicorp_common_jbigUtils_jbgDecoder(JNIEnv *env, jobject self, jobject jbg, jobject bmp)
{
	jint size = (*env)->GetIntField(env, jbg, field(env, jbg, "size", "I"));
	jbyteArray in = (*env)->GetObjectField(env, jbg, field(env, jbg, "buffer", "[B"));
	jbyteArray out = (*env)->GetObjectField(env, bmp, field(env, bmp, "buffer", "[B"));
	if (in == NULL || out == NULL)
		return -1;
	jbyte *data = (*env)->GetByteArrayElements(env, in, NULL);
	struct jbg_dec_state dec;
	jbg_dec_init(&dec);
	int ret = jbg_dec_in(&dec, (unsigned char *) data, size, NULL);
	(*env)->ReleaseByteArrayElements(env, in, data, JNI_ABORT);
	if (ret != JBG_EOK) {
		jbg_dec_free(&dec);
		return -1;
	}
	put(env, out, jbg_dec_getimage(&dec, 0), jbg_dec_getsize(&dec));
	(*env)->SetIntField(env, bmp, field(env, bmp, "width", "I"), (jint) jbg_dec_getwidth(&dec));
	(*env)->SetIntField(env, bmp, field(env, bmp, "height", "I"), (jint) jbg_dec_getheight(&dec));
	(*env)->SetIntField(env, bmp, field(env, bmp, "planes", "I"), jbg_dec_getplanes(&dec));
	jbg_dec_free(&dec);
	return 0;
}
