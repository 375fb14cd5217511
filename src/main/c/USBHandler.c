/* The native library of com.renmelor.usb.USBHandler, for Linux. */
#define _GNU_SOURCE
#include <jni.h>
#include <dirent.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

/** reads the first word of the file name in the folder path into buf; returns 0 where it can't */
static int readId(const char *path, const char *name, char *buf) {
	char file[4096];
	snprintf(file, sizeof file, "%s/%s", path, name);
	FILE *f = fopen(file, "r");
	int rc = f != NULL && fscanf(f, "%15s", buf) == 1;
	if(f != NULL) fclose(f);
	return rc;
}

/** returns the paths of the devices as "\npath\npath\n": the entries of USB_DEVICES_DIR that hold an idVendor */
static char *listDevices() {
	const char *dir = getenv("USB_DEVICES_DIR");
	DIR *d = opendir(dir = dir ? dir : "/sys/bus/usb/devices");
	struct dirent *e;
	char path[4096], id[16], *rc = strdup("\n");
	while(d != NULL && (e = readdir(d)) != NULL) {
		snprintf(path, sizeof path, "%s/%s", dir, e->d_name);
		if(!readId(path, "idVendor", id)) continue;
		rc = realloc(rc, strlen(rc) + strlen(path) + 2);
		strcat(strcat(rc, path), "\n");
	}
	if(d != NULL) closedir(d);
	return rc;
}

/** calls back method with each path of the list a that the list b does not hold */
static void report(JNIEnv *env, jobject obj, jmethodID method, char *a, char *b) {
	for(char *p = a, *q; (q = strchr(p + 1, '\n')) != NULL; p = q) {
		if(memmem(b, strlen(b), p, q - p + 1) != NULL) continue;
		*q = '\0';
		jstring s = (*env)->NewStringUTF(env, p + 1);
		*q = '\n';
		(*env)->CallVoidMethod(env, obj, method, s);
		(*env)->DeleteLocalRef(env, s);
	}
}

JNIEXPORT jobjectArray JNICALL Java_com_renmelor_usb_USBHandler_getAllUSBDevices(JNIEnv *env, jobject obj) {
	char *devices = listDevices(), *p = devices, *save;
	int n = -1;
	for(; p != NULL; p = strchr(p + 1, '\n')) n++;
	jobjectArray rc = (*env)->NewObjectArray(env, n, (*env)->FindClass(env, "java/lang/String"), NULL);
	for(p = strtok_r(devices, "\n", &save), n = 0; p != NULL; p = strtok_r(NULL, "\n", &save))
		(*env)->SetObjectArrayElement(env, rc, n++, (*env)->NewStringUTF(env, p));
	free(devices);
	return rc;
}

JNIEXPORT jstring JNICALL Java_com_renmelor_usb_USBHandler_getUSBVendorIDProductID(JNIEnv *env, jobject obj, jstring deviceInfoPath) {
	const char *path = (*env)->GetStringUTFChars(env, deviceInfoPath, NULL);
	char vendor[16], product[16], id[40];
	jstring rc = NULL;
	if(readId(path, "idVendor", vendor) && readId(path, "idProduct", product)) {
		snprintf(id, sizeof id, "%s:%s", vendor, product);
		rc = (*env)->NewStringUTF(env, id);
	}
	(*env)->ReleaseStringUTFChars(env, deviceInfoPath, path);
	return rc;
}
