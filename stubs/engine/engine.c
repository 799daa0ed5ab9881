/*
 * Stand-in for the game's native engine, which is not available. It implements every native
 * method of com.galnetra.gb_jp.MTFPJNI and MTFPSocket, prints each call with its arguments as
 * one line through the JVM's System.out, and consumes nothing.
 *
 * Line format: [engine] <method>(<args joined by ", ">), each value formatted as Java's
 * String.valueOf would, a byte array as java.util.Arrays.toString.
 */
#include <jni.h>

static jobject sb_new(JNIEnv *env, const char *call)
{
    jclass cls = (*env)->FindClass(env, "java/lang/StringBuilder");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(Ljava/lang/String;)V");
    jstring head = (*env)->NewStringUTF(env, "[engine] ");
    jobject sb = (*env)->NewObject(env, cls, init, head);
    (*env)->DeleteLocalRef(env, head);
    (*env)->DeleteLocalRef(env, cls);

    jstring m = (*env)->NewStringUTF(env, call);
    jclass sbc = (*env)->GetObjectClass(env, sb);
    jmethodID append = (*env)->GetMethodID(env, sbc, "append", "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, append, m));
    (*env)->DeleteLocalRef(env, sbc);
    (*env)->DeleteLocalRef(env, m);
    return sb;
}

static jmethodID sb_append_method(JNIEnv *env, jobject sb, const char *sig)
{
    jclass cls = (*env)->GetObjectClass(env, sb);
    jmethodID id = (*env)->GetMethodID(env, cls, "append", sig);
    (*env)->DeleteLocalRef(env, cls);
    return id;
}

static void sb_text(JNIEnv *env, jobject sb, const char *text)
{
    jstring s = (*env)->NewStringUTF(env, text);
    jmethodID append = sb_append_method(env, sb, "(Ljava/lang/String;)Ljava/lang/StringBuilder;");
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, append, s));
    (*env)->DeleteLocalRef(env, s);
}

static void sb_object(JNIEnv *env, jobject sb, jobject value)
{
    jmethodID append = sb_append_method(env, sb, "(Ljava/lang/Object;)Ljava/lang/StringBuilder;");
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, append, value));
}

static void sb_int(JNIEnv *env, jobject sb, jint value)
{
    jmethodID append = sb_append_method(env, sb, "(I)Ljava/lang/StringBuilder;");
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, append, value));
}

static void sb_long(JNIEnv *env, jobject sb, jlong value)
{
    jmethodID append = sb_append_method(env, sb, "(J)Ljava/lang/StringBuilder;");
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, append, value));
}

static void sb_float(JNIEnv *env, jobject sb, jfloat value)
{
    jmethodID append = sb_append_method(env, sb, "(F)Ljava/lang/StringBuilder;");
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, append, (jdouble)value));
}

static void sb_boolean(JNIEnv *env, jobject sb, jboolean value)
{
    jmethodID append = sb_append_method(env, sb, "(Z)Ljava/lang/StringBuilder;");
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, sb, append, value));
}

static void sb_bytes(JNIEnv *env, jobject sb, jbyteArray value)
{
    jclass arrays = (*env)->FindClass(env, "java/util/Arrays");
    jmethodID toString = (*env)->GetStaticMethodID(env, arrays, "toString", "([B)Ljava/lang/String;");
    jobject s = (*env)->CallStaticObjectMethod(env, arrays, toString, value);
    sb_object(env, sb, s);
    (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, arrays);
}

/* Closes the line and prints it through the System.out of this moment. */
static void sb_print(JNIEnv *env, jobject sb)
{
    sb_text(env, sb, ")");
    jclass sbc = (*env)->GetObjectClass(env, sb);
    jmethodID toString = (*env)->GetMethodID(env, sbc, "toString", "()Ljava/lang/String;");
    jobject line = (*env)->CallObjectMethod(env, sb, toString);

    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass stream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, stream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, line);

    (*env)->DeleteLocalRef(env, stream);
    (*env)->DeleteLocalRef(env, out);
    (*env)->DeleteLocalRef(env, system);
    (*env)->DeleteLocalRef(env, line);
    (*env)->DeleteLocalRef(env, sbc);
    (*env)->DeleteLocalRef(env, sb);
}

static void print_call(JNIEnv *env, const char *call)
{
    sb_print(env, sb_new(env, call));
}

static jboolean is_parameter(JNIEnv *env, jobject parameter, const char *className)
{
    jclass cls = (*env)->FindClass(env, className);
    jboolean result = (*env)->IsInstanceOf(env, parameter, cls);
    (*env)->DeleteLocalRef(env, cls);
    return result;
}

static void sb_parameter(JNIEnv *env, jobject sb, jobject parameter)
{
    if (parameter == NULL) {
        sb_object(env, sb, NULL);
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, parameter);
    if (is_parameter(env, parameter, "com/galnetra/gb_jp/MTFPEvent$IntParameter")) {
        sb_int(env, sb, (*env)->GetIntField(env, parameter, (*env)->GetFieldID(env, cls, "value", "I")));
    } else if (is_parameter(env, parameter, "com/galnetra/gb_jp/MTFPEvent$LongParameter")) {
        sb_long(env, sb, (*env)->GetLongField(env, parameter, (*env)->GetFieldID(env, cls, "value", "J")));
    } else if (is_parameter(env, parameter, "com/galnetra/gb_jp/MTFPEvent$FloatParameter")) {
        sb_float(env, sb, (*env)->GetFloatField(env, parameter, (*env)->GetFieldID(env, cls, "value", "F")));
    } else if (is_parameter(env, parameter, "com/galnetra/gb_jp/MTFPEvent$BooleanParameter")) {
        sb_boolean(env, sb, (*env)->GetBooleanField(env, parameter, (*env)->GetFieldID(env, cls, "value", "Z")));
    } else if (is_parameter(env, parameter, "com/galnetra/gb_jp/MTFPEvent$StringParameter")) {
        jobject s = (*env)->GetObjectField(env, parameter, (*env)->GetFieldID(env, cls, "value", "Ljava/lang/String;"));
        sb_object(env, sb, s);
        (*env)->DeleteLocalRef(env, s);
    } else if (is_parameter(env, parameter, "com/galnetra/gb_jp/MTFPEvent$BytesParameter")) {
        jobject bytes = (*env)->GetObjectField(env, parameter, (*env)->GetFieldID(env, cls, "value", "[B"));
        sb_bytes(env, sb, bytes);
        (*env)->DeleteLocalRef(env, bytes);
    }
    (*env)->DeleteLocalRef(env, cls);
}

JNIEXPORT jboolean JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_notifyEvent(JNIEnv *env, jclass clazz, jobject event)
{
    jobject sb = sb_new(env, "notifyEvent(");
    jclass cls = (*env)->GetObjectClass(env, event);
    jobject name = (*env)->GetObjectField(env, event,
            (*env)->GetFieldID(env, cls, "name", "Ljava/lang/String;"));
    jobjectArray parameters = (*env)->GetObjectField(env, event,
            (*env)->GetFieldID(env, cls, "parameters", "[Lcom/galnetra/gb_jp/MTFPEvent$Parameter;"));
    sb_object(env, sb, name);
    jsize count = (*env)->GetArrayLength(env, parameters);
    for (jsize i = 0; i < count; i++) {
        jobject parameter = (*env)->GetObjectArrayElement(env, parameters, i);
        sb_text(env, sb, ", ");
        sb_parameter(env, sb, parameter);
        (*env)->DeleteLocalRef(env, parameter);
    }
    (*env)->DeleteLocalRef(env, parameters);
    (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, cls);
    sb_print(env, sb);
    return JNI_FALSE;
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_notifyOnCreate(JNIEnv *env, jclass clazz, jobject activity, jstring path, jobject assetManager)
{
    jobject sb = sb_new(env, "notifyOnCreate(");
    sb_object(env, sb, path);
    sb_print(env, sb);
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_notifyOnStart(JNIEnv *env, jclass clazz)
{
    print_call(env, "notifyOnStart(");
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_notifyOnRestart(JNIEnv *env, jclass clazz)
{
    print_call(env, "notifyOnRestart(");
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_notifyOnResume(JNIEnv *env, jclass clazz)
{
    print_call(env, "notifyOnResume(");
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_notifyOnPause(JNIEnv *env, jclass clazz)
{
    print_call(env, "notifyOnPause(");
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_notifyOnStop(JNIEnv *env, jclass clazz)
{
    print_call(env, "notifyOnStop(");
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_notifyOnScreenResolutionChanged(JNIEnv *env, jclass clazz)
{
    print_call(env, "notifyOnScreenResolutionChanged(");
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_googleSignInCallback(JNIEnv *env, jclass clazz, jstring idToken)
{
    jobject sb = sb_new(env, "googleSignInCallback(");
    sb_object(env, sb, idToken);
    sb_print(env, sb);
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_googleSignOutCallback(JNIEnv *env, jclass clazz)
{
    print_call(env, "googleSignOutCallback(");
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_facebookSignInCallback(JNIEnv *env, jclass clazz, jstring token)
{
    jobject sb = sb_new(env, "facebookSignInCallback(");
    sb_object(env, sb, token);
    sb_print(env, sb);
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_facebookSignOutCallback(JNIEnv *env, jclass clazz)
{
    print_call(env, "facebookSignOutCallback(");
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPJNI_safetyNetRequestCallback(JNIEnv *env, jclass clazz, jint resultCode)
{
    jobject sb = sb_new(env, "safetyNetRequestCallback(");
    sb_int(env, sb, resultCode);
    sb_print(env, sb);
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPSocket_onReceive(JNIEnv *env, jobject self, jint cmd, jbyteArray body, jint bodyLen)
{
    jobject sb = sb_new(env, "MTFPSocket.onReceive(");
    sb_int(env, sb, cmd);
    sb_text(env, sb, ", ");
    sb_bytes(env, sb, body);
    sb_text(env, sb, ", ");
    sb_int(env, sb, bodyLen);
    sb_print(env, sb);
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPSocket_onConnect(JNIEnv *env, jobject self, jboolean isConnected)
{
    jobject sb = sb_new(env, "MTFPSocket.onConnect(");
    sb_boolean(env, sb, isConnected);
    sb_print(env, sb);
}

JNIEXPORT void JNICALL
Java_com_galnetra_gb_1jp_MTFPSocket_onDisconnect(JNIEnv *env, jobject self, jboolean isConnected)
{
    jobject sb = sb_new(env, "MTFPSocket.onDisconnect(");
    sb_boolean(env, sb, isConnected);
    sb_print(env, sb);
}
