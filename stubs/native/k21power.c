/* Stand-in for the terminal's GPIO library libk21power.so (K21GpioController's natives): keeps
 * GPIO levels and directions in memory, and switches the co-processor stand-in's power
 * (coprocessor.CoProcessor.power) where the real library drives the co-processor's power line. */
#include <jni.h>

#define GPIOS 256
static int value[GPIOS], dir[GPIOS], chargeLed, usbOtg;

static int power(JNIEnv *env, int on) {
    jclass k21 = (*env)->FindClass(env, "coprocessor/CoProcessor");
    if (k21 == NULL) return -1;
    (*env)->CallStaticVoidMethod(env, k21, (*env)->GetStaticMethodID(env, k21, "power", "(I)V"), on);
    return 0;
}

#define FN(name) JNICALL Java_com_evretec_k21gpio_K21GpioController_##name
#define OK_KEY(name) JNIEXPORT jint FN(name)(JNIEnv *e, jobject o, jint v) { return 0; }

JNIEXPORT jint FN(HI96K21PowerOn)(JNIEnv *e, jobject o, jint on) { return power(e, on) == 0 ? 1 : 0; }
JNIEXPORT jint FN(X990K21PowerOn)(JNIEnv *e, jobject o, jint on) { return power(e, on); }
JNIEXPORT jint FN(P990K21PowerOn)(JNIEnv *e, jobject o, jint on) { return power(e, on); }
JNIEXPORT jint FN(P990K21Download)(JNIEnv *e, jobject o, jint on) { return 0; }
JNIEXPORT jint FN(X990GetGpioDir)(JNIEnv *e, jobject o, jint n) { return n >= 0 && n < GPIOS ? dir[n] : -1; }
JNIEXPORT jint FN(X990GetGpioValue)(JNIEnv *e, jobject o, jint n) { return n >= 0 && n < GPIOS ? value[n] : -1; }
JNIEXPORT jint FN(X990SetGpioDir)(JNIEnv *e, jobject o, jint n, jint out, jint in) {
    if (n < 0 || n >= GPIOS) return -1;
    dir[n] = out ? 1 : 0;
    return 0;
}
JNIEXPORT jint FN(X990SetGpioValue)(JNIEnv *e, jobject o, jint n, jint v) {
    if (n < 0 || n >= GPIOS) return -1;
    value[n] = v;
    return n == 95 ? power(e, v) : 0; /* GPIO 95 is the co-processor's power on A9 and i80 */
}
JNIEXPORT jint FN(ChargeLedOnOff)(JNIEnv *e, jobject o, jint on) { chargeLed = on; return 0; }
JNIEXPORT jint FN(UsbOTGEn)(JNIEnv *e, jobject o, jint on) { usbOtg = on; return 0; }
JNIEXPORT jint FN(HI96GetInputValue)(JNIEnv *e, jobject o) { return 0; }
JNIEXPORT jint FN(HI96GetTPINT)(JNIEnv *e, jobject o) { return 0; }
JNIEXPORT jint FN(HI96GetTPRST)(JNIEnv *e, jobject o) { return 0; }
OK_KEY(P990KeyScan)
OK_KEY(P990KeyCamera)
OK_KEY(P990KeyFunc)
OK_KEY(P990KeyVolup)
OK_KEY(P990KeyBack)
OK_KEY(P990KeyHome)
OK_KEY(P990KeyAppSwitch)
