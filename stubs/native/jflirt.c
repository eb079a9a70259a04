/*
 * PLAIN STAND-IN for the native linear-registration library that the JFLIRT plugin loads
 * (libjflirt), which is not in the tree and which no registry serves. It is not registration by a
 * cost function: it moves the input's intensity-weighted centre of mass (weights: value minus the
 * image minimum) onto the reference's, in millimetres (voxel index x voxel size). With "-dof 7" it
 * also scales by one factor, with "-dof 9" or "-dof 12" by one factor an axis, each the ratio of
 * the weighted spreads (standard deviations) about the centres; "-2D" moves in x and y only; the
 * other options (search ranges, costs, bins) are read past. The 4x4 matrix, row-major, maps input
 * millimetres to reference millimetres. Dimensions and voxel sizes come from the two ImageVolume
 * arguments (getXDim.., getXSize..); the buffers hold float32 voxels, x fastest, native order.
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char info[1024] = "JFLIRT plain stand-in: not run yet.";

static double call(JNIEnv *env, jobject o, const char *name, const char *sig) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
	if (m == NULL) return 0;
	return sig[2] == 'I' ? (*env)->CallIntMethod(env, o, m) : (*env)->CallDoubleMethod(env, o, m);
}

/* weighted centre (mm) and spread (mm) of one image; returns the total weight */
static double moments(JNIEnv *env, jobject vol, jobject buf, double c[3], double sd[3]) {
	long d[3] = { call(env, vol, "getXDim", "()I"), call(env, vol, "getYDim", "()I"), call(env, vol, "getZDim", "()I") };
	double s[3] = { call(env, vol, "getXSize", "()D"), call(env, vol, "getYSize", "()D"), call(env, vol, "getZSize", "()D") };
	float *v = buf ? (*env)->GetDirectBufferAddress(env, buf) : NULL, lo = INFINITY;
	long n = d[0] * d[1] * d[2];
	double w = 0, m2[3] = {0};

	if (v == NULL || n <= 0 || (*env)->GetDirectBufferCapacity(env, buf) < n * 4) return 0;
	for (long k = 0; k < n; k++) if (v[k] < lo) lo = v[k];
	c[0] = c[1] = c[2] = 0;
	for (long k = 0; k < n; k++) {
		double wk = v[k] - lo, p[3] = { k % d[0] * s[0], k / d[0] % d[1] * s[1], k / (d[0] * d[1]) * s[2] };
		if (!(wk > 0)) continue;
		w += wk;
		for (int i = 0; i < 3; i++) { c[i] += wk * p[i]; m2[i] += wk * p[i] * p[i]; }
	}
	for (int i = 0; i < 3 && w > 0; i++) { c[i] /= w; sd[i] = sqrt(fmax(m2[i] / w - c[i] * c[i], 0)); }
	return w;
}

JNIEXPORT jint JNICALL Java_edu_garsalio_ric_jflirt_JFLIRT_doOperationNative(JNIEnv *env, jobject self,
		jobject refVol, jobject inVol, jobject inBuf, jobject refBuf, jobjectArray cmd, jfloatArray mat) {
	double ci[3], cr[3], si[3] = {0}, sr[3] = {0}, sc[3] = { 1, 1, 1 };
	float m[16] = {0};
	int dof = 12, twoD = 0, n = cmd ? (*env)->GetArrayLength(env, cmd) : 0;

	for (int i = 0; i < n; i++) {
		jstring js = (*env)->GetObjectArrayElement(env, cmd, i);
		const char *a = js ? (*env)->GetStringUTFChars(env, js, NULL) : NULL;
		if (a == NULL) continue;
		if (strcmp(a, "-2D") == 0) twoD = 1;
		if (strcmp(a, "-dof") == 0 && i + 1 < n) {
			jstring jv = (*env)->GetObjectArrayElement(env, cmd, i + 1);
			const char *b = (*env)->GetStringUTFChars(env, jv, NULL);
			dof = atoi(b);
			(*env)->ReleaseStringUTFChars(env, jv, b);
		}
		(*env)->ReleaseStringUTFChars(env, js, a);
	}
	if (refVol == NULL || inVol == NULL || moments(env, inVol, inBuf, ci, si) <= 0 || moments(env, refVol, refBuf, cr, sr) <= 0) {
		snprintf(info, sizeof info, "JFLIRT plain stand-in: an image is missing, empty or not in a direct float buffer.");
		return 1;
	}
	if (!twoD && dof > 6) {
		for (int i = 0; i < 3; i++) sc[i] = si[i] > 0 && sr[i] > 0 ? sr[i] / si[i] : 1;
		if (dof == 7) sc[0] = sc[1] = sc[2] = cbrt(sc[0] * sc[1] * sc[2]);
	}
	for (int i = 0; i < 3; i++) {
		m[i * 5] = sc[i];
		m[i * 4 + 3] = (twoD && i == 2) ? 0 : cr[i] - sc[i] * ci[i];
	}
	m[15] = 1;
	(*env)->SetFloatArrayRegion(env, mat, 0, 16, m);
	snprintf(info, sizeof info, "JFLIRT plain stand-in (centres of mass, not cost-function registration): %s; input centre "
			"%.2f %.2f %.2f mm, reference centre %.2f %.2f %.2f mm; matrix\n%g %g %g %g\n%g %g %g %g\n%g %g %g %g\n0 0 0 1",
			twoD ? "2-D translation" : dof > 6 ? (dof == 7 ? "translation and one scale" : "translation and a scale an axis") : "translation",
			ci[0], ci[1], ci[2], cr[0], cr[1], cr[2], m[0], m[1], m[2], m[3], m[4], m[5], m[6], m[7], m[8], m[9], m[10], m[11]);
	return 0;
}

JNIEXPORT jstring JNICALL Java_edu_garsalio_ric_jflirt_JFLIRT_getConsoleInfo(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, info);
}
