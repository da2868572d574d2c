/*
 * Stand-in for the native Hanzi Zoo engine (libzoo), which can't be had here: a small plain game
 * behind the four JNI calls at the bottom of ZooActivity. Every frame is computed from the save,
 * the seed, the clock, the visible width and the pointer events; ZooActivity's paintMark and
 * ZooAudio.update read the fields it writes.
 *
 * Pages: "map" (zones, stamps, parade, sound and music toggles), "zone0".."zone3" (twelve animals
 * each; tap one to hear it, then trace its outline in the panel to collect it), "postmark"
 * (collected animals as stamps) and "parade" (collected animals marching). Cues: fx 1 tap, 2
 * collected, 3 button; voice 100 + animal, 150 "trace it", 151 "well done"; music 210.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

enum { MAP, ZONE, POSTMARK, PARADE };
/* Button actions: 0-3 open a zone, then the pages and toggles, 10 + n picks animal n. */
enum { TO_POSTMARK = 4, TO_PARADE, SOUND, MUSIC, BACK, ANIMAL = 10 };

static const char *NAMES[48] = {
    "猫", "狗", "牛", "马", "羊", "猪", "鸡", "鸭", "鹅", "兔", "鼠", "驴",
    "鱼", "虾", "蟹", "龟", "蛙", "鲸", "鲨", "鳄", "鹤", "鸥", "蚌", "螺",
    "虎", "狼", "熊", "鹿", "猴", "狐", "蛇", "象", "豹", "狮", "鹰", "蜂",
    "鸽", "雀", "蝶", "蚁", "蚕", "蛛", "蝉", "蚊", "蝇", "羚", "驼", "貂"};
static const char *ZONES[4] = {"农场", "水边", "森林", "山野"};

typedef struct { int act; float x, y, w, h; } Button;

typedef struct {
    int page, zone, pick, seed, sound, music, dirty;
    unsigned char got[48];
    int voice[2], voices, fx;
    int down, dragging, points;
    float downX, downY, length, width, time, trail[256];
    Button buttons[16];
    int count;
    char *out;
    size_t size, room;
} Zoo;

static void emit(Zoo *z, const char *text, size_t n) {
    if (z->size + n + 1 > z->room) {
        z->room = (z->size + n + 1) * 2;
        z->out = realloc(z->out, z->room);
    }
    memcpy(z->out + z->size, text, n);
    z->size += n;
}

/* Appends text: %d an int, %b an int as true or false, %s a string, %f a double with two
 * decimals (written by hand, so no locale can turn the point into a comma). */
static void put(Zoo *z, const char *format, ...) {
    va_list args;
    char digits[32];
    va_start(args, format);
    for (const char *c = format; *c; c++) {
        if (*c != '%') {
            emit(z, c, 1);
            continue;
        }
        c++;
        if (*c == 's') {
            const char *s = va_arg(args, const char *);
            emit(z, s, strlen(s));
            continue;
        }
        long value;
        int decimals = *c == 'f';
        if (*c == 'b') {
            const char *s = va_arg(args, int) ? "true" : "false";
            emit(z, s, strlen(s));
            continue;
        }
        value = decimals ? lround(va_arg(args, double) * 100) : va_arg(args, int);
        int negative = value < 0, n = 0;
        unsigned long rest = negative ? -value : value;
        do {
            digits[n++] = '0' + rest % 10;
            rest /= 10;
            if (decimals && n == 2) digits[n++] = '.';
        } while (rest || (decimals && n < 4));
        if (negative) digits[n++] = '-';
        while (n) emit(z, &digits[--n], 1);
    }
    va_end(args);
}

static int inside(const Button *b, float x, float y) {
    return x >= b->x && x <= b->x + b->w && y >= b->y && y <= b->y + b->h;
}

static void text(Zoo *z, float x, float y, float size, const char *word) {
    put(z, "[1,%f,%f,%f,true,%d,\"%s\"],", x, y, size, 0xFFFFFF, word);
}

/* A flat (top < 0) or gradient button with a border and a word; darker while pressed. */
static void button(Zoo *z, int act, float x, float y, float w, float h, int color, int top,
        const char *word) {
    Button b = {act, x, y, w, h};
    if (z->down && !z->dragging && inside(&b, z->downX, z->downY)) color = 0x24476F, top = -1;
    if (top < 0) put(z, "[0,%f,%f,%f,%f,18,%d,1],", x, y, w, h, color);
    else put(z, "[10,%f,%f,%f,%f,18,%d,%d],", x, y, w, h, top, color);
    put(z, "[4,%f,%f,%f,%f,18,%d,4,1],", x, y, w, h, 0x304C33);
    if (word) text(z, x + w / 2, y + h / 2, h * 0.4f, word);
    if (z->count < 16) z->buttons[z->count++] = b;
}

static void back(Zoo *z, float x, float y) {
    button(z, BACK, x - 75, y - 38, 150, 76, 0x3D7DCA, -1, "Back");
}

static int collected(Zoo *z, int from, int to) {
    int n = 0;
    for (int i = from; i < to; i++) n += z->got[i];
    return n;
}

static void map(Zoo *z, float w) {
    char count[16];
    float tile = (w - 150) / 4;
    put(z, "[2,0,0,%f,750,64],[2,%f,18,420,110,69],", w, w / 2 - 210);
    text(z, w / 2, 73, 54, "汉字动物园");
    /* The seed picks the visitor that waves beside the logo. */
    put(z, "[2,%f,%f,96,96,%d],", w / 2 + 230, 26 + 8 * sin(z->time * 3), (unsigned) z->seed % 48);
    for (int k = 0; k < 4; k++) {
        float x = 30 + k * (tile + 30);
        button(z, k, x, 160, tile, 300, 0xFFFFFF, -1, NULL);
        put(z, "[2,%f,172,%f,210,%d],", x + 12, tile - 24, 65 + k);
        text(z, x + tile / 2, 410, 44, ZONES[k]);
        snprintf(count, sizeof count, "%d/12", collected(z, k * 12, k * 12 + 12));
        text(z, x + tile / 2, 270, 40, count);
    }
    button(z, TO_POSTMARK, w / 2 - 320, 500, 300, 90, 0xC0392B, 0xE8833A, "Stamps");
    button(z, TO_PARADE, w / 2 + 20, 500, 300, 90, 0x7D3C98, 0xB27CCF, "Parade");
    button(z, SOUND, w / 2 - 320, 620, 300, 90, z->sound ? 0x2E8B45 : 0x8E8E8E, -1,
            z->sound ? "Sound on" : "Sound off");
    button(z, MUSIC, w / 2 + 20, 620, 300, 90, z->music ? 0x2E8B45 : 0x8E8E8E, -1,
            z->music ? "Music on" : "Music off");
}

static float panel(float w, float *x) {
    *x = w * 0.56f;
    return fminf(w * 0.4f, 560);
}

static void zone(Zoo *z, float w) {
    float px, size = panel(w, &px), cell = (w * 0.54f - 40) / 4;
    put(z, "[2,0,0,%f,750,%d],", w, 65 + z->zone);
    text(z, w / 2, 58, 50, ZONES[z->zone]);
    back(z, w > 1450 ? 100 : 69, 58);
    for (int n = 0; n < 12; n++) {
        int i = z->zone * 12 + n;
        float x = 40 + n % 4 * cell, y = 130 + n / 4 * 195, image = fminf(cell - 20, 120);
        int color = z->got[i] ? 0xF2C94C : i == z->pick ? 0x3D7DCA : 0x6C8A5A;
        button(z, ANIMAL + i, x + 6, y + 6, cell - 12, 183, color, -1, NULL);
        put(z, "[2,%f,%f,%f,%f,%d],", x + (cell - image) / 2, y + 16, image, image, i);
        text(z, x + cell / 2, y + 160, 40, NAMES[i]);
    }
    put(z, "[0,%f,130,%f,%f,24,%d,0.7],[4,%f,130,%f,%f,24,%d,6,1],", px, size, size, 0xFFFFFF, px,
            size, size, 0x304C33);
    if (z->pick < 0) {
        text(z, px + size / 2, 130 + size / 2, 40, "Tap an animal");
        return;
    }
    int done = z->got[z->pick];
    put(z, "[13,%f,130,%f,%d,%d,%f],", px, size, z->pick, done ? 0xD9442B : 0x304C33,
            done ? 1.0 : 0.3);
    for (int p = 1; p < z->points; p++)
        put(z, "[3,%f,%f,%f,%f,18,%d],", z->trail[2 * p - 2], z->trail[2 * p - 1], z->trail[2 * p],
                z->trail[2 * p + 1], 0x3D7DCA);
    text(z, px + size / 2, 130 + size + 45, 40, done ? "Done" : "Trace");
}

static void postmark(Zoo *z, float w) {
    float cell = fminf((w - 80) / 12, 100);
    int k = 0;
    put(z, "[10,0,0,%f,750,0,%d,%d],", w, 0xF6EBD3, 0xD9B98A);
    text(z, w / 2, 60, 50, "邮戳");
    for (int i = 0; i < 48; i++) {
        if (!z->got[i]) continue;
        float x = 40 + k % 12 * cell + cell / 2, y = 130 + k / 12 * cell * 1.05f + cell / 2;
        float scale = 0.92f + 0.06f * sinf(z->time * 2 + i);
        put(z, "[6],[11,%f,%f,%f,0],[12,%f,%f,%f,%f],", x, y, (i * 37 % 9 - 4) * 0.05, x, y, scale,
                scale);
        put(z, "[9,%f,%f,%f,%f,%d,0.85],", x - cell / 2 + 4, y - cell / 2 + 4, cell - 8, cell - 8,
                0xC0392B);
        put(z, "[2,%f,%f,%f,%f,%d],", x - cell * 0.3f, y - cell * 0.38f, cell * 0.6f, cell * 0.6f, i);
        text(z, x, y + cell * 0.3f, cell * 0.25f, NAMES[i]);
        put(z, "[7],");
        k++;
    }
    if (!k) text(z, w / 2, 300, 44, "No stamps yet");
    back(z, w / 2 - 143, 594);
}

static void parade(Zoo *z, float w) {
    int n = collected(z, 0, 48), order[48], k = 0;
    put(z, "[0,0,0,%f,750,0,%d,1],[0,0,520,%f,230,0,%d,1],", w, 0xBFE3F5, w, 0x8CC76B);
    text(z, w / 2, 60, 50, "游行");
    if (!n) text(z, w / 2, 370, 44, "No animals yet");
    for (int i = 0; i < 48; i++)
        if (z->got[i]) order[k++] = i;
    if (n) {
        /* The marchers repeat to fill the band and slide left as the clock runs. */
        float span = n * 180, shift = fmodf(z->time * 90, span);
        put(z, "[6],[5,40,200,%f,320],[8,%f,0],", w - 80, -shift);
        for (k = 0; 40 + k * 180 < w + span; k++) {
            int i = order[k % n];
            float x = 40 + k * 180, y = 300 + 10 * sinf(z->time * 6 + k);
            put(z, "[2,%f,%f,150,150,%d],", x, y, i);
            text(z, x + 75, y - 30, 44, NAMES[i]);
        }
        put(z, "[7],");
    }
    back(z, w / 2 - 146, 682);
}

static void act(Zoo *z, int action) {
    z->fx = 3;
    if (action < 4) z->page = ZONE, z->zone = action, z->pick = -1, z->points = 0;
    else if (action == TO_POSTMARK) z->page = POSTMARK;
    else if (action == TO_PARADE) z->page = PARADE;
    else if (action == SOUND) z->sound = !z->sound, z->dirty = 1;
    else if (action == MUSIC) z->music = !z->music, z->dirty = 1;
    else if (action == BACK) z->page = MAP;
    else {
        z->pick = action - ANIMAL;
        z->points = 0;
        z->voice[0] = 100 + z->pick, z->voice[1] = 150, z->voices = 2;
        z->fx = 1;
    }
}

static void trace(Zoo *z, float x, float y) {
    if (z->points) z->length += hypotf(x - z->trail[2 * z->points - 2], y - z->trail[2 * z->points - 1]);
    if (z->points < 128) z->trail[2 * z->points] = x, z->trail[2 * z->points + 1] = y, z->points++;
}

/* Reads the flag after "key": in a saved store, or on by default. */
static int flag(const char *save, const char *key) {
    const char *at = strstr(save, key);
    if (!at) return 1;
    at = strchr(at + strlen(key), ':');
    return !at || at[1 + strspn(at + 1, " ")] != 'f';
}

JNIEXPORT jlong JNICALL Java_dev_pelbevan_hanzizoo_ZooActivity_start(
        JNIEnv *env, jclass type, jbyteArray save, jint seed) {
    Zoo *z = calloc(1, sizeof(Zoo));
    jsize n = (*env)->GetArrayLength(env, save);
    char *json = calloc(1, n + 1);
    (*env)->GetByteArrayRegion(env, save, 0, n, (jbyte *) json);
    z->pick = -1;
    z->fx = -1;
    z->seed = seed;
    z->width = 1200;
    z->sound = flag(json, "\"sound\"");
    z->music = flag(json, "\"music\"");
    char *at = strstr(json, "\"got\"");
    if (at && (at = strchr(at, '['))) {
        for (char *end; *at && *at != ']'; at = end) {
            long i = strtol(at + 1, &end, 10);
            if (end == at + 1) break;
            if (i >= 0 && i < 48) z->got[i] = 1;
        }
    }
    free(json);
    return (jlong) (intptr_t) z;
}

JNIEXPORT jbyteArray JNICALL Java_dev_pelbevan_hanzizoo_ZooActivity_frame(
        JNIEnv *env, jclass type, jlong handle, jfloat time, jfloat width) {
    static const char *PAGES[] = {"map", "zone", "postmark", "parade"};
    Zoo *z = (Zoo *) (intptr_t) handle;
    z->time = time;
    z->width = width;
    z->size = 0;
    z->count = 0;
    put(z, "{\"page\":\"%s", PAGES[z->page]);
    if (z->page == ZONE) put(z, "%d", z->zone);
    put(z, "\",\"sound\":%b,\"music\":%b", z->sound, z->music);
    if (z->voices) put(z, ",\"voice\":[%d,%d]", z->voice[0], z->voice[1]);
    if (z->fx >= 0) put(z, ",\"fx\":%d", z->fx);
    if (z->dirty) {
        put(z, ",\"store\":{\"got\":[");
        for (int i = 0, first = 1; i < 48; i++)
            if (z->got[i]) put(z, first ? "%d" : ",%d", i), first = 0;
        put(z, "],\"sound\":%b,\"music\":%b}", z->sound, z->music);
    }
    z->voices = z->dirty = 0;
    z->fx = -1;
    put(z, ",\"draw\":[");
    if (z->page == MAP) map(z, width);
    else if (z->page == ZONE) zone(z, width);
    else if (z->page == POSTMARK) postmark(z, width);
    else parade(z, width);
    z->size--; /* the last mark's comma */
    put(z, "]}");
    jbyteArray frame = (*env)->NewByteArray(env, z->size);
    (*env)->SetByteArrayRegion(env, frame, 0, z->size, (jbyte *) z->out);
    return frame;
}

JNIEXPORT void JNICALL Java_dev_pelbevan_hanzizoo_ZooActivity_pointer(
        JNIEnv *env, jclass type, jlong handle, jint kind, jfloat x, jfloat y) {
    Zoo *z = (Zoo *) (intptr_t) handle;
    float px, size = panel(z->width, &px);
    if (kind == 0) {
        z->down = 1, z->downX = x, z->downY = y;
        Button area = {0, px, 130, size, size};
        z->dragging = z->page == ZONE && z->pick >= 0 && inside(&area, x, y);
        if (z->dragging) z->points = 0, z->length = 0, trace(z, x, y);
    } else if (kind == 1) {
        if (z->dragging) trace(z, x, y);
    } else if (kind == 2 && z->down) {
        z->down = 0;
        if (z->dragging) {
            z->dragging = 0;
            trace(z, x, y);
            /* A stroke as long as a panel side collects the animal. */
            if (z->length >= size && !z->got[z->pick]) {
                z->got[z->pick] = 1;
                z->dirty = 1;
                z->voice[0] = 151, z->voice[1] = 100 + z->pick, z->voices = 2;
                z->fx = 2;
            }
            return;
        }
        for (int b = 0; b < z->count; b++)
            if (inside(&z->buttons[b], z->downX, z->downY) && inside(&z->buttons[b], x, y)) {
                act(z, z->buttons[b].act);
                return;
            }
    } else {
        z->down = z->dragging = z->points = 0;
    }
}

JNIEXPORT void JNICALL Java_dev_pelbevan_hanzizoo_ZooActivity_dispose(
        JNIEnv *env, jclass type, jlong handle) {
    Zoo *z = (Zoo *) (intptr_t) handle;
    free(z->out);
    free(z);
}
