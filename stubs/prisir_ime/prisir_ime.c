/*
 * Stand-in for libprisir_ime, the native engine that Engine.kt binds, which can't be had here:
 * JNI over SQLite, with only the natives that the app's calls reach.
 *
 * The dictionary is ciku.db as the build makes it (src/main/dict): dict(code, py, word, weight),
 * code being the pinyin without spaces, and s2t(s, t) for simplified -> traditional. What the
 * user changes (learned pairs, own words, black and white lists, deletions) lives in
 * ciku_user.db beside it, because DbLocator copies ciku.db anew from the assets on every start.
 * A handle is a pointer to an Engine; JSON answers take the shapes that Engine.kt parses.
 */
#include <jni.h>
#include <sqlite3.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

typedef struct {
    sqlite3 *db;
    int script;
} Engine;

#define ENGINE(h) ((Engine *)(intptr_t)(h))
#define USER_WORD_WEIGHT 1000

/* ---- strings: Java's UTF-16 <-> UTF-8 ---- */

static char *utf8_of(JNIEnv *env, jstring s) {
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    char *out = malloc((size_t)n * 3 + 1);
    size_t o = 0;
    for (jsize i = 0; i < n; i++) {
        uint32_t cp = c[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000)
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[++i] - 0xDC00);
        if (cp < 0x80) {
            out[o++] = (char)cp;
        } else if (cp < 0x800) {
            out[o++] = (char)(0xC0 | cp >> 6);
            out[o++] = (char)(0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            out[o++] = (char)(0xE0 | cp >> 12);
            out[o++] = (char)(0x80 | (cp >> 6 & 0x3F));
            out[o++] = (char)(0x80 | (cp & 0x3F));
        } else {
            out[o++] = (char)(0xF0 | cp >> 18);
            out[o++] = (char)(0x80 | (cp >> 12 & 0x3F));
            out[o++] = (char)(0x80 | (cp >> 6 & 0x3F));
            out[o++] = (char)(0x80 | (cp & 0x3F));
        }
    }
    out[o] = 0;
    (*env)->ReleaseStringChars(env, s, c);
    return out;
}

/* Bytes in the UTF-8 sequence that starts with c. */
static int seq_len(unsigned char c) { return c < 0xC0 ? 1 : c < 0xE0 ? 2 : c < 0xF0 ? 3 : 4; }

static jstring jstr(JNIEnv *env, const char *s) {
    size_t len = strlen(s);
    jchar *u = malloc((len + 1) * sizeof(jchar));
    jsize n = 0;
    for (size_t i = 0; i < len;) {
        const unsigned char *b = (const unsigned char *)s + i;
        int k = seq_len(b[0]);
        if (i + k > len) k = 1;
        uint32_t cp = k == 1 ? b[0] : k == 2 ? (b[0] & 0x1F) << 6 | (b[1] & 0x3F)
            : k == 3 ? (b[0] & 0x0F) << 12 | (b[1] & 0x3F) << 6 | (b[2] & 0x3F)
            : (b[0] & 0x07) << 18 | (b[1] & 0x3F) << 12 | (b[2] & 0x3F) << 6 | (b[3] & 0x3F);
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u[n++] = (jchar)(0xD800 + (cp >> 10));
            u[n++] = (jchar)(0xDC00 + (cp & 0x3FF));
        } else {
            u[n++] = (jchar)cp;
        }
        i += k;
    }
    jstring r = (*env)->NewString(env, u, n);
    free(u);
    return r;
}

/* ---- a growing text buffer for the JSON answers ---- */

typedef struct {
    char *p;
    size_t n, cap;
} Buf;

static void put(Buf *b, const char *s, size_t n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->p = realloc(b->p, b->cap);
    }
    memcpy(b->p + b->n, s, n);
    b->n += n;
    b->p[b->n] = 0;
}

static void put_str(Buf *b, const char *s) { put(b, s, strlen(s)); }

static void put_json(Buf *b, const char *s) {
    put_str(b, "\"");
    for (; s && *s; s++) {
        unsigned char c = (unsigned char)*s;
        if (c == '"' || c == '\\') {
            char e[2] = {'\\', (char)c};
            put(b, e, 2);
        } else if (c < 0x20) {
            char e[8];
            snprintf(e, sizeof e, "\\u%04x", c);
            put_str(b, e);
        } else {
            put(b, (const char *)&c, 1);
        }
    }
    put_str(b, "\"");
}

static jstring finish(JNIEnv *env, Buf *b) {
    jstring r = jstr(env, b->p ? b->p : "");
    free(b->p);
    return r;
}

/* ---- SQL ---- */

/* t9(text): letters to the phone pad's digits (abc = 2 ... wxyz = 9), anything else kept. */
static void t9_fn(sqlite3_context *ctx, int argc, sqlite3_value **argv) {
    static const char pad[] = "22233344455566677778889999";
    const unsigned char *s = sqlite3_value_text(argv[0]);
    (void)argc;
    if (!s) {
        sqlite3_result_null(ctx);
        return;
    }
    int n = sqlite3_value_bytes(argv[0]);
    char *o = sqlite3_malloc(n + 1);
    for (int i = 0; i < n; i++) {
        unsigned char c = s[i] | (s[i] >= 'A' && s[i] <= 'Z' ? 0x20 : 0);
        o[i] = c >= 'a' && c <= 'z' ? pad[c - 'a'] : (char)s[i];
    }
    sqlite3_result_text(ctx, o, n, sqlite3_free);
}

static const char *SCHEMA =
    "CREATE TABLE IF NOT EXISTS u.learned(input TEXT, word TEXT, n INTEGER, PRIMARY KEY(input, word));"
    "CREATE TABLE IF NOT EXISTS u.words(code TEXT, py TEXT, word TEXT, weight INTEGER, PRIMARY KEY(code, word));"
    "CREATE TABLE IF NOT EXISTS u.names(black INTEGER, word TEXT, reason TEXT, PRIMARY KEY(black, word));"
    "CREATE TABLE IF NOT EXISTS u.deleted(code TEXT, word TEXT, PRIMARY KEY(code, word));"
    /* every entry that can be typed: the dictionary less deletions, and the user's own words */
    "CREATE TEMP VIEW pool AS"
    " SELECT code, py, word, weight FROM main.dict d"
    "  WHERE NOT EXISTS (SELECT 1 FROM u.deleted x WHERE x.code = d.code AND x.word = d.word)"
    " UNION ALL SELECT code, py, word, weight FROM u.words;";

/*
 * Candidates for an input: pinned words first, then words learned for that input, then entries
 * whose code equals it before those that start with it, by weight. Blocked words never appear.
 * %1$s is the code as it is matched (code, or t9(code) for digits), %2$s the learned input.
 */
static const char *QUERY =
    "SELECT word FROM pool p"
    " WHERE substr(%1$s, 1, length(?1)) = ?1"
    "   AND word NOT IN (SELECT word FROM u.names WHERE black = 1)"
    " GROUP BY word"
    " ORDER BY MAX(word IN (SELECT word FROM u.names WHERE black = 0)) DESC,"
    "  IFNULL((SELECT SUM(n) FROM u.learned l WHERE %2$s = ?1 AND l.word = p.word), 0) DESC,"
    "  MAX(%1$s = ?1) DESC, MAX(weight) DESC, word"
    " LIMIT 100";

static sqlite3_stmt *prep(Engine *e, const char *sql) {
    sqlite3_stmt *st = NULL;
    if (sqlite3_prepare_v2(e->db, sql, -1, &st, NULL) != SQLITE_OK) {
        sqlite3_finalize(st);
        return NULL;
    }
    return st;
}

static void bind_text(sqlite3_stmt *st, int i, const char *s) { sqlite3_bind_text(st, i, s, -1, SQLITE_TRANSIENT); }

/* Runs a one-column query and writes its values as a JSON array of strings. */
static void words_json(sqlite3_stmt *st, Buf *b, int *count, char **first) {
    put_str(b, "[");
    int n = 0;
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        if (n++) put_str(b, ",");
        if (n == 1 && first) *first = strdup((const char *)sqlite3_column_text(st, 0));
        put_json(b, (const char *)sqlite3_column_text(st, 0));
    }
    put_str(b, "]");
    if (count) *count = n;
}

/* Runs a three-column query as rows {key, value, weight}. */
static jstring rows_json(JNIEnv *env, sqlite3_stmt *st) {
    Buf b = {0};
    put_str(&b, "[");
    int n = 0;
    while (st && sqlite3_step(st) == SQLITE_ROW) {
        char w[32];
        if (n++) put_str(&b, ",");
        put_str(&b, "{\"key\":");
        put_json(&b, (const char *)sqlite3_column_text(st, 0));
        put_str(&b, ",\"value\":");
        put_json(&b, (const char *)sqlite3_column_text(st, 1));
        snprintf(w, sizeof w, ",\"weight\":%lld}", (long long)sqlite3_column_int64(st, 2));
        put_str(&b, w);
    }
    put_str(&b, "]");
    sqlite3_finalize(st);
    return finish(env, &b);
}

static sqlite3_stmt *candidates(Engine *e, const char *input, int t9) {
    char sql[1024];
    snprintf(sql, sizeof sql, QUERY, t9 ? "t9(code)" : "code", t9 ? "t9(l.input)" : "l.input");
    sqlite3_stmt *st = prep(e, sql);
    if (st) bind_text(st, 1, input);
    return st;
}

static jstring query_json(JNIEnv *env, jlong h, jstring input, int t9) {
    char *in = utf8_of(env, input);
    sqlite3_stmt *st = candidates(ENGINE(h), in, t9);
    Buf b = {0};
    words_json(st, &b, NULL, NULL);
    sqlite3_finalize(st);
    free(in);
    return finish(env, &b);
}

/* Runs a statement that changes the user's file, answering how many rows it changed. */
static int change(Engine *e, sqlite3_stmt *st) {
    if (!st) return 0;
    int ok = sqlite3_step(st) == SQLITE_DONE;
    sqlite3_finalize(st);
    return ok ? sqlite3_changes(e->db) : 0;
}

/* Best reading of a word or character in the pool, or NULL. */
static char *reading_of(Engine *e, const char *word, size_t len) {
    sqlite3_stmt *st = prep(e, "SELECT py FROM pool WHERE word = ?1 ORDER BY weight DESC LIMIT 1");
    char *r = NULL;
    if (!st) return NULL;
    sqlite3_bind_text(st, 1, word, (int)len, SQLITE_TRANSIENT);
    if (sqlite3_step(st) == SQLITE_ROW) r = strdup((const char *)sqlite3_column_text(st, 0));
    sqlite3_finalize(st);
    return r;
}

/* ---- natives ---- */

#define JNI(ret, name) JNIEXPORT ret JNICALL Java_com_talrivan_ime_Engine_##name

JNI(jlong, nativeLoad)(JNIEnv *env, jobject self, jstring dbPath, jboolean buildIndex) {
    char *path = utf8_of(env, dbPath);
    sqlite3 *db = NULL;
    sqlite3_stmt *st = NULL;
    (void)self; (void)buildIndex;
    int ok = sqlite3_open_v2(path, &db, SQLITE_OPEN_READWRITE, NULL) == SQLITE_OK
        && sqlite3_prepare_v2(db, "SELECT 1 FROM dict, s2t LIMIT 1", -1, &st, NULL) == SQLITE_OK;
    sqlite3_finalize(st);
    if (ok) {
        char *slash = strrchr(path, '/');
        const char *dir = slash ? path : ".";
        if (slash) *slash = 0;
        char *user = sqlite3_mprintf("%s/ciku_user.db", dir);
        char *attach = sqlite3_mprintf("ATTACH %Q AS u", user);
        sqlite3 *created = NULL;
        /* an attached file opens with the main file's flags, which don't create: create it first */
        sqlite3_open_v2(user, &created, SQLITE_OPEN_READWRITE | SQLITE_OPEN_CREATE, NULL);
        sqlite3_close(created);
        ok = sqlite3_exec(db, attach, NULL, NULL, NULL) == SQLITE_OK
            && sqlite3_create_function(db, "t9", 1, SQLITE_UTF8 | SQLITE_DETERMINISTIC, NULL, t9_fn, NULL, NULL) == SQLITE_OK
            && sqlite3_exec(db, SCHEMA, NULL, NULL, NULL) == SQLITE_OK;
        sqlite3_free(attach);
        sqlite3_free(user);
    }
    free(path);
    if (!ok) {
        sqlite3_close(db);
        return 0;
    }
    Engine *e = calloc(1, sizeof(Engine));
    e->db = db;
    return (jlong)(intptr_t)e;
}

/* This stand-in keeps no index file beside the db, so none is ever used. */
JNI(jint, nativeLoadMmap)(JNIEnv *env, jobject self, jlong h, jstring dbPath) {
    (void)env; (void)self; (void)h; (void)dbPath;
    return 0;
}

JNI(void, nativeFree)(JNIEnv *env, jobject self, jlong h) {
    (void)env; (void)self;
    sqlite3_close_v2(ENGINE(h)->db);
    free(ENGINE(h));
}

JNI(jstring, nativeQuery)(JNIEnv *env, jobject self, jlong h, jstring input) {
    (void)self;
    return query_json(env, h, input, 0);
}

JNI(jstring, nativeQueryReading)(JNIEnv *env, jobject self, jlong h, jstring reading) {
    (void)self;
    return query_json(env, h, reading, 0);
}

static void readings_json(Engine *e, const char *digits, Buf *b) {
    sqlite3_stmt *st = prep(e,
        "SELECT substr(code, 1, length(?1)) AS r FROM pool"
        " WHERE substr(t9(code), 1, length(?1)) = ?1"
        "   AND word NOT IN (SELECT word FROM u.names WHERE black = 1)"
        " GROUP BY r ORDER BY MAX(length(code) = length(?1)) DESC, MAX(weight) DESC LIMIT 8");
    if (st) bind_text(st, 1, digits);
    words_json(st, b, NULL, NULL);
    sqlite3_finalize(st);
}

JNI(jstring, nativeT9Readings)(JNIEnv *env, jobject self, jlong h, jstring digits) {
    char *d = utf8_of(env, digits);
    Buf b = {0};
    (void)self;
    readings_json(ENGINE(h), d, &b);
    free(d);
    return finish(env, &b);
}

JNI(jstring, nativeT9Query)(JNIEnv *env, jobject self, jlong h, jstring digits) {
    char *d = utf8_of(env, digits);
    Buf b = {0};
    (void)self;
    put_str(&b, "{\"pinyins\":");
    readings_json(ENGINE(h), d, &b);
    put_str(&b, ",\"words\":[");
    sqlite3_stmt *st = candidates(ENGINE(h), d, 1);
    for (int n = 0; st && sqlite3_step(st) == SQLITE_ROW; n++) {
        put_str(&b, n ? ",{\"word\":" : "{\"word\":");
        put_json(&b, (const char *)sqlite3_column_text(st, 0));
        put_str(&b, "}");
    }
    sqlite3_finalize(st);
    put_str(&b, "]}");
    free(d);
    return finish(env, &b);
}

JNI(void, nativeLearn)(JNIEnv *env, jobject self, jlong h, jstring input, jstring word) {
    char *in = utf8_of(env, input), *w = utf8_of(env, word);
    sqlite3_stmt *st = prep(ENGINE(h),
        "INSERT INTO u.learned(input, word, n) VALUES(?1, ?2, 1)"
        " ON CONFLICT(input, word) DO UPDATE SET n = n + 1");
    (void)self;
    if (st) {
        bind_text(st, 1, in);
        bind_text(st, 2, w);
    }
    change(ENGINE(h), st);
    free(in);
    free(w);
}

JNI(jstring, nativeQueryProfile)(JNIEnv *env, jobject self, jlong h, jstring input) {
    char *in = utf8_of(env, input);
    sqlite3_stmt *st = candidates(ENGINE(h), in, 0);
    Buf list = {0}, b = {0};
    int count = 0;
    char *first = NULL;
    char n[32];
    (void)self;
    words_json(st, &list, &count, &first);
    put_str(&b, "{\"input\":");
    put_json(&b, in);
    snprintf(n, sizeof n, ",\"count\":%d,\"first\":", count);
    put_str(&b, n);
    put_json(&b, first ? first : "");
    put_str(&b, "}");
    sqlite3_finalize(st);
    free(first);
    free(list.p);
    free(in);
    return finish(env, &b);
}

/* The word's own reading, else its characters' readings joined by spaces; NULL if one has none. */
static jstring pinyin_of(JNIEnv *env, jlong h, jstring word) {
    char *w = utf8_of(env, word);
    char *r = reading_of(ENGINE(h), w, strlen(w));
    if (!r && *w) {
        Buf b = {0};
        for (size_t i = 0, len = strlen(w); i < len;) {
            int k = seq_len((unsigned char)w[i]);
            char *c = reading_of(ENGINE(h), w + i, (size_t)k);
            if (!c) {
                free(b.p);
                b.p = NULL;
                break;
            }
            if (i) put_str(&b, " ");
            put_str(&b, c);
            free(c);
            i += k;
        }
        r = b.p;
    }
    free(w);
    if (!r) return NULL;
    jstring s = jstr(env, r);
    free(r);
    return s;
}

JNI(jstring, nativePinyinOf)(JNIEnv *env, jobject self, jlong h, jstring word) {
    (void)self;
    return pinyin_of(env, h, word);
}

JNI(jstring, nativePinyinFor)(JNIEnv *env, jobject self, jlong h, jstring word) {
    (void)self;
    return pinyin_of(env, h, word);
}

JNI(jint, nativeSetScript)(JNIEnv *env, jobject self, jlong h, jint mode) {
    (void)env; (void)self;
    return ENGINE(h)->script = mode;
}

JNI(jint, nativeScript)(JNIEnv *env, jobject self, jlong h) {
    (void)env; (void)self;
    return ENGINE(h)->script;
}

/* Mode 1: each character that the s2t table holds becomes its traditional form. */
JNI(jstring, nativeToScript)(JNIEnv *env, jobject self, jlong h, jstring text) {
    (void)self;
    if (ENGINE(h)->script != 1) return text;
    char *t = utf8_of(env, text);
    sqlite3_stmt *st = prep(ENGINE(h), "SELECT t FROM main.s2t WHERE s = ?1");
    Buf b = {0};
    for (size_t i = 0, len = strlen(t); i < len;) {
        int k = seq_len((unsigned char)t[i]);
        sqlite3_reset(st);
        sqlite3_bind_text(st, 1, t + i, k, SQLITE_TRANSIENT);
        if (st && sqlite3_step(st) == SQLITE_ROW) put_str(&b, (const char *)sqlite3_column_text(st, 0));
        else put(&b, t + i, (size_t)k);
        i += k;
    }
    sqlite3_finalize(st);
    free(t);
    return finish(env, &b);
}

JNI(jstring, nativeUserList)(JNIEnv *env, jobject self, jlong h) {
    (void)self;
    return rows_json(env, prep(ENGINE(h), "SELECT py, word, weight FROM u.words ORDER BY rowid"));
}

/* Entries whose word or pinyin starts with term; an empty term matches all. */
#define TERM_MATCH \
    " FROM pool WHERE substr(word, 1, length(?1)) = ?1" \
    " OR substr(code, 1, length(replace(?1, ' ', ''))) = replace(?1, ' ', '') GROUP BY py, word"

JNI(jstring, nativeDictSearchPage)(JNIEnv *env, jobject self, jlong h, jstring term, jint limit, jint offset) {
    char *t = utf8_of(env, term);
    sqlite3_stmt *st = prep(ENGINE(h),
        "SELECT py, word, MAX(weight)" TERM_MATCH " ORDER BY MAX(weight) DESC, word LIMIT ?2 OFFSET ?3");
    (void)self;
    if (st) {
        bind_text(st, 1, t);
        sqlite3_bind_int(st, 2, limit);
        sqlite3_bind_int(st, 3, offset);
    }
    free(t);
    return rows_json(env, st);
}

JNI(jlong, nativeDictCount)(JNIEnv *env, jobject self, jlong h, jstring term) {
    char *t = utf8_of(env, term);
    sqlite3_stmt *st = prep(ENGINE(h), "SELECT count(*) FROM (SELECT 1" TERM_MATCH ")");
    jlong n = 0;
    (void)self;
    if (st) {
        bind_text(st, 1, t);
        if (sqlite3_step(st) == SQLITE_ROW) n = sqlite3_column_int64(st, 0);
    }
    sqlite3_finalize(st);
    free(t);
    return n;
}

JNI(jstring, nativeNameList)(JNIEnv *env, jobject self, jlong h, jboolean black) {
    sqlite3_stmt *st = prep(ENGINE(h), "SELECT reason, word, 0 FROM u.names WHERE black = ?1 ORDER BY rowid");
    (void)self;
    if (st) sqlite3_bind_int(st, 1, black ? 1 : 0);
    return rows_json(env, st);
}

JNI(jint, nativeNameAdd)(JNIEnv *env, jobject self, jlong h, jboolean black, jstring word, jstring reason) {
    char *w = utf8_of(env, word), *r = utf8_of(env, reason);
    sqlite3_stmt *st = prep(ENGINE(h), "INSERT OR REPLACE INTO u.names(black, word, reason) VALUES(?1, ?2, ?3)");
    (void)self;
    if (st) {
        sqlite3_bind_int(st, 1, black ? 1 : 0);
        bind_text(st, 2, w);
        bind_text(st, 3, r);
    }
    int n = change(ENGINE(h), st);
    free(w);
    free(r);
    return n > 0 ? 1 : 0;
}

JNI(jint, nativeNameRemove)(JNIEnv *env, jobject self, jlong h, jboolean black, jstring word) {
    char *w = utf8_of(env, word);
    sqlite3_stmt *st = prep(ENGINE(h), "DELETE FROM u.names WHERE black = ?1 AND word = ?2");
    (void)self;
    if (st) {
        sqlite3_bind_int(st, 1, black ? 1 : 0);
        bind_text(st, 2, w);
    }
    free(w);
    return change(ENGINE(h), st);
}

/* Runs sql with ?1 = pinyin and ?2 = word, answering how many rows it changed. */
static int pinyin_word_change(JNIEnv *env, jlong h, const char *sql, jstring pinyin, jstring word) {
    char *p = utf8_of(env, pinyin), *w = utf8_of(env, word);
    sqlite3_stmt *st = prep(ENGINE(h), sql);
    if (st) {
        bind_text(st, 1, p);
        bind_text(st, 2, w);
    }
    free(p);
    free(w);
    return change(ENGINE(h), st);
}

JNI(jboolean, nativeUserAdd)(JNIEnv *env, jobject self, jlong h, jstring pinyin, jstring word) {
    char sql[256];
    (void)self;
    snprintf(sql, sizeof sql, "INSERT OR REPLACE INTO u.words(code, py, word, weight)"
        " VALUES(replace(?1, ' ', ''), ?1, ?2, %d)", USER_WORD_WEIGHT);
    return pinyin_word_change(env, h, sql, pinyin, word) > 0;
}

JNI(jint, nativeUserRemove)(JNIEnv *env, jobject self, jlong h, jstring pinyin, jstring word) {
    (void)self;
    return pinyin_word_change(env, h,
        "DELETE FROM u.words WHERE code = replace(?1, ' ', '') AND word = ?2", pinyin, word);
}

/* The shipped dictionary stays as it is: a deletion is recorded in the user's file. */
JNI(jint, nativeMainDelete)(JNIEnv *env, jobject self, jlong h, jstring pinyin, jstring word) {
    (void)self;
    return pinyin_word_change(env, h,
        "INSERT OR IGNORE INTO u.deleted(code, word)"
        " SELECT code, word FROM main.dict WHERE code = replace(?1, ' ', '') AND word = ?2", pinyin, word);
}
