/*
 * Stand-in for the native half of com.esri.swtchr.Chromium (the JNI library com_esri_swtchr), which embeds a
 * Chromium renderer that cannot be had here. It renders nothing: pages are fetched with libcurl (which also keeps
 * the cookies), their inline scripts and the scripts the Java side sends run in a JavaScriptCore context with just
 * the window and document members that the plug-in's own scripts and page events use, and every event is handed
 * back to the Chromium object's on_* methods on the calling thread, as the real library would.
 */
#include <jni.h>
#include <stdint.h>
#include <string.h>
#include <curl/curl.h>
#include <jsc/jsc.h>

#define CALLBACK_URL "https://swtchr/callback"
#define SWT_CURSOR_ARROW 0
#define SWT_CURSOR_WAIT 1

typedef struct {
    jobject self;
    JSCContext *ctx;
    char *html;
    GPtrArray *history;
    int pos, width, height;
    gboolean dnd, hidden;
} Page;

static JavaVM *jvm;
static CURLSH *share;
static CURL *jar;
static GHashTable *pages;

/* The page's window and document, as far as the plug-in's scripts and page events use them. */
static const char *PRELUDE =
    "var window = this;\n"
    "var document = {};\n"
    "(function(native) {\n"
    "  var title = '';\n"
    "  Object.defineProperty(document, 'title', {get: function() { return title; },\n"
    "    set: function(t) { title = String(t); native.title(title); }});\n"
    "  Object.defineProperty(window, 'status', {set: function(t) { native.status(String(t)); }});\n"
    "  window.open = function(url) { native.popup(String(url)); return null; };\n"
    "  window.close = function() { native.close(); };\n"
    "  window.XMLHttpRequest = function() { this.status = 0; this.responseText = ''; };\n"
    "  XMLHttpRequest.prototype.open = function(method, url) { this.url = String(url); };\n"
    "  XMLHttpRequest.prototype.send = function(body) {\n"
    "    var answer = native.xhr(this.url, body == null ? '' : String(body));\n"
    "    if (answer !== null) { this.status = 200; this.responseText = answer; }\n"
    "  };\n"
    "})(__native);\n"
    "delete this.__native;\n";

static JNIEnv *env(void) {
    JNIEnv *e = NULL;
    (*jvm)->GetEnv(jvm, (void **) &e, JNI_VERSION_1_8);
    return e;
}

static jmethodID method(JNIEnv *e, jobject self, const char *name, const char *signature) {
    jclass cls = (*e)->GetObjectClass(e, self);
    jmethodID id = (*e)->GetMethodID(e, cls, name, signature);
    (*e)->DeleteLocalRef(e, cls);
    return id;
}

static void call_void_string(Page *page, const char *name, const char *value) {
    JNIEnv *e = env();
    jstring s = (*e)->NewStringUTF(e, value);
    (*e)->CallVoidMethod(e, page->self, method(e, page->self, name, "(Ljava/lang/String;)V"), s);
    (*e)->DeleteLocalRef(e, s);
}

static void call_void_int(Page *page, const char *name, int value) {
    JNIEnv *e = env();
    (*e)->CallVoidMethod(e, page->self, method(e, page->self, name, "(I)V"), value);
}

static void set_cursor(Page *page, int cursor) {
    JNIEnv *e = env();
    (*e)->CallBooleanMethod(e, page->self, method(e, page->self, "on_cursor_change", "(I)Z"), cursor);
}

static gboolean url_change(Page *page, const char *url, gboolean before) {
    JNIEnv *e = env();
    jstring s = (*e)->NewStringUTF(e, url);
    jboolean vetoed = (*e)->CallBooleanMethod(e, page->self,
            method(e, page->self, "on_url_change", "(Ljava/lang/String;Z)Z"), s, before);
    (*e)->DeleteLocalRef(e, s);
    return vetoed;
}

/* A blank opaque frame of the page's size, 4 bytes a pixel in B,G,R,A order. */
static void paint(Page *page) {
    if (page->width <= 0 || page->height <= 0)
        return;
    JNIEnv *e = env();
    jsize size = page->width * page->height * 4;
    jbyteArray pixels = (*e)->NewByteArray(e, size);
    jbyte *bytes = (*e)->GetByteArrayElements(e, pixels, NULL);
    memset(bytes, 0xFF, size);
    (*e)->ReleaseByteArrayElements(e, pixels, bytes, 0);
    (*e)->CallVoidMethod(e, page->self, method(e, page->self, "on_osr_paint", "(II[B)V"), page->width,
            page->height, pixels);
    (*e)->DeleteLocalRef(e, pixels);
}

/* Runs code in the page; the value, or NULL with *error set to the message of what it threw. */
static JSCValue *run(Page *page, const char *code, char **error) {
    JSCValue *value = jsc_context_evaluate(page->ctx, code, -1);
    JSCException *exception = jsc_context_get_exception(page->ctx);
    if (exception) {
        if (error)
            *error = jsc_exception_to_string(exception);
        jsc_context_clear_exception(page->ctx);
        g_clear_object(&value);
    }
    return value;
}

static void discard(JSCValue *value) {
    if (value)
        g_object_unref(value);
}

/* Page functions behind the prelude's window and document. */
static void js_title(const char *title, Page *page) {
    call_void_string(page, "on_title_change", title);
}

static void js_status(const char *status, Page *page) {
    call_void_string(page, "on_status_change", status);
}

static void js_popup(const char *url, Page *page) {
    JNIEnv *e = env();
    jstring s = (*e)->NewStringUTF(e, url);
    (*e)->CallVoidMethod(e, page->self, method(e, page->self, "on_popup_request", "(Ljava/lang/String;ZIIZII)V"),
            s, JNI_FALSE, 0, 0, JNI_FALSE, 0, 0);
    (*e)->DeleteLocalRef(e, s);
}

static void js_close(Page *page) {
    JNIEnv *e = env();
    (*e)->CallVoidMethod(e, page->self, method(e, page->self, "on_window_close", "()V"));
}

/* The function stub's synchronous request: the body goes to on_function_call, its bytes come back. */
static JSCValue *js_xhr(const char *url, const char *body, Page *page) {
    if (strcmp(url, CALLBACK_URL) != 0)
        return jsc_value_new_null(page->ctx);
    JNIEnv *e = env();
    jsize length = strlen(body);
    jbyteArray request = (*e)->NewByteArray(e, length);
    (*e)->SetByteArrayRegion(e, request, 0, length, (const jbyte *) body);
    jbyteArray response = (*e)->CallObjectMethod(e, page->self, method(e, page->self, "on_function_call", "([B)[B"),
            request);
    (*e)->DeleteLocalRef(e, request);
    if (response == NULL)
        return jsc_value_new_null(page->ctx);
    jsize size = (*e)->GetArrayLength(e, response);
    char *text = g_malloc0(size + 1);
    (*e)->GetByteArrayRegion(e, response, 0, size, (jbyte *) text);
    (*e)->DeleteLocalRef(e, response);
    JSCValue *value = jsc_value_new_string(page->ctx, text);
    g_free(text);
    return value;
}

static void new_context(Page *page) {
    g_clear_object(&page->ctx);
    page->ctx = jsc_context_new();
    JSCValue *native = jsc_value_new_object(page->ctx, NULL, NULL);
    struct { const char *name; GCallback callback; GType result; guint n; } functions[] = {
        { "title", G_CALLBACK(js_title), G_TYPE_NONE, 1 },
        { "status", G_CALLBACK(js_status), G_TYPE_NONE, 1 },
        { "popup", G_CALLBACK(js_popup), G_TYPE_NONE, 1 },
        { "close", G_CALLBACK(js_close), G_TYPE_NONE, 0 },
        { "xhr", G_CALLBACK(js_xhr), JSC_TYPE_VALUE, 2 },
    };
    for (guint i = 0; i < G_N_ELEMENTS(functions); i++) {
        JSCValue *f = jsc_value_new_function(page->ctx, functions[i].name, functions[i].callback, page, NULL,
                functions[i].result, functions[i].n, G_TYPE_STRING, G_TYPE_STRING);
        jsc_value_object_set_property(native, functions[i].name, f);
        g_object_unref(f);
    }
    jsc_context_set_value(page->ctx, "__native", native);
    g_object_unref(native);
    discard(run(page, PRELUDE, NULL));
}

static size_t collect(char *data, size_t size, size_t count, void *body) {
    g_string_append_len(body, data, size * count);
    return size * count;
}

/* Fetches url (a POST of post with headers when post is given); a 401 asks on_auth_request once. */
static char *fetch(Page *page, const char *url, const char *post, struct curl_slist *headers) {
    GString *body = g_string_new(NULL);
    if (strcmp(url, "about:blank") == 0)
        return g_string_free(body, FALSE);
    CURL *curl = curl_easy_init();
    curl_easy_setopt(curl, CURLOPT_URL, url);
    curl_easy_setopt(curl, CURLOPT_SHARE, share);
    curl_easy_setopt(curl, CURLOPT_COOKIEFILE, "");
    curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
    curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, collect);
    curl_easy_setopt(curl, CURLOPT_WRITEDATA, body);
    curl_easy_setopt(curl, CURLOPT_HTTPHEADER, headers);
    if (post)
        curl_easy_setopt(curl, CURLOPT_COPYPOSTFIELDS, post);
    long status = 0;
    if (curl_easy_perform(curl) == CURLE_OK)
        curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &status);
    else
        g_string_truncate(body, 0);
    if (status == 401) {
        JNIEnv *e = env();
        jstring answer = (*e)->CallObjectMethod(e, page->self,
                method(e, page->self, "on_auth_request", "()Ljava/lang/String;"));
        if (answer) {
            /* "user\0password": modified UTF-8 writes the NUL as C0 80 */
            const char *chars = (*e)->GetStringUTFChars(e, answer, NULL);
            char **parts = g_strsplit(chars, "\xC0\x80", 2);
            (*e)->ReleaseStringUTFChars(e, answer, chars);
            curl_easy_setopt(curl, CURLOPT_HTTPAUTH, CURLAUTH_BASIC);
            curl_easy_setopt(curl, CURLOPT_USERNAME, parts[0]);
            curl_easy_setopt(curl, CURLOPT_PASSWORD, parts[1] ? parts[1] : "");
            g_strfreev(parts);
            g_string_truncate(body, 0);
            if (curl_easy_perform(curl) != CURLE_OK)
                g_string_truncate(body, 0);
        }
    }
    curl_easy_cleanup(curl);
    return g_string_free(body, FALSE);
}

/* The text between <tag...> and </tag> from start on, or NULL; *end is set past the closing tag. */
static char *element(const char *html, const char *lower, const char *tag, const char *from, const char **end) {
    char *open = g_strdup_printf("<%s", tag), *close = g_strdup_printf("</%s", tag), *text = NULL;
    const char *start = strstr(lower + (from - html), open);
    const char *gt = start ? strchr(start, '>') : NULL;
    const char *stop = gt ? strstr(gt, close) : NULL;
    if (stop) {
        text = g_strndup(html + (gt + 1 - lower), stop - gt - 1);
        if (g_strstr_len(start, gt - start, " src"))
            *text = '\0';
        *end = html + (stop - lower) + strlen(close);
    }
    g_free(open);
    g_free(close);
    return text;
}

/* Shows html as the page at url: new script context, inline scripts, then the completed-load events. */
static void show(Page *page, const char *url, char *html) {
    g_free(page->html);
    page->html = html;
    new_context(page);
    char *lower = g_ascii_strdown(html, -1);
    const char *end = html;
    char *script;
    while ((script = element(html, lower, "script", end, &end))) {
        discard(run(page, script, NULL));
        g_free(script);
    }
    char *title = element(html, lower, "title", html, &end);
    g_free(lower);
    url_change(page, url, FALSE);
    call_void_string(page, "on_title_change", title && *title ? title : url);
    g_free(title);
    call_void_int(page, "on_progress_change", 100);
    paint(page);
    set_cursor(page, SWT_CURSOR_ARROW);
}

static gboolean load(Page *page, const char *url, const char *post, struct curl_slist *headers) {
    if (url_change(page, url, TRUE))
        return FALSE;
    set_cursor(page, SWT_CURSOR_WAIT);
    show(page, url, fetch(page, url, post, headers));
    return TRUE;
}

/* Loads url (which it takes) as the history entry after the current one. */
static gboolean navigate(Page *page, char *url, const char *post, struct curl_slist *headers) {
    gboolean loaded = load(page, url, post, headers);
    if (loaded) {
        g_ptr_array_set_size(page->history, page->pos + 1);
        g_ptr_array_add(page->history, url);
        page->pos++;
    } else
        g_free(url);
    return loaded;
}

/* One part of url, such as its host, or NULL; free it with curl_free. */
static char *url_part(const char *url, CURLUPart part) {
    char *value = NULL;
    CURLU *parsed = curl_url();
    curl_url_set(parsed, CURLUPART_URL, url, CURLU_GUESS_SCHEME);
    curl_url_get(parsed, part, &value, 0);
    curl_url_cleanup(parsed);
    return value;
}

static Page *find(jlong instance) {
    return pages ? g_hash_table_lookup(pages, (gpointer) (intptr_t) instance) : NULL;
}

static char *utf(JNIEnv *e, jstring s) {
    if (s == NULL)
        return NULL;
    const char *chars = (*e)->GetStringUTFChars(e, s, NULL);
    char *copy = g_strdup(chars);
    (*e)->ReleaseStringUTFChars(e, s, chars);
    return copy;
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_8;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1initialize(JNIEnv *e, jclass cls, jstring locale,
        jstring fragmentDir, jstring cacheDir, jboolean osr, jint port) {
    char *dir = utf(e, fragmentDir), *pak = g_build_filename(dir, "resources.pak", NULL);
    gboolean found = g_file_test(pak, G_FILE_TEST_IS_REGULAR);
    g_free(dir);
    g_free(pak);
    if (!found)
        return JNI_FALSE;
    curl_global_init(CURL_GLOBAL_DEFAULT);
    share = curl_share_init();
    curl_share_setopt(share, CURLSHOPT_SHARE, CURL_LOCK_DATA_COOKIE);
    jar = curl_easy_init();
    curl_easy_setopt(jar, CURLOPT_SHARE, share);
    curl_easy_setopt(jar, CURLOPT_COOKIEFILE, "");
    pages = g_hash_table_new(NULL, NULL);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1shutdown(JNIEnv *e, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_esri_swtchr_Chromium_browser_1clear_1sessions(JNIEnv *e, jclass cls) {
    if (jar)
        curl_easy_setopt(jar, CURLOPT_COOKIELIST, "SESS");
}

/* The value of the cookie named name that a request to url would send, or null. */
JNIEXPORT jstring JNICALL Java_com_esri_swtchr_Chromium_browser_1get_1cookie(JNIEnv *e, jclass cls, jstring url,
        jstring name) {
    if (!jar)
        return NULL;
    char *u = utf(e, url), *n = utf(e, name), *value = NULL;
    char *host = url_part(u, CURLUPART_HOST), *path = url_part(u, CURLUPART_PATH),
         *scheme = url_part(u, CURLUPART_SCHEME);
    struct curl_slist *cookies = NULL;
    curl_easy_getinfo(jar, CURLINFO_COOKIELIST, &cookies);
    for (struct curl_slist *c = cookies; c && host && !value; c = c->next) {
        /* domain, subdomains, path, secure, expires, name, value */
        char **f = g_strsplit(c->data, "\t", 7);
        if (g_strv_length(f) == 7) {
            const char *domain = g_str_has_prefix(f[0], "#HttpOnly_") ? f[0] + 10 : f[0];
            domain += *domain == '.';
            char *suffix = g_strconcat(".", domain, NULL);
            gboolean matches = (g_ascii_strcasecmp(host, domain) == 0
                    || (strcmp(f[1], "TRUE") == 0 && g_str_has_suffix(host, suffix)))
                    && g_str_has_prefix(path ? path : "/", f[2])
                    && (strcmp(f[3], "FALSE") == 0 || g_strcmp0(scheme, "https") == 0)
                    && (g_ascii_strtoll(f[4], NULL, 10) == 0 || g_ascii_strtoll(f[4], NULL, 10) > time(NULL))
                    && strcmp(f[5], n) == 0;
            if (matches)
                value = g_strdup(f[6]);
            g_free(suffix);
        }
        g_strfreev(f);
    }
    curl_slist_free_all(cookies);
    curl_free(host);
    curl_free(path);
    curl_free(scheme);
    jstring result = value ? (*e)->NewStringUTF(e, value) : NULL;
    g_free(u);
    g_free(n);
    g_free(value);
    return result;
}

/* Stores a cookie for url (its host when domain is null); a null value stores it expired, which deletes it. */
JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1set_1cookie(JNIEnv *e, jclass cls, jstring url,
        jstring name, jstring value, jstring domain, jstring path, jstring expires, jboolean secureOnly,
        jboolean httpOnly) {
    if (!jar)
        return JNI_FALSE;
    char *u = utf(e, url), *n = utf(e, name), *v = utf(e, value), *d = utf(e, domain), *p = utf(e, path),
         *x = utf(e, expires), *host = d ? NULL : url_part(u, CURLUPART_HOST);
    long expiry = v == NULL ? 1 : x ? (long) curl_getdate(x, NULL) : 0;
    char *line = g_strdup_printf("%s%s\t%s\t%s\t%s\t%ld\t%s\t%s", httpOnly ? "#HttpOnly_" : "",
            d ? d : host ? host : "", d ? "TRUE" : "FALSE", p ? p : "/", secureOnly ? "TRUE" : "FALSE",
            expiry < 0 ? 0 : expiry, n, v ? v : "");
    gboolean stored = curl_easy_setopt(jar, CURLOPT_COOKIELIST, line) == CURLE_OK;
    g_free(line);
    curl_free(host);
    g_free(u), g_free(n), g_free(v), g_free(d), g_free(p), g_free(x);
    return stored;
}

JNIEXPORT jlong JNICALL Java_com_esri_swtchr_Chromium_browser_1create(JNIEnv *e, jobject self, jlong parent,
        jstring url) {
    if (!pages)
        return 0;
    Page *page = g_new0(Page, 1);
    page->self = (*e)->NewGlobalRef(e, self);
    page->history = g_ptr_array_new_with_free_func(g_free);
    page->pos = -1;
    page->html = g_strdup("");
    g_hash_table_add(pages, page);
    jlong instance = (jlong) (intptr_t) page;
    (*e)->CallVoidMethod(e, self, method(e, self, "on_after_created", "(J)V"), instance);
    navigate(page, utf(e, url), NULL, NULL);
    return instance;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1close(JNIEnv *e, jobject self, jlong instance,
        jboolean immediate) {
    Page *page = find(instance);
    if (!page)
        return JNI_FALSE;
    g_hash_table_remove(pages, page);
    (*e)->DeleteGlobalRef(e, page->self);
    g_clear_object(&page->ctx);
    g_ptr_array_unref(page->history);
    g_free(page->html);
    g_free(page);
    return JNI_TRUE;
}

/* Loads the history entry at pos without changing the history. */
static jboolean go(Page *page, int pos) {
    if (!page || pos < 0 || pos >= (int) page->history->len)
        return JNI_FALSE;
    char *url = g_strdup(g_ptr_array_index(page->history, pos));
    gboolean loaded = load(page, url, NULL, NULL);
    if (loaded)
        page->pos = pos;
    g_free(url);
    return loaded;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1reload(JNIEnv *e, jobject self, jlong instance) {
    Page *page = find(instance);
    return page ? go(page, page->pos) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1resize(JNIEnv *e, jobject self, jlong instance,
        jlong hwnd, jint width, jint height) {
    Page *page = find(instance);
    if (!page)
        return JNI_FALSE;
    page->width = width;
    page->height = height;
    paint(page);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1stop(JNIEnv *e, jobject self, jlong instance) {
    return find(instance) != NULL;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1back(JNIEnv *e, jobject self, jlong instance) {
    Page *page = find(instance);
    return page ? go(page, page->pos - 1) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1back_1enabled(JNIEnv *e, jobject self,
        jlong instance) {
    Page *page = find(instance);
    return page && page->pos > 0;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1forward(JNIEnv *e, jobject self, jlong instance) {
    Page *page = find(instance);
    return page ? go(page, page->pos + 1) : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1forward_1enabled(JNIEnv *e, jobject self,
        jlong instance) {
    Page *page = find(instance);
    return page && page->pos + 1 < (int) page->history->len;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1set_1url(JNIEnv *e, jobject self, jlong instance,
        jstring url, jstring post, jobjectArray headers) {
    Page *page = find(instance);
    if (!page)
        return JNI_FALSE;
    struct curl_slist *list = NULL;
    for (jsize i = 0; headers && i < (*e)->GetArrayLength(e, headers); i++) {
        char *header = utf(e, (*e)->GetObjectArrayElement(e, headers, i));
        list = curl_slist_append(list, header);
        g_free(header);
    }
    char *p = utf(e, post);
    gboolean loaded = navigate(page, utf(e, url), p, list);
    g_free(p);
    curl_slist_free_all(list);
    return loaded;
}

JNIEXPORT jstring JNICALL Java_com_esri_swtchr_Chromium_browser_1get_1html(JNIEnv *e, jobject self,
        jlong instance) {
    Page *page = find(instance);
    return page ? (*e)->NewStringUTF(e, page->html) : NULL;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1set_1html(JNIEnv *e, jobject self, jlong instance,
        jstring html) {
    Page *page = find(instance);
    if (!page || url_change(page, "about:blank", TRUE))
        return JNI_FALSE;
    show(page, "about:blank", utf(e, html));
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1execute(JNIEnv *e, jobject self, jlong instance,
        jstring script) {
    Page *page = find(instance);
    if (!page)
        return JNI_FALSE;
    char *code = utf(e, script), *error = NULL;
    discard(run(page, code, &error));
    jboolean ok = error == NULL;
    g_free(code);
    g_free(error);
    return ok;
}

/* Runs script as the body of a function and hands its value as JSON, or what it threw, to on_evaluation_result. */
JNIEXPORT jboolean JNICALL Java_com_esri_swtchr_Chromium_browser_1evaluate(JNIEnv *e, jobject self, jlong instance,
        jobject callback, jstring script) {
    Page *page = find(instance);
    if (!page)
        return JNI_FALSE;
    char *body = utf(e, script), *code = g_strdup_printf("(function() {\n%s\n})()", body), *error = NULL;
    JSCValue *value = run(page, code, &error);
    char *json = value ? jsc_value_to_json(value, 0) : NULL;
    jstring result = (*e)->NewStringUTF(e, error ? error : json ? json : "null");
    (*e)->CallVoidMethod(e, self, method(e, self, "on_evaluation_result",
            "(Lcom/esri/swtchr/Chromium$Callback;Ljava/lang/String;I)V"), callback, result, error ? 1 : 0);
    g_clear_object(&value);
    g_free(json), g_free(error), g_free(code), g_free(body);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_esri_swtchr_Chromium_browser_1set_1dnd_1enabled(JNIEnv *e, jobject self,
        jlong instance, jboolean enabled) {
    Page *page = find(instance);
    if (page)
        page->dnd = enabled;
}

JNIEXPORT void JNICALL Java_com_esri_swtchr_Chromium_browser_1osr_1was_1hidden(JNIEnv *e, jobject self,
        jlong instance, jboolean hidden) {
    Page *page = find(instance);
    if (page)
        page->hidden = hidden;
}

/* Calls the page's handler on<type>, when it defines one, with an event object of the given members. */
static void dispatch(jlong instance, const char *type, const char *members) {
    Page *page = find(instance);
    if (!page)
        return;
    char *code = g_strdup_printf("if (typeof on%s === 'function') on%s({type: '%s', %s});", type, type, type,
            members);
    discard(run(page, code, NULL));
    g_free(code);
}

JNIEXPORT void JNICALL Java_com_esri_swtchr_Chromium_browser_1osr_1send_1focus_1event(JNIEnv *e, jobject self,
        jlong instance, jboolean focused) {
    dispatch(instance, focused ? "focus" : "blur", "");
}

JNIEXPORT void JNICALL Java_com_esri_swtchr_Chromium_browser_1osr_1send_1key_1event(JNIEnv *e, jobject self,
        jlong instance, jint type, jint modifiers, jint windowsKeyCode, jint nativeKeyCode, jboolean isSystemKey,
        jint character, jint unmodifiedCharacter) {
    static const char *types[] = { "keydown", "keydown", "keyup", "keypress" };
    char *members = g_strdup_printf("keyCode: %d, charCode: %d, modifiers: %d", windowsKeyCode, character,
            modifiers);
    if (type >= 0 && type < 4)
        dispatch(instance, types[type], members);
    g_free(members);
}

JNIEXPORT void JNICALL Java_com_esri_swtchr_Chromium_browser_1osr_1send_1mouse_1click_1event(JNIEnv *e,
        jobject self, jlong instance, jint x, jint y, jint modifiers, jint button, jboolean mouseUp,
        jint clickCount) {
    char *members = g_strdup_printf("clientX: %d, clientY: %d, modifiers: %d, button: %d, detail: %d", x, y,
            modifiers, button, clickCount);
    dispatch(instance, mouseUp ? "mouseup" : "mousedown", members);
    g_free(members);
}

JNIEXPORT void JNICALL Java_com_esri_swtchr_Chromium_browser_1osr_1send_1mouse_1move_1event(JNIEnv *e,
        jobject self, jlong instance, jint x, jint y, jint modifiers, jboolean mouseLeave) {
    char *members = g_strdup_printf("clientX: %d, clientY: %d, modifiers: %d", x, y, modifiers);
    dispatch(instance, "mousemove", members);
    g_free(members);
}

JNIEXPORT void JNICALL Java_com_esri_swtchr_Chromium_browser_1osr_1send_1mouse_1wheel_1event(JNIEnv *e,
        jobject self, jlong instance, jint x, jint y, jint modifiers, jint deltaX, jint deltaY) {
    char *members = g_strdup_printf("clientX: %d, clientY: %d, modifiers: %d, deltaX: %d, deltaY: %d", x, y,
            modifiers, deltaX, deltaY);
    dispatch(instance, "wheel", members);
    g_free(members);
}
