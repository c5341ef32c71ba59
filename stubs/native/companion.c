/*
 * Stand-in for the JNI library "companion" (the llama.cpp wrapper behind pl.priviza.core.LlamaBridge
 * and pl.priviza.core.EmbeddingBridge). No real model runs here: load accepts only the stand-in
 * model files from stubs/models (first line "STAND-IN-MODEL <kind> <name>"), generate streams a
 * Polish reply computed from the prompt's last user turn, generateImage describes the pixels it is
 * given, embed returns 384 floats hashed from the text. Replies are cut into byte-level tokens of
 * at most 4 bytes, so a token may end inside a UTF-8 sequence, as a real tokenizer's may.
 * Built by the pom: gcc -shared -fPIC -I$JAVA_HOME/include -I$JAVA_HOME/include/linux.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define KIND_LLM 1
#define KIND_EMBEDDING 2
#define KIND_PROJECTOR 3
#define EMBEDDING_SIZE 384

typedef struct {
    int kind;
    int context;
    int threads;
    int cancelled;
} model_t;

/* ---- growing UTF-8 buffer ---- */

typedef struct { char *data; size_t size, capacity; } text_t;

static void put(text_t *t, const char *s, size_t n) {
    if (t->size + n + 1 > t->capacity) {
        size_t capacity = (t->size + n + 1) * 2;
        char *grown = realloc(t->data, capacity);
        if (!grown) return;
        t->data = grown; t->capacity = capacity;
    }
    memcpy(t->data + t->size, s, n); t->size += n; t->data[t->size] = 0;
}

static void puts_(text_t *t, const char *s) { put(t, s, strlen(s)); }

static void putf(text_t *t, const char *format, long value) {
    char number[64]; snprintf(number, sizeof number, format, value); puts_(t, number);
}

static void put_cp(text_t *t, uint32_t c) {
    char b[4]; size_t n;
    if (c < 0x80) { b[0] = (char)c; n = 1; }
    else if (c < 0x800) { b[0] = (char)(0xC0 | c >> 6); b[1] = (char)(0x80 | (c & 0x3F)); n = 2; }
    else if (c < 0x10000) { b[0] = (char)(0xE0 | c >> 12); b[1] = (char)(0x80 | (c >> 6 & 0x3F)); b[2] = (char)(0x80 | (c & 0x3F)); n = 3; }
    else { b[0] = (char)(0xF0 | c >> 18); b[1] = (char)(0x80 | (c >> 12 & 0x3F)); b[2] = (char)(0x80 | (c >> 6 & 0x3F)); b[3] = (char)(0x80 | (c & 0x3F)); n = 4; }
    put(t, b, n);
}

/* Java strings as standard UTF-8 (GetStringUTFChars would give modified UTF-8). */
static char *utf8(JNIEnv *env, jstring string, size_t *length) {
    text_t t = {0};
    put(&t, "", 0);
    if (!string) { if (length) *length = 0; return t.data; }
    jsize n = (*env)->GetStringLength(env, string);
    const jchar *chars = (*env)->GetStringChars(env, string, NULL);
    if (!chars) { if (length) *length = 0; return t.data; }
    for (jsize i = 0; i < n; i++) {
        uint32_t c = chars[i];
        if (c >= 0xD800 && c < 0xDC00 && i + 1 < n && chars[i + 1] >= 0xDC00 && chars[i + 1] < 0xE000) {
            c = 0x10000 + ((c - 0xD800) << 10) + (chars[i + 1] - 0xDC00); i++;
        } else if (c >= 0xD800 && c < 0xE000) c = 0xFFFD;
        put_cp(&t, c);
    }
    (*env)->ReleaseStringChars(env, string, chars);
    if (length) *length = t.size;
    return t.data;
}

/* Decodes one code point at *i and advances; malformed bytes count as U+FFFD. */
static uint32_t next_cp(const unsigned char *s, size_t n, size_t *i) {
    unsigned char b = s[*i];
    int extra = b < 0x80 ? 0 : b >= 0xF0 ? 3 : b >= 0xE0 ? 2 : b >= 0xC0 ? 1 : -1;
    if (extra < 0 || *i + extra >= n + (extra == 0)) { (*i)++; return 0xFFFD; }
    uint32_t c = extra == 0 ? b : extra == 1 ? b & 0x1F : extra == 2 ? b & 0x0F : b & 0x07;
    for (int k = 1; k <= extra; k++) {
        if ((s[*i + k] & 0xC0) != 0x80) { (*i)++; return 0xFFFD; }
        c = c << 6 | (s[*i + k] & 0x3F);
    }
    *i += extra + 1;
    return c;
}

static int is_letter(uint32_t c) {
    return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') ||
        (c >= 0xC0 && c < 0x2000 && c != 0xD7 && c != 0xF7);
}

/* ASCII and the Polish capitals (Ą Ć Ę Ł Ń Ó Ś Ź Ż) to lower case. */
static uint32_t lower(uint32_t c) {
    if (c >= 'A' && c <= 'Z') return c + 32;
    if (c == 0xD3) return 0xF3;
    if (c == 0x104 || c == 0x106 || c == 0x118 || c == 0x15A || c == 0x179 || c == 0x17B) return c + 1;
    if (c == 0x141 || c == 0x143) return c + 1;
    return c;
}

/* ---- the stand-in tokenizer: a space joins the word after it, words go in pieces of <= 4 bytes ---- */

static int word_byte(unsigned char b) {
    return (b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || b >= 0x80;
}

static size_t next_token(const unsigned char *s, size_t n, size_t i) {
    size_t j = i;
    if (s[j] == ' ' && j + 1 < n && word_byte(s[j + 1])) j++;
    if (!word_byte(s[j])) return j + 1;
    while (j < n && word_byte(s[j]) && j - i < 4) j++;
    return j;
}

static int count_tokens(const unsigned char *s, size_t n) {
    int count = 0;
    for (size_t i = 0; i < n; i = next_token(s, n, i)) count++;
    return count;
}

/* ---- model files ---- */

static model_t *open_model(JNIEnv *env, jstring path, int kind) {
    char *file = utf8(env, path, NULL);
    FILE *in = file && *file ? fopen(file, "rb") : NULL;
    free(file);
    if (!in) return NULL;
    char line[256] = {0}, key[64];
    model_t *model = NULL;
    if (fgets(line, sizeof line, in)) {
        char found[32] = {0}, name[96] = {0};
        if (sscanf(line, "STAND-IN-MODEL %31s %95s", found, name) == 2) {
            int actual = !strcmp(found, "llm") ? KIND_LLM : !strcmp(found, "embedding") ? KIND_EMBEDDING :
                !strcmp(found, "mmproj") ? KIND_PROJECTOR : 0;
            if (actual == kind && (model = calloc(1, sizeof *model))) {
                model->kind = kind; model->threads = 4; model->context = 4096;
                long value;
                while (fgets(line, sizeof line, in))
                    if (sscanf(line, "%63[a-z_]=%ld", key, &value) == 2 && !strcmp(key, "context") && value > 0)
                        model->context = (int)value;
            }
        }
    }
    fclose(in);
    return model;
}

static model_t *model_of(jlong handle) { return (model_t *)(intptr_t)handle; }

static int is_cancelled(model_t *m) { return __atomic_load_n(&m->cancelled, __ATOMIC_SEQ_CST); }

/* ---- replies ---- */

static const char *find_last(const char *s, const char *what) {
    const char *last = NULL;
    for (const char *p = strstr(s, what); p; p = strstr(p + 1, what)) last = p;
    return last;
}

static const char *plural(long n, const char *one, const char *few, const char *many) {
    if (n == 1) return one;
    return (n % 10 >= 2 && n % 10 <= 4 && (n % 100 < 12 || n % 100 > 14)) ? few : many;
}

/* Answers the last user turn of a ChatML prompt from its words. */
static char *text_reply(const char *prompt) {
    const char *open = "<|im_start|>user\n";
    int turns = 0;
    for (const char *p = strstr(prompt, open); p; p = strstr(p + 1, open)) turns++;
    const char *start = find_last(prompt, open);
    start = start ? start + strlen(open) : prompt;
    const char *end = strstr(start, "<|im_end|>");
    size_t n = end ? (size_t)(end - start) : strlen(start);
    const unsigned char *s = (const unsigned char *)start;

    text_t quote = {0}, longest = {0}, word = {0};
    put(&quote, "", 0); put(&longest, "", 0); put(&word, "", 0);
    long words = 0, quoted = 0, longest_length = 0, length = 0;
    int question = 0, space = 0;
    size_t i = 0;
    while (i < n) {
        uint32_t c = next_cp(s, n, &i);
        if (c == '?') question = 1;
        int letter = is_letter(c);
        if (letter) { put_cp(&word, c); length++; }
        if ((!letter || i >= n) && length > 0) {
            words++;
            if (length > longest_length) { longest_length = length; longest.size = 0; put(&longest, word.data, word.size); }
            word.size = 0; length = 0;
        }
        if (c == '\n' || c == '\r' || c == '\t' || c == ' ') { space = quote.size > 0; continue; }
        if (quoted >= 60) continue;
        if (space) { put(&quote, " ", 1); quoted++; space = 0; }
        put_cp(&quote, c); quoted++;
    }
    while (quote.size > 0 && strchr(".!?,;:", quote.data[quote.size - 1])) quote.data[--quote.size] = 0;
    if (quoted >= 60) puts_(&quote, "…");

    text_t reply = {0};
    put(&reply, "", 0);
    if (words == 0) {
        puts_(&reply, "Nie usłyszałem pytania. Powiedz proszę, o czym chcesz porozmawiać.");
    } else {
        puts_(&reply, question ? "Pytasz: „" : "Mówisz: „");
        put(&reply, quote.data, quote.size);
        putf(&reply, "”. To %ld ", words);
        puts_(&reply, plural(words, "słowo", "słowa", "słów"));
        if (words > 1) { puts_(&reply, ", najdłuższe z nich to „"); put(&reply, longest.data, longest.size); puts_(&reply, "”"); }
        putf(&reply, ". To Twoja %ld. wiadomość w tej rozmowie.", turns > 0 ? turns : 1);
    }
    free(quote.data); free(longest.data); free(word.data);
    return reply.data;
}

static const char *colour_name(int r, int g, int b) {
    int max = r > g ? (r > b ? r : b) : (g > b ? g : b);
    int min = r < g ? (r < b ? r : b) : (g < b ? g : b);
    if (max < 50) return "czarny";
    if (max - min < 30) return max > 200 ? "biały" : "szary";
    int d = max - min, h;
    if (max == r) h = (60 * (g - b) / d + 360) % 360;
    else if (max == g) h = 60 * (b - r) / d + 120;
    else h = 60 * (r - g) / d + 240;
    if (h < 15 || h >= 345) return "czerwony";
    if (h < 45) return max < 150 ? "brązowy" : "pomarańczowy";
    if (h < 70) return "żółty";
    if (h < 170) return "zielony";
    if (h < 200) return "turkusowy";
    if (h < 260) return "niebieski";
    if (h < 300) return "fioletowy";
    return "różowy";
}

/* Describes the frame from its size, its most common colours and its brightness. */
static char *image_reply(const unsigned char *rgb, int width, int height) {
    static const char *names[] = {"czarny", "biały", "szary", "czerwony", "brązowy", "pomarańczowy", "żółty",
        "zielony", "turkusowy", "niebieski", "fioletowy", "różowy"};
    enum { COLOURS = sizeof names / sizeof *names };
    long counts[COLOURS] = {0}, pixels = (long)width * height;
    double luma = 0;
    for (long p = 0; p < pixels; p++) {
        int r = rgb[p * 3], g = rgb[p * 3 + 1], b = rgb[p * 3 + 2];
        luma += 0.299 * r + 0.587 * g + 0.114 * b;
        const char *name = colour_name(r, g, b);
        for (int k = 0; k < COLOURS; k++) if (names[k] == name || !strcmp(names[k], name)) { counts[k]++; break; }
    }
    luma /= pixels;
    text_t reply = {0};
    put(&reply, "", 0);
    putf(&reply, "Widzę obraz %ld", width);
    putf(&reply, "×%ld pikseli. ", height);
    int used[COLOURS] = {0};
    for (int rank = 0; rank < 3; rank++) {
        int best = -1;
        for (int k = 0; k < COLOURS; k++) if (!used[k] && (best < 0 || counts[k] > counts[best])) best = k;
        long percent = counts[best] * 100 / pixels;
        if (rank > 0 && percent < 5) break;
        used[best] = 1;
        puts_(&reply, rank == 0 ? "Przeważa kolor " : rank == 1 ? ", dalej " : " i ");
        puts_(&reply, names[best]);
        putf(&reply, " (%ld%%)", percent);
    }
    puts_(&reply, luma > 170 ? ". Całość jest jasna." : luma < 70 ? ". Całość jest ciemna." : ". Całość jest średnio jasna.");
    return reply.data;
}

/* Streams the reply token by token; returns the token count, or -1 with the callback's exception pending. */
static jint stream(JNIEnv *env, model_t *model, const char *reply, jobject callback, jint maximum) {
    jclass type = (*env)->GetObjectClass(env, callback);
    jmethodID onToken = (*env)->GetMethodID(env, type, "onToken", "([B)V");
    if (!onToken) return -1;
    const unsigned char *s = (const unsigned char *)reply;
    size_t n = strlen(reply);
    jint produced = 0;
    for (size_t i = 0; i < n && produced < maximum && !is_cancelled(model);) {
        size_t j = next_token(s, n, i);
        /* decoding takes time, and more threads take less of it */
        struct timespec pause = {0, 48000000L / (model->threads > 0 ? model->threads : 1)};
        nanosleep(&pause, NULL);
        jbyteArray token = (*env)->NewByteArray(env, (jsize)(j - i));
        if (!token) return -1;
        (*env)->SetByteArrayRegion(env, token, 0, (jsize)(j - i), (const jbyte *)s + i);
        (*env)->CallVoidMethod(env, callback, onToken, token);
        (*env)->DeleteLocalRef(env, token);
        if ((*env)->ExceptionCheck(env)) return -1;
        produced++;
        i = j;
    }
    return produced;
}

/* ---- pl.priviza.core.LlamaBridge ---- */

JNIEXPORT jlong JNICALL Java_pl_priviza_core_LlamaBridge_load(JNIEnv *env, jobject self, jstring path) {
    return (jlong)(intptr_t)open_model(env, path, KIND_LLM);
}

JNIEXPORT void JNICALL Java_pl_priviza_core_LlamaBridge_begin(JNIEnv *env, jobject self, jlong handle) {
    if (handle) __atomic_store_n(&model_of(handle)->cancelled, 0, __ATOMIC_SEQ_CST);
}

JNIEXPORT jint JNICALL Java_pl_priviza_core_LlamaBridge_generate(JNIEnv *env, jobject self, jlong handle,
        jstring prompt, jobject callback, jint maximum) {
    model_t *model = model_of(handle);
    if (!model || !callback) return -3;
    size_t n;
    char *text = utf8(env, prompt, &n);
    if (count_tokens((const unsigned char *)text, n) + maximum > model->context) { free(text); return -2; }
    char *reply = text_reply(text);
    free(text);
    jint produced = stream(env, model, reply, callback, maximum);
    free(reply);
    return produced;
}

JNIEXPORT jint JNICALL Java_pl_priviza_core_LlamaBridge_generateImage(JNIEnv *env, jobject self, jlong handle,
        jstring projector, jbyteArray pixels, jint width, jint height, jstring prompt, jobject callback, jint maximum) {
    model_t *model = model_of(handle);
    if (!model || !callback || !pixels) return -3;
    model_t *mmproj = open_model(env, projector, KIND_PROJECTOR);
    if (!mmproj) return -4;
    free(mmproj);
    jsize size = (*env)->GetArrayLength(env, pixels);
    if (width <= 0 || height <= 0 || (long)width * height * 3 != size) return -5;
    unsigned char *rgb = malloc(size);
    if (!rgb) return -6;
    (*env)->GetByteArrayRegion(env, pixels, 0, size, (jbyte *)rgb);
    char *reply = image_reply(rgb, width, height);
    memset(rgb, 0, size);
    free(rgb);
    jint produced = stream(env, model, reply, callback, maximum);
    free(reply);
    return produced;
}

JNIEXPORT void JNICALL Java_pl_priviza_core_LlamaBridge_cancel(JNIEnv *env, jobject self, jlong handle) {
    if (handle) __atomic_store_n(&model_of(handle)->cancelled, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_pl_priviza_core_LlamaBridge_threads(JNIEnv *env, jobject self, jlong handle, jint count) {
    if (handle && count > 0) model_of(handle)->threads = count;
}

JNIEXPORT jint JNICALL Java_pl_priviza_core_LlamaBridge_countTokens(JNIEnv *env, jobject self, jlong handle, jstring text) {
    if (!handle) return -3;
    size_t n;
    char *bytes = utf8(env, text, &n);
    int count = count_tokens((const unsigned char *)bytes, n);
    free(bytes);
    return count;
}

JNIEXPORT void JNICALL Java_pl_priviza_core_LlamaBridge_free(JNIEnv *env, jobject self, jlong handle) {
    free(model_of(handle));
}

/* ---- pl.priviza.core.EmbeddingBridge ---- */

JNIEXPORT jlong JNICALL Java_pl_priviza_core_EmbeddingBridge_load(JNIEnv *env, jobject self, jstring path) {
    return (jlong)(intptr_t)open_model(env, path, KIND_EMBEDDING);
}

JNIEXPORT void JNICALL Java_pl_priviza_core_EmbeddingBridge_begin(JNIEnv *env, jobject self, jlong handle) {
    if (handle) __atomic_store_n(&model_of(handle)->cancelled, 0, __ATOMIC_SEQ_CST);
}

JNIEXPORT void JNICALL Java_pl_priviza_core_EmbeddingBridge_cancel(JNIEnv *env, jobject self, jlong handle) {
    if (handle) __atomic_store_n(&model_of(handle)->cancelled, 1, __ATOMIC_SEQ_CST);
}

static void add_feature(float *vector, const uint32_t *cps, size_t n, float weight) {
    uint64_t h = 1469598103934665603ULL;
    for (size_t k = 0; k < n; k++) { h ^= cps[k]; h *= 1099511628211ULL; }
    vector[h % EMBEDDING_SIZE] += (h >> 40 & 1) ? weight : -weight;
}

/* Hashes the words and character trigrams of the lower-cased text (without its E5 prefix) into 384 dimensions. */
JNIEXPORT jfloatArray JNICALL Java_pl_priviza_core_EmbeddingBridge_embed(JNIEnv *env, jobject self, jlong handle, jstring text) {
    model_t *model = model_of(handle);
    if (!model || is_cancelled(model)) return NULL;
    size_t n;
    char *bytes = utf8(env, text, &n);
    const char *start = bytes;
    if (!strncmp(start, "query: ", 7)) start += 7; else if (!strncmp(start, "passage: ", 9)) start += 9;
    size_t length = n - (size_t)(start - bytes), i = 0, count = 1;
    uint32_t *cps = malloc((length + 2) * sizeof *cps);
    float vector[EMBEDDING_SIZE] = {0};
    if (!cps) { free(bytes); return NULL; }
    cps[0] = ' ';
    while (i < length) {
        uint32_t c = lower(next_cp((const unsigned char *)start, length, &i));
        cps[count++] = is_letter(c) ? c : ' ';
    }
    cps[count++] = ' ';
    for (size_t k = 0; k + 3 <= count; k++) add_feature(vector, cps + k, 3, 0.5f);
    for (size_t k = 0; k < count;) {
        while (k < count && cps[k] == ' ') k++;
        size_t e = k;
        while (e < count && cps[e] != ' ') e++;
        if (e > k) add_feature(vector, cps + k, e - k, 1.0f);
        k = e;
    }
    free(cps); free(bytes);
    double norm = 0;
    for (int k = 0; k < EMBEDDING_SIZE; k++) norm += (double)vector[k] * vector[k];
    if (norm > 0) for (int k = 0; k < EMBEDDING_SIZE; k++) vector[k] = (float)(vector[k] / sqrt(norm));
    jfloatArray result = (*env)->NewFloatArray(env, EMBEDDING_SIZE);
    if (result) (*env)->SetFloatArrayRegion(env, result, 0, EMBEDDING_SIZE, vector);
    return result;
}

JNIEXPORT void JNICALL Java_pl_priviza_core_EmbeddingBridge_free(JNIEnv *env, jobject self, jlong handle) {
    free(model_of(handle));
}
