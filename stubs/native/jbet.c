/*
 * PLAIN STAND-IN for the native brain-extraction library that the JBET plugin loads (libjbet), which
 * is not in the tree and which no registry serves. It is not brain extraction: it keeps the voxels
 * above robust min + fractional intensity x (robust max - robust min) (robust = 2nd and 98th
 * percentiles; the gradient tilts the fraction along z), then the 6-connected component that holds
 * the COG voxel when one is given (else the largest), then fills its holes slice by slice. Output
 * mode: mask 1/0; segment keeps the kept voxels' values; overlay sets the voxels just outside the
 * kept region to the image maximum, on the original image; skull keeps the voxels outside the kept region
 * that are above the background level (robust min + 10% of the range). Threshold is already how
 * the mask is made; the head radius is not used. The buffer is float32, x fastest, native order;
 * the dimensions come from data.getBaseScreenImage().getImageVolume().getImageDimensions().
 */
#include <float.h>
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char info[1024] = "JBET plain stand-in: not run yet.";

static int call_int(JNIEnv *env, jobject o, const char *name) {
	jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, "()I");
	return m ? (*env)->CallIntMethod(env, o, m) : 0;
}

static jobject call_obj(JNIEnv *env, jobject o, const char *name, const char *sig) {
	jmethodID m;
	if (o == NULL) return NULL;
	m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig);
	return m ? (*env)->CallObjectMethod(env, o, m) : NULL;
}

static float percentile(const float *v, long n, float lo, float hi, double p) {
	long hist[4096] = {0}, want = (long) (p * n), sum = 0;
	int i;
	if (hi <= lo) return lo;
	for (long k = 0; k < n; k++) if (v[k] >= lo && v[k] <= hi) hist[(int) ((v[k] - lo) / (hi - lo) * 4095)]++;
	for (i = 0; i < 4095 && sum + hist[i] <= want; i++) sum += hist[i];
	return lo + (hi - lo) * i / 4095.0f;
}

JNIEXPORT jint JNICALL Java_edu_garsalio_ric_jbet_JBET_doOperationNative(JNIEnv *env, jobject self,
		jobject data, jobject controller, jobject buffer, jint options, jfloatArray args) {
	jobject vol = call_obj(env, call_obj(env, data, "getBaseScreenImage", "()Ledu/garsalio/ric/mango/ScreenImage;"),
			"getImageVolume", "()Ledu/garsalio/ric/volume/ImageVolume;");
	jobject dims = call_obj(env, vol, "getImageDimensions", "()Ledu/garsalio/ric/volume/ImageDimensions;");
	float *v = buffer ? (*env)->GetDirectBufferAddress(env, buffer) : NULL, a[6] = {0};
	long nx, ny, nz, n, kept = 0, best = 0, seed = -1, *queue;
	int *label, nlab = 0, bestlab = 0;
	float lo, hi, rmin, rmax;

	if (dims == NULL || v == NULL) {
		snprintf(info, sizeof info, "JBET plain stand-in: no image dimensions or no direct buffer.");
		return 1;
	}
	nx = call_int(env, dims, "getX"); ny = call_int(env, dims, "getY"); nz = call_int(env, dims, "getZ");
	n = nx * ny * nz;
	if (n <= 0 || (*env)->GetDirectBufferCapacity(env, buffer) < n * 4) {
		snprintf(info, sizeof info, "JBET plain stand-in: the buffer does not hold %ldx%ldx%ld float32 voxels.", nx, ny, nz);
		return 1;
	}
	(*env)->GetFloatArrayRegion(env, args, 0, 6, a);
	if (a[0] <= 0 || a[0] > 1) a[0] = 0.5f;
	lo = FLT_MAX; hi = -FLT_MAX;
	for (long k = 0; k < n; k++) { if (v[k] < lo) lo = v[k]; if (v[k] > hi) hi = v[k]; }
	rmin = percentile(v, n, lo, hi, 0.02);
	rmax = percentile(v, n, lo, hi, 0.98);
	if (rmax <= rmin) rmax = hi;

	/* threshold, then label the 6-connected components of the voxels above it */
	label = calloc(n, sizeof(int));
	queue = malloc(n * sizeof(long));
	if (label == NULL || queue == NULL) { free(label); free(queue); snprintf(info, sizeof info, "JBET plain stand-in: out of memory."); return 1; }
	for (long k = 0; k < n; k++) {
		float f = a[0] * (1 + a[1] * ((float) (k / (nx * ny)) / (nz > 1 ? nz - 1 : 1) - 0.5f));
		label[k] = v[k] > rmin + f * (rmax - rmin) ? -1 : 0;
	}
	if (options & 0x40) {
		long cx = (long) a[3], cy = (long) a[4], cz = (long) a[5];
		if (cx >= 0 && cx < nx && cy >= 0 && cy < ny && cz >= 0 && cz < nz) seed = cx + nx * (cy + ny * cz);
	}
	for (long k = 0; k < n; k++) {
		long head = 0, tail = 0;
		if (label[k] != -1) continue;
		label[k] = ++nlab;
		queue[tail++] = k;
		while (head < tail) {
			long p = queue[head++], x = p % nx, y = (p / nx) % ny, z = p / (nx * ny);
			long nb[6] = { x > 0 ? p - 1 : -1, x < nx - 1 ? p + 1 : -1, y > 0 ? p - nx : -1,
					y < ny - 1 ? p + nx : -1, z > 0 ? p - nx * ny : -1, z < nz - 1 ? p + nx * ny : -1 };
			for (int i = 0; i < 6; i++)
				if (nb[i] >= 0 && label[nb[i]] == -1) { label[nb[i]] = nlab; queue[tail++] = nb[i]; }
		}
		if (tail > best) { best = tail; bestlab = nlab; }
	}
	if (seed >= 0 && label[seed] > 0) bestlab = label[seed];
	for (long k = 0; k < n; k++) label[k] = bestlab > 0 && label[k] == bestlab;

	/* fill holes slice by slice: background reached from a slice's edge stays out */
	for (long z = 0; z < nz; z++) {
		int *s = label + z * nx * ny;
		long head = 0, tail = 0;
		for (long p = 0; p < nx * ny; p++)
			if (!s[p] && (p % nx == 0 || p % nx == nx - 1 || p / nx == 0 || p / nx == ny - 1)) { s[p] = 2; queue[tail++] = p; }
		while (head < tail) {
			long p = queue[head++], x = p % nx, y = p / nx;
			long nb[4] = { x > 0 ? p - 1 : -1, x < nx - 1 ? p + 1 : -1, y > 0 ? p - nx : -1, y < ny - 1 ? p + nx : -1 };
			for (int i = 0; i < 4; i++)
				if (nb[i] >= 0 && !s[nb[i]]) { s[nb[i]] = 2; queue[tail++] = nb[i]; }
		}
		for (long p = 0; p < nx * ny; p++) s[p] = s[p] != 2;
	}

	/* write the chosen output into the buffer */
	for (long k = 0; k < n; k++) {
		long x = k % nx, y = (k / nx) % ny, z = k / (nx * ny);
		int in = label[k];
		kept += in;
		if (options & 0x4)
			v[k] = in ? 1 : 0;
		else if (options & 0x8)
			v[k] = !in && v[k] > rmin + 0.1f * (rmax - rmin) ? v[k] : 0;
		else if (options & 0x2) {
			if (!in && ((x > 0 && label[k - 1]) || (x < nx - 1 && label[k + 1]) || (y > 0 && label[k - nx])
					|| (y < ny - 1 && label[k + nx]) || (z > 0 && label[k - nx * ny]) || (z < nz - 1 && label[k + nx * ny])))
				v[k] = hi;
		} else if (!in)
			v[k] = 0;
	}
	free(label);
	free(queue);
	snprintf(info, sizeof info, "JBET plain stand-in (an intensity mask, not brain extraction): %ldx%ldx%ld voxels, "
			"robust range %g to %g, fractional intensity %g, gradient %g, threshold %g; kept %ld voxels in one "
			"6-connected region (holes filled slice by slice), output %s.", nx, ny, nz, rmin, rmax, a[0], a[1],
			rmin + a[0] * (rmax - rmin), kept, (options & 0x4) ? "mask" : (options & 0x8) ? "skull (voxels outside it above background)"
			: (options & 0x2) ? "outline on the image" : "segmented image");
	return 0;
}

JNIEXPORT jstring JNICALL Java_edu_garsalio_ric_jbet_JBET_getConsoleInfo(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, info);
}
