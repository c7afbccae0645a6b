/* Stand-in for the terminal's EMV level-2 kernel library (libemvL2.so / libemv.so) behind
 * com.welbera.middleware.emvl2lib.EmvApi. It is no certified kernel: it keeps the AIDs, CA keys,
 * terminal configuration and tag data it is given, runs a plain EMV flow (application selection,
 * GET PROCESSING OPTIONS, READ RECORD, online PIN, GENERATE AC, the second GENERATE AC after the
 * host's answer, issuer scripts, EC balance and the card's logs) over the card that EmvApi's
 * driver callback (NativeEmvDriverCallback.iccCommand) reaches, asks the application through
 * EmvApi's mCallBack as a kernel does, and answers the keypos PIN pad's commands (doCommand).
 * Result codes: 3 online, 1 accepted, 2 declined, 9 logs read, 12/17 EC balance read (contact /
 * contactless), -3 no AID loaded, -7 cancelled, -1321 card removed, -1322 no common application,
 * -1444 GPO refused, -1904 script failed, -1 other failures. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef unsigned char u8;
#define MAXAID 32
#define MAXCAPK 64
#define MAXTAG 160
#define MAXLOG 32
#define PROC_EC_BALANCE 5

typedef struct { int tag, len; u8 v[256]; } Tag;
static Tag tags[MAXTAG];
static int ntag, channel, aidPos, capkPos, nlog, fwTotal, fwGot;
static jobject aids[MAXAID], capks[MAXCAPK], termConfig;
static int naid, ncapk;
static u8 logs[MAXLOG][256];
static int loglen[MAXLOG];

/* ---- tag store ---- */
static Tag *tagGet(int tag) {
    for (int i = 0; i < ntag; i++) if (tags[i].tag == tag) return &tags[i];
    return NULL;
}

static void tagSet(int tag, const u8 *v, int len) {
    Tag *t = tagGet(tag);
    if (len > 256 || len < 0) return;
    if (t == NULL) {
        if (ntag == MAXTAG) return;
        t = &tags[ntag++];
        t->tag = tag;
    }
    t->len = len;
    memcpy(t->v, v, len);
}

static int readTag(const u8 *b, int len, int *i) {
    int tag = b[(*i)++];
    if ((tag & 0x1F) == 0x1F) {
        do tag = (tag << 8) | b[*i]; while (*i < len && (b[(*i)++] & 0x80));
    }
    return tag;
}

static int readLen(const u8 *b, int len, int *i) {
    int l = b[(*i)++];
    if (l > 0x80) {
        int n = l & 0x7F;
        for (l = 0; n > 0 && *i < len; n--) l = (l << 8) | b[(*i)++];
    }
    return l;
}

static int firstByte(int tag) {
    while (tag > 0xFF) tag >>= 8;
    return tag;
}

/* Stores each primitive element of buf (only the tag wanted, unless 0), looking into constructed
 * ones. */
static void parseTlvTag(const u8 *b, int len, int want) {
    int i = 0;
    while (i < len) {
        if (b[i] == 0x00 || b[i] == 0xFF) { i++; continue; }
        int tag = readTag(b, len, &i);
        if (i >= len) return;
        int l = readLen(b, len, &i);
        if (i + l > len) return;
        if (firstByte(tag) & 0x20) parseTlvTag(b + i, l, want);
        else if (want == 0 || tag == want) tagSet(tag, b + i, l);
        i += l;
    }
}

static void parseTlv(const u8 *b, int len) {
    parseTlvTag(b, len, 0);
}

static int putTlv(u8 *out, int tag, const u8 *v, int len) {
    int n = 0;
    if (tag > 0xFFFF) out[n++] = tag >> 16;
    if (tag > 0xFF) out[n++] = tag >> 8;
    out[n++] = tag;
    if (len > 0x7F) out[n++] = 0x81;
    out[n++] = len;
    memcpy(out + n, v, len);
    return n + len;
}

/* The data a DOL asks for, from the tag store; missing tags are zeros. */
static int buildDol(int dolTag, u8 *out) {
    Tag *dol = tagGet(dolTag);
    int n = 0, i = 0;
    if (dol == NULL) return 0;
    while (i < dol->len) {
        int tag = readTag(dol->v, dol->len, &i);
        int l = dol->v[i++];
        Tag *t = tagGet(tag);
        memset(out + n, 0, l);
        if (t != NULL) memcpy(out + n, t->v, t->len < l ? t->len : l);
        n += l;
    }
    return n;
}

static void bcd(long long v, u8 *out, int n) {
    for (int i = n - 1; i >= 0; i--, v /= 100) out[i] = (u8) (((v / 10) % 10) << 4 | (v % 10));
}

static long long fromBcd(const u8 *v, int n) {
    long long r = 0;
    for (int i = 0; i < n; i++) r = r * 100 + (v[i] >> 4) * 10 + (v[i] & 0x0F);
    return r;
}

/* ---- Java helpers ---- */
static jbyteArray jbytes(JNIEnv *env, const u8 *v, int len) {
    jbyteArray a = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, a, 0, len, (const jbyte *) v);
    return a;
}

static int cbytes(JNIEnv *env, jbyteArray a, u8 *out, int max) {
    if (a == NULL) return -1;
    int len = (*env)->GetArrayLength(env, a);
    if (len > max) len = max;
    (*env)->GetByteArrayRegion(env, a, 0, len, (jbyte *) out);
    return len;
}

static jobject field(JNIEnv *env, jobject o, const char *name, const char *sig) {
    return (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, sig));
}

static int fieldBytes(JNIEnv *env, jobject o, const char *name, u8 *out, int max) {
    jobject a = field(env, o, name, "[B");
    return cbytes(env, (jbyteArray) a, out, max);
}

static void fieldTag(JNIEnv *env, jobject o, const char *name, int tag) {
    u8 v[256];
    int len = fieldBytes(env, o, name, v, sizeof v);
    if (len >= 0) tagSet(tag, v, len);
}

static jint intField(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static jobject callback(JNIEnv *env, jobject api) {
    return field(env, api, "mCallBack", "Lcom/welbera/middleware/emvl2lib/EmvCallback;");
}

/* The kernel's questions go to mCallBack; with none set the kernel takes the first answer. */
static jint askInt(JNIEnv *env, jobject api, const char *name, const char *sig, jvalue *args) {
    jobject cb = callback(env, api);
    if (cb == NULL) return 0;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), name, sig);
    return (*env)->CallIntMethodA(env, cb, m, args);
}

static jobject askObject(JNIEnv *env, jobject api, const char *name, const char *sig, jvalue *args) {
    jobject cb = callback(env, api);
    if (cb == NULL) return NULL;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), name, sig);
    return (*env)->CallObjectMethodA(env, cb, m, args);
}

/* One APDU to the card through mDriverCallBack; returns the data length and sets *sw, or -1
 * when the card does not answer. */
static int apdu(JNIEnv *env, jobject api, const u8 *cmd, int len, u8 *resp, int *sw) {
    jobject drv = field(env, api, "mDriverCallBack", "Lcom/welbera/smartposapi/emv2/NativeEmvDriverCallback;");
    if (drv == NULL) return -1;
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, drv), "iccCommand", "(I[B)[B");
    jbyteArray r = (jbyteArray) (*env)->CallObjectMethod(env, drv, m, channel, jbytes(env, cmd, len));
    u8 buf[600];
    int n = cbytes(env, r, buf, sizeof buf);
    if (n < 2) return -1;
    *sw = buf[n - 2] << 8 | buf[n - 1];
    memcpy(resp, buf, n - 2);
    return n - 2;
}

static int exchange(JNIEnv *env, jobject api, int cla, int ins, int p1, int p2, const u8 *data, int lc,
                u8 *resp, int *sw) {
    u8 cmd[300] = {cla, ins, p1, p2};
    int n = 4;
    if (lc > 0) {
        cmd[n++] = lc;
        memcpy(cmd + n, data, lc);
        n += lc;
    }
    cmd[n++] = 0;
    return apdu(env, api, cmd, n, resp, sw);
}

static int equalsField(JNIEnv *env, jobject o, const char *name, const u8 *v, int len) {
    u8 f[32];
    return fieldBytes(env, o, name, f, sizeof f) == len && memcmp(f, v, len) == 0;
}

/* ---- the flow ---- */
static void loadConfig(JNIEnv *env) {
    ntag = 0;
    if (termConfig == NULL) return;
    fieldTag(env, termConfig, "capability", 0x9F33);
    fieldTag(env, termConfig, "countryCode", 0x9F1A);
    fieldTag(env, termConfig, "extCapability", 0x9F40);
    fieldTag(env, termConfig, "merchCateCode", 0x9F15);
    fieldTag(env, termConfig, "merchId", 0x9F16);
    fieldTag(env, termConfig, "merchName", 0x9F4E);
    fieldTag(env, termConfig, "referCurrCode", 0x9F3C);
    fieldTag(env, termConfig, "termId", 0x9F1C);
    fieldTag(env, termConfig, "transCurrCode", 0x5F2A);
    u8 type = (u8) intField(env, termConfig, "termType");
    tagSet(0x9F35, &type, 1);
}

/* Application selection: the terminal's AIDs the card answers, the application's choice among
 * them (each named by its AID in hex, then a space and the label (50) its FCI gives), and the
 * final SELECT. */
static int selectApp(JNIEnv *env, jobject api) {
    u8 resp[300], cand[8][16];
    char names[8][52];
    int candLen[8], ncand = 0, sw;
    if (naid == 0) return -3;
    jobject drv = field(env, api, "mDriverCallBack", "Lcom/welbera/smartposapi/emv2/NativeEmvDriverCallback;");
    if (drv == NULL || (*env)->CallObjectMethod(env, drv, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, drv), "iccPowerOn", "(I)[B"), channel) == NULL)
        return -1321;
    for (int i = 0; i < naid && ncand < 8; i++) {
        int len = fieldBytes(env, aids[i], "mAid", cand[ncand], 16);
        if (len <= 0) continue;
        int n = exchange(env, api, 0x00, 0xA4, 0x04, 0x00, cand[ncand], len, resp, &sw);
        if (n < 0) return -1321;
        if (sw != 0x9000) continue;
        tagSet(0x50, resp, 0);
        parseTlvTag(resp, n, 0x50);
        Tag *label = tagGet(0x50);
        for (int k = 0; k < len; k++) sprintf(names[ncand] + 2 * k, "%02X", cand[ncand][k]);
        if (label != NULL && label->len > 0) sprintf(names[ncand] + 2 * len, " %.*s", label->len > 16 ? 16 : label->len, label->v);
        candLen[ncand++] = len;
    }
    if (ncand == 0) return -1322;
    int sel = 0;
    if (ncand > 1) {
        jobjectArray list = (*env)->NewObjectArray(env, ncand, (*env)->FindClass(env, "java/lang/String"), NULL);
        for (int i = 0; i < ncand; i++) (*env)->SetObjectArrayElement(env, list, i, (*env)->NewStringUTF(env, names[i]));
        jvalue a[1] = {{.l = list}};
        sel = askInt(env, api, "aidSelect", "([Ljava/lang/String;)I", a);
        if (sel < 0 || sel >= ncand) return -7;
    }
    int n = exchange(env, api, 0x00, 0xA4, 0x04, 0x00, cand[sel], candLen[sel], resp, &sw);
    if (n < 0) return -1321;
    if (sw != 0x9000) return -1322;
    parseTlv(resp, n);
    tagSet(0x4F, cand[sel], candLen[sel]);
    tagSet(0x9F06, cand[sel], candLen[sel]);
    return 0;
}

static int readRecords(JNIEnv *env, jobject api) {
    u8 resp[300], data[256];
    int sw;
    Tag *pdol = tagGet(0x9F38);
    int dl = pdol ? buildDol(0x9F38, data + 2) : 0;
    data[0] = 0x83;
    data[1] = dl;
    int n = exchange(env, api, 0x80, 0xA8, 0x00, 0x00, data, dl + 2, resp, &sw);
    if (n < 0) return -1321;
    if (sw != 0x9000) return -1444;
    if (resp[0] == 0x80) {
        tagSet(0x82, resp + 2, 2);
        tagSet(0x94, resp + 4, resp[1] - 2);
    } else {
        parseTlv(resp, n);
    }
    Tag *afl = tagGet(0x94);
    u8 list[64];
    int al = afl ? afl->len : 0;
    memcpy(list, afl ? afl->v : list, al);
    for (int i = 0; i + 3 < al; i += 4) {
        for (int rec = list[i + 1]; rec <= list[i + 2]; rec++) {
            n = exchange(env, api, 0x00, 0xB2, rec, (list[i] & 0xF8) | 4, NULL, 0, resp, &sw);
            if (n < 0) return -1321;
            if (sw != 0x9000) return -1;
            parseTlv(resp, n);
        }
    }
    return tagGet(0x5A) ? 0 : -1;
}

static int genAc(JNIEnv *env, jobject api, int p1, int dolTag) {
    u8 data[256], resp[300];
    int sw, dl = buildDol(dolTag, data);
    int n = exchange(env, api, 0x80, 0xAE, p1, 0x00, data, dl, resp, &sw);
    if (n < 0) return -1321;
    if (sw != 0x9000) return -1;
    if (resp[0] == 0x80) {
        tagSet(0x9F27, resp + 2, 1);
        tagSet(0x9F36, resp + 3, 2);
        tagSet(0x9F26, resp + 5, 8);
        tagSet(0x9F10, resp + 13, resp[1] - 11);
    } else {
        parseTlv(resp, n);
    }
    Tag *cid = tagGet(0x9F27);
    int c = cid ? cid->v[0] & 0xC0 : 0;
    return c == 0x80 ? 3 : c == 0x40 ? 1 : 2;
}

static int purchase(JNIEnv *env, jobject api) {
    int ret = readRecords(env, api);
    if (ret != 0) return ret;
    Tag *pan = tagGet(0x5A), *psn = tagGet(0x5F34);
    jvalue a[2] = {{.l = jbytes(env, pan->v, pan->len)}};
    if (callback(env, api) != NULL && askInt(env, api, "panConfirm", "([B)I", a) < 0) return -7;
    a[1].i = psn ? psn->v[0] : -1;
    int black = 0;
    jobject risk = askObject(env, api, "termRiskManage", "([BI)Lcom/welbera/middleware/emvl2lib/EmvRiskManageResult;", a);
    if (risk != NULL) black = intField(env, risk, "mInBlack") == 1;
    u8 tvr[5] = {0}, cvmr[3] = {0x3F, 0x00, 0x00};
    Tag *cvm = tagGet(0x8E);
    for (int i = 8; cvm != NULL && i + 1 < cvm->len; i += 2) {
        if ((cvm->v[i] & 0x3F) != 0x02) continue;
        jvalue p[2] = {{.i = 3}, {.i = -1}};
        jobject pin = askObject(env, api, "getPin", "(II)Lcom/welbera/middleware/emvl2lib/EmvCallbackGetPinResult;", p);
        int r = pin ? intField(env, pin, "mResult") : -7;
        if (r == -2) {
            tvr[2] |= 0x08;
        } else if (r < 0) {
            return -7;
        } else {
            fieldTag(env, pin, "mPin", 0x99);
            cvmr[0] = cvm->v[i];
            cvmr[2] = 0x00;
            tvr[2] |= 0x04;
        }
        break;
    }
    tagSet(0x95, tvr, 5);
    tagSet(0x9F34, cvmr, 3);
    return genAc(env, api, black ? 0x00 : 0x80, 0x8C);
}

static void startParam(JNIEnv *env, jobject param) {
    jclass c = (*env)->GetObjectClass(env, param);
    u8 v[6];
    loadConfig(env);
    nlog = 0;
    channel = intField(env, param, "mChannelType");
    bcd((*env)->GetLongField(env, param, (*env)->GetFieldID(env, c, "mTransAmt", "J")), v, 6);
    tagSet(0x9F02, v, 6);
    bcd((*env)->GetLongField(env, param, (*env)->GetFieldID(env, c, "mCashbackAmt", "J")), v, 6);
    tagSet(0x9F03, v, 6);
    v[0] = (*env)->GetByteField(env, param, (*env)->GetFieldID(env, c, "mTag9CValue", "B"));
    tagSet(0x9C, v, 1);
    bcd(intField(env, param, "mSeqNo"), v, 4);
    tagSet(0x9F41, v, 4);
    fieldTag(env, param, "mTransDate", 0x9A);
    fieldTag(env, param, "mTransTime", 0x9F21);
    fieldTag(env, param, "mIfdSerialNum", 0x9F1E);
    fieldTag(env, param, "mTransCurrCode", 0x5F2A);
    fieldTag(env, param, "mTermCountryCode", 0x9F1A);
    fieldTag(env, param, "mCap", 0x9F33);
    fieldTag(env, param, "mAddCap", 0x9F40);
    fieldTag(env, param, "mType", 0x9F35);
    for (int i = 0; i < 4; i++) v[i] = (u8) rand();
    tagSet(0x9F37, v, 4);
}

static int getData(JNIEnv *env, jobject api, int tag) {
    u8 resp[300];
    int sw, n = exchange(env, api, 0x80, 0xCA, tag >> 8, tag & 0xFF, NULL, 0, resp, &sw);
    if (n < 0) return -1321;
    if (sw == 0x9000) parseTlv(resp, n);
    return 0;
}

#define FN(name) JNICALL Java_com_welbera_middleware_emvl2lib_EmvApi_##name

JNIEXPORT jint FN(startProcess)(JNIEnv *env, jobject api, jobject param) {
    startParam(env, param);
    int ret = selectApp(env, api);
    if (ret != 0) return ret;
    if ((*env)->GetByteField(env, param, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, param), "mProcType", "B")) != PROC_EC_BALANCE)
        return purchase(env, api);
    int tagsEc[4] = {0x9F79, 0x9F51, 0xDF79, 0xDF71};
    for (int i = 0; i < 4; i++) if ((ret = getData(env, api, tagsEc[i])) != 0) return ret;
    return channel == 1 ? 17 : 12;
}

/* Issuer authentication, issuer scripts and the second GENERATE AC. authRespCode: 1 approved,
 * 2 declined, 3 referral (the application decides through issuerReference), 0 not online. */
JNIEXPORT jint JNICALL Java_com_welbera_middleware_emvl2lib_EmvApi_onlineProcess__I_3B(JNIEnv *env, jobject api, jint code, jbyteArray host) {
    u8 data[512], resp[300];
    int len = cbytes(env, host, data, sizeof data), i = 0, sw, scriptFail = 0;
    while (i < len) {
        int tag = readTag(data, len, &i);
        int l = readLen(data, len, &i);
        if (i + l > len) break;
        if (tag == 0x71 || tag == 0x72) {
            for (int k = i; k < i + l;) {
                int t = readTag(data, i + l, &k), sl = readLen(data, i + l, &k);
                if (t == 0x86 && (apdu(env, api, data + k, sl, resp, &sw) < 0 || (sw >> 8) != 0x90)) scriptFail = 1;
                k += sl;
            }
        } else {
            tagSet(tag, data + i, l);
        }
        i += l;
    }
    Tag *arpc = tagGet(0x91), *pan = tagGet(0x5A);
    if (arpc != NULL && (exchange(env, api, 0x00, 0x82, 0x00, 0x00, arpc->v, arpc->len, resp, &sw) < 0 || sw != 0x9000)) code = 2;
    if (code == 3 && pan != NULL) {
        jvalue a[1] = {{.l = jbytes(env, pan->v, pan->len)}};
        code = askInt(env, api, "issuerReference", "([B)I", a) == 1 ? 1 : 2;
    }
    int ret = genAc(env, api, code == 1 ? 0x40 : 0x00, 0x8D);
    return ret >= 0 && scriptFail ? -1904 : ret;
}

JNIEXPORT jint JNICALL Java_com_welbera_middleware_emvl2lib_EmvApi_onlineProcess___3B_3B(JNIEnv *env, jobject api, jbyteArray resp, jbyteArray host) {
    u8 code[2] = {0};
    cbytes(env, resp, code, 2);
    return Java_com_welbera_middleware_emvl2lib_EmvApi_onlineProcess__I_3B(env, api, code[0] == '0' && code[1] == '0' ? 1 : 2, host);
}

/* kind 3 reads the card's load log (DF4D/DF4F), any other kind its transaction log (9F4D/9F4F). */
JNIEXPORT jint FN(startGetIccLog)(JNIEnv *env, jobject api, jint kind) {
    u8 resp[300];
    int sw, entryTag = kind == 3 ? 0xDF4D : 0x9F4D, fmtTag = kind == 3 ? 0xDF4F : 0x9F4F;
    loadConfig(env);
    nlog = 0;
    channel = 0;
    int ret = selectApp(env, api);
    if (ret != 0) return ret;
    Tag *entry = tagGet(entryTag);
    if (entry == NULL || entry->len < 2) return -1;
    if ((ret = getData(env, api, fmtTag)) != 0) return ret;
    Tag *fmt = tagGet(fmtTag);
    if (fmt == NULL) return -1;
    for (int rec = 1; rec <= entry->v[1] && nlog < MAXLOG; rec++) {
        int n = exchange(env, api, 0x00, 0xB2, rec, entry->v[0] << 3 | 4, NULL, 0, resp, &sw);
        if (n < 0) return -1321;
        if (sw != 0x9000) break;
        int i = 0, pos = 0, out = 0;
        while (i < fmt->len) {
            int tag = readTag(fmt->v, fmt->len, &i), l = fmt->v[i++];
            if (pos + l > n) break;
            out += putTlv(logs[nlog] + out, tag, resp + pos, l);
            pos += l;
        }
        loglen[nlog++] = out;
    }
    return 9;
}

JNIEXPORT jbyteArray FN(readIccLog)(JNIEnv *env, jobject api, jint type, jint index) {
    return index >= 0 && index < nlog ? jbytes(env, logs[index], loglen[index]) : NULL;
}

/* ---- parameters ---- */
static int aidIndex(JNIEnv *env, const u8 *aid, int len) {
    for (int i = 0; i < naid; i++) if (equalsField(env, aids[i], "mAid", aid, len)) return i;
    return -1;
}

static int capkIndex(JNIEnv *env, const u8 *rid, int len, int index) {
    for (int i = 0; i < ncapk; i++) {
        jbyte idx = (*env)->GetByteField(env, capks[i], (*env)->GetFieldID(env, (*env)->GetObjectClass(env, capks[i]), "mIndex", "B"));
        if ((idx & 0xFF) == index && equalsField(env, capks[i], "mRid", rid, len)) return i;
    }
    return -1;
}

static jint store(JNIEnv *env, jobject *list, int *count, int max, int same, jobject o) {
    if (same >= 0) {
        (*env)->DeleteGlobalRef(env, list[same]);
        list[same] = (*env)->NewGlobalRef(env, o);
        return 0;
    }
    if (*count == max) return -1;
    list[(*count)++] = (*env)->NewGlobalRef(env, o);
    return 0;
}

static jint removeAt(JNIEnv *env, jobject *list, int *count, int i) {
    if (i < 0) return -1;
    (*env)->DeleteGlobalRef(env, list[i]);
    memmove(list + i, list + i + 1, (--(*count) - i) * sizeof(jobject));
    return 0;
}

JNIEXPORT jint FN(addAid)(JNIEnv *env, jobject api, jobject aid) {
    u8 v[16];
    if (aid == NULL) return -2;
    int len = fieldBytes(env, aid, "mAid", v, sizeof v);
    if (len < 5) return -2;
    return store(env, aids, &naid, MAXAID, aidIndex(env, v, len), aid);
}

JNIEXPORT jint FN(deleteAid)(JNIEnv *env, jobject api, jbyteArray aid) {
    u8 v[16];
    int len = cbytes(env, aid, v, sizeof v);
    return removeAt(env, aids, &naid, aidIndex(env, v, len));
}

JNIEXPORT jint FN(clearAids)(JNIEnv *env, jobject api) {
    while (naid > 0) removeAt(env, aids, &naid, 0);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_welbera_middleware_emvl2lib_EmvApi_getAidsNum__I(JNIEnv *env, jobject api, jint type) { return naid; }
JNIEXPORT jint JNICALL Java_com_welbera_middleware_emvl2lib_EmvApi_getAidsNum__(JNIEnv *env, jobject api) { return naid; }
JNIEXPORT jobject FN(getAid)(JNIEnv *env, jobject api, jint i) { return i >= 0 && i < naid ? aids[i] : NULL; }
JNIEXPORT jobject FN(readFirstAid)(JNIEnv *env, jobject api) { aidPos = 0; return naid ? aids[aidPos++] : NULL; }
JNIEXPORT jobject FN(readNextAid)(JNIEnv *env, jobject api) { return aidPos < naid ? aids[aidPos++] : NULL; }

JNIEXPORT jint FN(addCapk)(JNIEnv *env, jobject api, jobject capk) {
    u8 rid[5];
    if (capk == NULL || fieldBytes(env, capk, "mRid", rid, 5) != 5) return -2;
    jbyte idx = (*env)->GetByteField(env, capk, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, capk), "mIndex", "B"));
    return store(env, capks, &ncapk, MAXCAPK, capkIndex(env, rid, 5, idx & 0xFF), capk);
}

JNIEXPORT jint FN(deleteCapk)(JNIEnv *env, jobject api, jbyteArray rid, jint index) {
    u8 v[5];
    return removeAt(env, capks, &ncapk, capkIndex(env, v, cbytes(env, rid, v, 5), index));
}

JNIEXPORT jint FN(clearCapk)(JNIEnv *env, jobject api) {
    while (ncapk > 0) removeAt(env, capks, &ncapk, 0);
    return 0;
}

JNIEXPORT jint FN(getCapksNum)(JNIEnv *env, jobject api) { return ncapk; }
JNIEXPORT jobject FN(getCapk)(JNIEnv *env, jobject api, jint i) { return i >= 0 && i < ncapk ? capks[i] : NULL; }
JNIEXPORT jobject FN(readFirstCapk)(JNIEnv *env, jobject api) { capkPos = 0; return ncapk ? capks[capkPos++] : NULL; }
JNIEXPORT jobject FN(readNextCapk)(JNIEnv *env, jobject api) { return capkPos < ncapk ? capks[capkPos++] : NULL; }

JNIEXPORT void FN(setTermConfig)(JNIEnv *env, jobject api, jobject config) {
    if (termConfig != NULL) (*env)->DeleteGlobalRef(env, termConfig);
    termConfig = config ? (*env)->NewGlobalRef(env, config) : NULL;
}

JNIEXPORT jobject FN(getTermConfig)(JNIEnv *env, jobject api) { return termConfig; }

/* Starts afresh with the terminal configuration and the TLV data given. */
JNIEXPORT jint FN(init)(JNIEnv *env, jobject api, jbyteArray config, jint cvm) {
    u8 v[512];
    loadConfig(env);
    int len = cbytes(env, config, v, sizeof v);
    if (len > 0) parseTlv(v, len);
    return 0;
}

JNIEXPORT void FN(restProcess)(JNIEnv *env, jobject api) { ntag = 0; }
JNIEXPORT void FN(setDebugFlag)(JNIEnv *env, jobject api, jbyte flag) {}
JNIEXPORT jstring FN(getKernelVersion)(JNIEnv *env, jobject api) { return (*env)->NewStringUTF(env, "EMV L2 stand-in 1.0"); }

JNIEXPORT jint FN(setKernelData)(JNIEnv *env, jobject api, jint tag, jbyteArray value) {
    u8 v[256];
    int len = cbytes(env, value, v, sizeof v);
    if (len < 0) return -2;
    tagSet(tag, v, len);
    return 0;
}

/* type 1: the online PIN block entered outside the kernel. */
JNIEXPORT void FN(setCoreData)(JNIEnv *env, jobject api, jint type, jbyteArray data) {
    u8 v[256];
    int len = cbytes(env, data, v, sizeof v);
    if (type == 1 && len >= 0) tagSet(0x99, v, len);
}

JNIEXPORT jbyteArray FN(getKernelData)(JNIEnv *env, jobject api, jintArray tagList, jint max) {
    int n = (*env)->GetArrayLength(env, tagList), out = 0;
    jint list[64];
    u8 buf[4096];
    if (n > 64) n = 64;
    (*env)->GetIntArrayRegion(env, tagList, 0, n, list);
    for (int i = 0; i < n; i++) {
        Tag *t = list[i] ? tagGet(list[i]) : NULL;
        if (t != NULL && out + t->len + 6 <= max) out += putTlv(buf + out, t->tag, t->v, t->len);
    }
    return out ? jbytes(env, buf, out) : NULL;
}

JNIEXPORT jbyteArray FN(getDataFromIcc)(JNIEnv *env, jobject api, jint tag) {
    u8 resp[300];
    int sw, n = exchange(env, api, 0x80, 0xCA, tag >> 8, tag & 0xFF, NULL, 0, resp, &sw), i = 0;
    if (n <= 0 || sw != 0x9000) return NULL;
    readTag(resp, n, &i);
    int l = readLen(resp, n, &i);
    return i + l <= n ? jbytes(env, resp + i, l) : NULL;
}

JNIEXPORT jlong FN(getECBalance)(JNIEnv *env, jobject api, jboolean second) {
    Tag *t = tagGet(second ? 0xDF79 : 0x9F79);
    return t ? fromBcd(t->v, t->len) : -1;
}

JNIEXPORT jbyteArray FN(getCurrencyCode)(JNIEnv *env, jobject api, jboolean second) {
    Tag *t = tagGet(second ? 0xDF71 : 0x9F51);
    return t ? jbytes(env, t->v, t->len) : NULL;
}

/* ---- the keypos PIN pad's commands ---- */
static jbyteArray reply(JNIEnv *env, u8 *out, int n, int sw) {
    out[n++] = sw >> 8;
    out[n++] = sw;
    return jbytes(env, out, n);
}

/* pojo.AID.toAddAnAIDData: AID, selection flag, DDOL, TDOL, version, floor limit, threshold,
 * target and maximum percentage, TAC denial/online/default, capability, CVM limit, contactless
 * floor and transaction limits. */
static jint keyposAid(JNIEnv *env, jobject api, const u8 *d, int n) {
    int i = 1 + d[0];
    if (d[0] > 16 || i + 2 > n) return -2;
    u8 asi = d[i++];
    int ddol = i + 1, ddolLen = d[i];
    i = ddol + ddolLen;
    i += 1 + d[i];
    if (i + 55 > n) return -2;
    jclass c = (*env)->FindClass(env, "com/welbera/middleware/emvl2lib/EmvAid");
    jobject aid = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([BB[B)V"),
                                    jbytes(env, d + 1, d[0]), asi, jbytes(env, d + i, 2));
    const u8 *v = d + i + 2;
    (*env)->CallVoidMethod(env, aid, (*env)->GetMethodID(env, c, "setLimit", "([B[B[B[B[B)V"), jbytes(env, v, 4),
                           NULL, jbytes(env, v + 41, 6), jbytes(env, v + 35, 6), jbytes(env, v + 29, 6));
    (*env)->CallVoidMethod(env, aid, (*env)->GetMethodID(env, c, "setRandomTransactionParam", "([BBB)V"),
                           jbytes(env, v + 4, 4), v[9], v[8]);
    (*env)->CallVoidMethod(env, aid, (*env)->GetMethodID(env, c, "setTac", "([B[B[B)V"), jbytes(env, v + 20, 5),
                           jbytes(env, v + 15, 5), jbytes(env, v + 10, 5));
    (*env)->CallVoidMethod(env, aid, (*env)->GetMethodID(env, c, "setDDOL", "([B)V"), jbytes(env, d + ddol, ddolLen));
    return Java_com_welbera_middleware_emvl2lib_EmvApi_addAid(env, api, aid);
}

/* pojo.PublicKey.toAddAPublicKeyData: RID, index, length, hash and key algorithms, modulus,
 * exponent, SHA-1 hash. */
static jint keyposCapk(JNIEnv *env, jobject api, const u8 *d, int n) {
    if (n < 11 || 10 + d[10] + 1 > n) return -2;
    int modLen = d[10], exp = 11 + modLen, expLen = d[exp];
    if (exp + 1 + expLen + 20 > n) return -2;
    jclass k = (*env)->FindClass(env, "com/welbera/middleware/emvl2lib/EmvRsaPubkey");
    jobject key = (*env)->NewObject(env, k, (*env)->GetMethodID(env, k, "<init>", "([B[B)V"), jbytes(env, d + 11, modLen),
                                    jbytes(env, d + exp + 1, expLen));
    jclass c = (*env)->FindClass(env, "com/welbera/middleware/emvl2lib/EmvCapk");
    jobject capk = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "([B[BBLcom/welbera/middleware/emvl2lib/EmvPubkey;[B)V"),
                                     NULL, jbytes(env, d, 5), d[5], key, jbytes(env, d + exp + 1 + expLen, 20));
    return Java_com_welbera_middleware_emvl2lib_EmvApi_addCapk(env, api, capk);
}

/* Card data encrypted as the keypos' key files ask (Vi218ModeCallBack.getEncryptionMode: 0 plain,
 * 1 ECB, else CBC) with the PIN pad's keys; kind is "TRACK" or "DATA". */
static int protect(JNIEnv *env, jobject api, const char *kind, u8 *buf, int n) {
    jobject cb = field(env, api, "vi218ModeCallBack", "Lcom/welbera/middleware/emvl2lib/Vi218ModeCallBack;");
    if (cb == NULL) return n;
    jclass c = (*env)->GetObjectClass(env, cb);
    int mode = (*env)->CallIntMethod(env, cb, (*env)->GetMethodID(env, c, "getEncryptionMode", "([B)I"),
                                     jbytes(env, (const u8 *) kind, strlen(kind)));
    if (mode == 0) return n;
    char op[10];
    sprintf(op, "%s_E", kind);
    while (n % 8) buf[n++] = 0xFF;
    jbyteArray r = (*env)->CallObjectMethod(env, cb, (*env)->GetMethodID(env, c, mode == 1 ? "Crypt_DESECB" : "Crypt_DESCBC", "([B[B)[B"),
                                            jbytes(env, (const u8 *) op, strlen(op)), jbytes(env, buf, n));
    return cbytes(env, r, buf, 512);
}

/* Reads an IC (p1 2, contact) or contactless (p1 4) card: its PAN, track 2 equivalent data,
 * expiry, sequence number and name as TLV. */
static int keyposIcc(JNIEnv *env, jobject api, int p1, u8 *out) {
    static const int wanted[] = {0x5A, 0x57, 0x5F24, 0x5F34, 0x5F20};
    loadConfig(env);
    channel = p1 & 2 ? 0 : 1;
    int ret = selectApp(env, api), n = 0;
    if (ret == 0) ret = readRecords(env, api);
    if (ret != 0) return ret;
    for (int i = 0; i < 5; i++) {
        Tag *t = tagGet(wanted[i]);
        if (t != NULL) n += putTlv(out + n, t->tag, t->v, t->len);
    }
    return protect(env, api, "DATA", out, n);
}

/* Reads a swiped card through Vi218ModeCallBack.readMC: each track present as one record of its
 * number (1 to 3), its length and its characters. */
static int keyposMag(JNIEnv *env, jobject api, u8 *out) {
    jobject cb = field(env, api, "vi218ModeCallBack", "Lcom/welbera/middleware/emvl2lib/Vi218ModeCallBack;");
    if (cb == NULL) return -1;
    jobject info = (*env)->CallObjectMethod(env, cb, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cb), "readMC",
                                            "()Lcom/evretec/smartposapi/magcard/CardInfo;"));
    if (info == NULL) return -1;
    int n = 0;
    for (int i = 1; i <= 3; i++) {
        char getter[8];
        sprintf(getter, "getTk%d", i);
        jstring tk = (*env)->CallObjectMethod(env, info, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, info), getter, "()Ljava/lang/String;"));
        if (tk == NULL) continue;
        const char *c = (*env)->GetStringUTFChars(env, tk, NULL);
        int len = strlen(c) > 120 ? 120 : strlen(c);
        out[n++] = i;
        out[n++] = len;
        memcpy(out + n, c, len);
        n += len;
        (*env)->ReleaseStringUTFChars(env, tk, c);
    }
    return protect(env, api, "TRACK", out, n);
}

JNIEXPORT jbyteArray FN(doCommand)(JNIEnv *env, jobject api, jbyteArray packet) {
    static u8 p[4096], out[600];
    int n = cbytes(env, packet, p, sizeof p), lrc = 0;
    int len = n > 3 ? p[1] << 8 | p[2] : -1;
    for (int i = 1; i < n - 1; i++) lrc ^= p[i];
    if (len < 4 || len + 5 != n || p[n - 2] != 0x03 || lrc != p[n - 1]) return reply(env, out, 0, 0x6700);
    const u8 *f = p + 3, *data = f + 6;
    int ins = f[1], p1 = f[2], p2 = f[3], dl = len > 6 ? f[4] << 8 | f[5] : 0, ret;
    if (6 + dl > len) return reply(env, out, 0, 0x6700);
    switch (ins) {
    case 0x01:
        ntag = fwTotal = fwGot = 0;
        return reply(env, out, 0, 0x9000);
    case 0x44:
        if (p2 == 0x11 && (p1 == 0 || p1 == 1)) {
            ret = p1 == 0 ? keyposAid(env, api, data, dl) : keyposCapk(env, api, data, dl);
            return reply(env, out, 0, ret == 0 ? 0x9000 : 0x6A80);
        }
        return reply(env, out, 0, p1 == 7 ? 0x9000 : 0x6A86);
    case 0x41:
        ret = p1 & 6 ? keyposIcc(env, api, p1, out) : p1 == 1 ? keyposMag(env, api, out) : -1;
        return ret < 0 ? reply(env, out, 0, ret == -1321 ? 0x6401 : 0x6A82) : reply(env, out, ret, 0x9000);
    case 0x88:
        if (p1 == 1 && dl >= 4) fwTotal = data[0] << 24 | data[1] << 16 | data[2] << 8 | data[3], fwGot = 0;
        else fwGot += dl;
        return reply(env, out, 0, p1 != 3 || fwGot == fwTotal ? 0x9000 : 0x6700);
    default:
        return reply(env, out, 0, 0x6D00);
    }
}
