/* native library of com.renmelor.usb.USBHandler */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

/** reads the file name in the folder path into buf; returns 0 if it can't */
static int readId(const char *path, const char *name, char *buf) {
	char file[4096];
	snprintf(file, sizeof file, "%s/%s", path, name);
	FILE *f = fopen(file, "r");
	int rc = f != NULL && fscanf(f, "%15s", buf) == 1;
	if(f != NULL) fclose(f);
	return rc;
}

/** returns the devices, entries of USB_DEVICES_DIR that hold an idVendor, as "\npath\n...", or NULL */
static char *listDevices() {
	const char *dir = getenv("USB_DEVICES_DIR");
	DIR *d = opendir(dir = dir ? dir : "/sys/bus/usb/devices");
	if(d == NULL) return NULL;
	struct dirent *e;
	char path[4096], id[16], *rc = strdup("\n");
	while((e = readdir(d)) != NULL) {
		snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
		if(!readId(path, "idVendor", id)) continue;
		rc = realloc(rc, strlen(rc) + strlen(path) + 2);
		strcat(strcat(rc, path), "\n");
	}
	closedir(d);
	return rc;
}

/** calls back the method name of cls with each path of the list a that b does not hold */
static void report(JNIEnv *env, jobject obj, jclass cls, const char *name, char *a, char *b) {
	jmethodID method = (*env)->GetMethodID(env, cls, name, "(Ljava/lang/String;)V");
	for(char *p = a, *q; (q = strchr(p + 1, '\n')) != NULL; p = q) {
		if(memmem(b, strlen(b), p, q - p + 1) != NULL) continue;
		*q = '\0';
		jstring s = (*env)->NewStringUTF(env, p + 1);
		*q = '\n';
		(*env)->CallVoidMethod(env, obj, method, s);
	}
}

JNIEXPORT jobjectArray JNICALL Java_com_renmelor_usb_USBHandler_getAllUSBDevices(JNIEnv *env, jobject obj) {
	char *devices = listDevices(), *p, *save;
	if(devices == NULL) devices = strdup("\n");
	int n = -1;
	for(p = devices; p != NULL; p = strchr(p + 1, '\n')) n++;
	jobjectArray rc = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for(p = strtok_r(devices, "\n", &save), n = 0; p != NULL; p = strtok_r(NULL, "\n", &save))
		(*env)->SetObjectArrayElement(env, rc, n++, (*env)->NewStringUTF(env, p));
	free(devices);
	return rc;
}

JNIEXPORT jstring JNICALL Java_com_renmelor_usb_USBHandler_getUSBVendorIDProductID(JNIEnv *env, jobject obj, jstring deviceInfoPath) {
	const char *path = (*env)->GetStringUTFChars(env, deviceInfoPath, NULL);
	char id[40];
	int rc = readId(path, "idVendor", id) && readId(path, "idProduct", strchr(strcat(id, ":"), '\0'));
	(*env)->ReleaseStringUTFChars(env, deviceInfoPath, path);
	return rc ? (*env)->NewStringUTF(env, id) : NULL;
}

JNIEXPORT jint JNICALL Java_com_renmelor_usb_USBHandler_initHandler(JNIEnv *env, jobject obj, jlong timeout, jlong dwRetry) {
	jclass cls = (*env)->GetObjectClass(env, obj), thread = (*env)->FindClass(env, "java/lang/Thread");
	char *devices = listDevices(), *now;
	if(devices == NULL) return -1;
	(*env)->CallVoidMethod(env, obj, (*env)->GetMethodID(env, cls, "test", "()V"));
	for(jlong i = 0; i < dwRetry; i++) {
		usleep(timeout * 1000);
		if((*env)->CallStaticBooleanMethod(env, thread, (*env)->GetStaticMethodID(env, thread, "interrupted", "()Z"))) break;
		if((now = listDevices()) == NULL) continue;
		report(env, obj, cls, "deviceAdded", now, devices);
		report(env, obj, cls, "deviceRemoved", devices, now);
		free(devices);
		devices = now;
	}
	free(devices);
	return 0;
}
