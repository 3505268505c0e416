/*
 * sme_soundfont.c - a small stand-in for the app's native library sme_soundfont, for the JVM
 * host (Robolectric tests, offline export). It hands the work on to FluidSynth (SoundFont
 * synthesis) and RubberBand (offline time stretch and pitch shift).
 *
 * Build:
 *   gcc -shared -fPIC -O2 -o libsme_soundfont.so stubs/sme_soundfont/sme_soundfont.c \
 *     -I$JAVA_HOME/include -I$JAVA_HOME/include/linux \
 *     $(pkg-config --cflags --libs fluidsynth rubberband) -lpthread
 *
 * Model:
 *   - One FluidSynth synth per output, created on first use. Outputs are mixer insert slots
 *     N >= 0 and master (-1). A route key "bus<N>:..." with an integer N >= 0 (e.g. "bus3:x")
 *     plays on output N; "bus-1:..." (or any negative N) and every other key play on master.
 *   - A route is the pair (routeKey, soundfontPath). Each route gets its own MIDI channel on
 *     its output's synth; when all MIDI_CHANNELS are taken the least recently used is reused.
 *   - A note token maps to (synth, channel, key) so that noteOff can find the note.
 *   - renderBus for an output that has no synth yet writes zeros and returns `frames`.
 *   - One mutex guards every NativeSoundFontEngine entry point.
 */
#include <jni.h>
#include <fluidsynth.h>
#include <rubberband/rubberband-c.h>
#include <ctype.h>
#include <limits.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#define MIDI_CHANNELS 64
#define MASTER_SLOT (-1)
#define RB_BLOCK 4096
#define SYNTH_GAIN 0.8 /* FluidSynth's default 0.2 leaves a single note near -30 dB */

/* Synthesis knobs are 0..127; 64 means "as the soundfont has it". Offset = (knob - 64) * scale. */
#define KNOB_CENTRE 64
#define TIME_TC_PER_STEP 75.0f          /* timecents: full turn +-4800 = +-4 octaves of time */
#define FREQ_CENTS_PER_STEP 75.0f       /* cents: +-4 octaves of cutoff or LFO frequency */
#define RESONANCE_CB_PER_STEP 1.875f    /* centibels: +-12 dB of filter Q */
#define SUSTAIN_CB_PER_STEP 7.5f        /* centibels: +-48 dB of amp sustain level */
#define MODENV_SUSTAIN_PER_STEP 15.625f /* 0.1 % units: +-100 % of filter envelope sustain */
#define FILTER_ENV_CENTS_PER_STEP 75.0f /* cents: +-4 octaves of filter envelope amount */
#define FILTER_LFO_CENTS_PER_STEP 37.5f /* cents: +-2 octaves of filter LFO depth */
#define VIBRATO_CENTS_PER_STEP 1.5625f  /* cents: +-1 semitone of vibrato depth */
#define TREMOLO_CB_PER_STEP 1.875f      /* centibels: +-12 dB of tremolo depth */

/* Generator and scale of each knob, in the order noteOn passes them. The sustain generators
 * are attenuations, so a higher knob (louder, more sustain) gives a negative offset. */
enum { KNOB_MODLFOFREQ = 11, KNOB_COUNT = 16 };
static const struct { int gen; float scale; } knob_gens[KNOB_COUNT] = {
    { GEN_FILTERFC, FREQ_CENTS_PER_STEP }, { GEN_FILTERQ, RESONANCE_CB_PER_STEP },
    { GEN_VOLENVATTACK, TIME_TC_PER_STEP }, { GEN_VOLENVDECAY, TIME_TC_PER_STEP },
    { GEN_VOLENVSUSTAIN, -SUSTAIN_CB_PER_STEP }, { GEN_VOLENVRELEASE, TIME_TC_PER_STEP },
    { GEN_MODENVATTACK, TIME_TC_PER_STEP }, { GEN_MODENVDECAY, TIME_TC_PER_STEP },
    { GEN_MODENVSUSTAIN, -MODENV_SUSTAIN_PER_STEP }, { GEN_MODENVRELEASE, TIME_TC_PER_STEP },
    { GEN_MODENVTOFILTERFC, FILTER_ENV_CENTS_PER_STEP }, { GEN_MODLFOFREQ, FREQ_CENTS_PER_STEP },
    { GEN_MODLFOTOFILTERFC, FILTER_LFO_CENTS_PER_STEP }, { GEN_VIBLFOFREQ, FREQ_CENTS_PER_STEP },
    { GEN_VIBLFOTOPITCH, VIBRATO_CENTS_PER_STEP }, { GEN_MODLFOTOVOL, TREMOLO_CB_PER_STEP },
};

typedef struct Output {
    struct Output *next;
    int slot;                 /* mixer insert slot, or MASTER_SLOT */
    fluid_settings_t *settings;
    fluid_synth_t *synth;
} Output;

typedef struct Route {
    struct Route *next;
    char *key, *path;         /* NULL while the channel is being handed to a new route */
    Output *out;
    int chan, bank, program;  /* bank/program -1 until selected */
    unsigned long last_used;
} Route;

typedef struct Note { struct Note *next; char *token; fluid_synth_t *synth; int chan, key; } Note;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int initialised, sample_rate;
static Output *outputs;
static Route *routes;
static Note *notes;
static unsigned long use_clock;
static float *mix_buf;        /* render scratch: 2 * buf_frames mix + 2 * buf_frames synth */
static jshort *pcm_buf;
static jint buf_frames;

static int clamp(int v, int lo, int hi) { return v < lo ? lo : v > hi ? hi : v; }

static int slot_for_key(const char *key)
{
    char *end;
    long n;
    if (strncmp(key, "bus", 3) != 0 || !(isdigit((unsigned char)key[3]) || key[3] == '-'))
        return MASTER_SLOT;
    n = strtol(key + 3, &end, 10);
    return (end == key + 3 || *end != ':' || n < 0 || n > INT_MAX) ? MASTER_SLOT : (int)n;
}

static Output *get_output(int slot)
{
    Output *o;
    for (o = outputs; o; o = o->next)
        if (o->slot == slot) return o;
    if (!(o = calloc(1, sizeof *o))) return NULL;
    o->slot = slot;
    if ((o->settings = new_fluid_settings())) {
        fluid_settings_setnum(o->settings, "synth.sample-rate", sample_rate);
        fluid_settings_setint(o->settings, "synth.midi-channels", MIDI_CHANNELS);
        fluid_settings_setint(o->settings, "synth.dynamic-sample-loading", 1);
        fluid_settings_setnum(o->settings, "synth.gain", SYNTH_GAIN);
        o->synth = new_fluid_synth(o->settings);
    }
    if (!o->synth) {
        if (o->settings) delete_fluid_settings(o->settings);
        free(o);
        return NULL;
    }
    o->next = outputs;
    outputs = o;
    return o;
}

/* The synth's sfont id for path, loading it once (FluidSynth's own sfont list, which names each
 * soundfont by the path it was loaded from, is the path -> id cache); -1 if it can't be loaded. */
static int font_id(Output *o, const char *path)
{
    fluid_sfont_t *sf = fluid_synth_get_sfont_by_name(o->synth, path);
    int id = sf ? fluid_sfont_get_id(sf) : fluid_synth_sfload(o->synth, path, 0);
    return id == FLUID_FAILED ? -1 : id;
}

/* Forgets the tokens of notes on (synth, chan); chan < 0 forgets every token. */
static void forget_notes(fluid_synth_t *synth, int chan)
{
    Note **p = &notes;
    while (*p) {
        Note *n = *p;
        if (chan < 0 || (n->synth == synth && n->chan == chan)) {
            *p = n->next;
            free(n->token);
            free(n);
        } else {
            p = &n->next;
        }
    }
}

static void remember_note(const char *token, fluid_synth_t *synth, int chan, int key)
{
    Note *n;
    for (n = notes; n && strcmp(n->token, token) != 0; n = n->next) {}
    if (!n) {
        if (!(n = calloc(1, sizeof *n)) || !(n->token = strdup(token))) {
            free(n);
            return;
        }
        n->next = notes;
        notes = n;
    }
    n->synth = synth;
    n->chan = chan;
    n->key = key;
}

/* A channel on o for a new route: a free one, else the least recently used route's, cleared. */
static Route *take_channel(Output *o)
{
    char used[MIDI_CHANNELS] = { 0 };
    Route *r, *lru = NULL;
    int chan;
    for (r = routes; r; r = r->next) {
        if (r->out != o) continue;
        used[r->chan] = 1;
        if (!lru || r->last_used < lru->last_used) lru = r;
    }
    for (chan = 0; chan < MIDI_CHANNELS && used[chan]; chan++) {}
    if (chan == MIDI_CHANNELS) {
        r = lru;
        free(r->key);
        free(r->path);
        r->key = r->path = NULL;
        forget_notes(o->synth, r->chan);
        fluid_synth_all_sounds_off(o->synth, r->chan);
        fluid_synth_cc(o->synth, r->chan, 121, 0); /* reset all controllers, pitch bend too */
        return r;
    }
    if (!(r = calloc(1, sizeof *r))) return NULL;
    r->out = o;
    r->chan = chan;
    r->next = routes;
    routes = r;
    return r;
}

static Route *find_route(const char *key, const char *path)
{
    Route *r;
    for (r = routes; r; r = r->next)
        if (r->key && strcmp(r->key, key) == 0 && strcmp(r->path, path) == 0) return r;
    return NULL;
}

/* Finds or creates the route's channel and selects its bank/program; NULL on failure. */
static Route *get_route(const char *key, const char *path, int bank, int program)
{
    Output *o;
    Route *r;
    int sf;
    if (!initialised || !(o = get_output(slot_for_key(key))) || (sf = font_id(o, path)) < 0)
        return NULL;
    if (!(r = find_route(key, path))) {
        if (!(r = take_channel(o))) return NULL;
        r->bank = r->program = -1;
        r->key = strdup(key);
        r->path = strdup(path);
        if (!r->key || !r->path) {
            free(r->key);
            free(r->path);
            r->key = r->path = NULL; /* the channel stays free for the next route */
            return NULL;
        }
    }
    r->last_used = ++use_clock;
    if (r->bank != bank || r->program != program) {
        fluid_synth_set_channel_type(o->synth, r->chan,
                                     bank == 128 ? CHANNEL_TYPE_DRUM : CHANNEL_TYPE_MELODIC);
        if (fluid_synth_program_select(o->synth, r->chan, sf, bank, program) != FLUID_OK) return NULL;
        r->bank = bank;
        r->program = program;
    }
    return r;
}

static void teardown(void)
{
    forget_notes(NULL, -1);
    while (routes) {
        Route *r = routes;
        routes = r->next;
        free(r->key);
        free(r->path);
        free(r);
    }
    while (outputs) {
        Output *o = outputs;
        outputs = o->next;
        delete_fluid_synth(o->synth);
        delete_fluid_settings(o->settings);
        free(o);
    }
    free(mix_buf);
    free(pcm_buf);
    mix_buf = NULL, pcm_buf = NULL;
    buf_frames = 0;
    initialised = 0;
}

/* JNI strings: every get_str is paired with a put_str (both accept NULL). */
static const char *get_str(JNIEnv *env, jstring s) { return s ? (*env)->GetStringUTFChars(env, s, NULL) : NULL; }
static void put_str(JNIEnv *env, jstring s, const char *c) { if (c) (*env)->ReleaseStringUTFChars(env, s, c); }

#define ENGINE(name) Java_com_beldavex_smeseq_NativeSoundFontEngine_##name

JNIEXPORT jboolean JNICALL ENGINE(init)(JNIEnv *env, jobject thiz, jint sampleRate)
{
    pthread_mutex_lock(&lock);
    teardown();
    sample_rate = sampleRate;
    initialised = sampleRate > 0;
    pthread_mutex_unlock(&lock);
    return sampleRate > 0;
}

JNIEXPORT jboolean JNICALL ENGINE(noteOn)(JNIEnv *env, jobject thiz, jstring jkey, jstring jtoken,
    jstring jpath, jint bank, jint program, jint pitch, jint velocity, jint pan, jint level,
    jint channelVolume, jint levelController, jint modulation, jint filterCutoff,
    jint filterResonance, jint ampAttack, jint ampDecay, jint ampSustain, jint ampRelease,
    jint filterAttack, jint filterDecay, jint filterSustain, jint filterRelease,
    jint filterEnvAmount, jint filterLfoRate, jint filterLfoDepth, jint vibratoRate,
    jint vibratoDepth, jint tremoloRate, jint tremoloDepth)
{
    int knobs[KNOB_COUNT] = { filterCutoff, filterResonance, ampAttack, ampDecay, ampSustain,
        ampRelease, filterAttack, filterDecay, filterSustain, filterRelease, filterEnvAmount,
        filterLfoRate, filterLfoDepth, vibratoRate, vibratoDepth, tremoloDepth };
    const char *key = get_str(env, jkey), *token = get_str(env, jtoken), *path = get_str(env, jpath);
    jboolean ok = JNI_FALSE;
    Route *r;
    int i;
    /* Tremolo and filter LFO share FluidSynth's mod LFO: tremoloRate sets its frequency only
     * when filterLfoRate is left at 64. */
    if (filterLfoRate == KNOB_CENTRE) knobs[KNOB_MODLFOFREQ] = tremoloRate;
    pthread_mutex_lock(&lock);
    if (key && token && path && (r = get_route(key, path, bank, program))) {
        fluid_synth_t *s = r->out->synth;
        int c = r->chan, k = clamp(pitch, 0, 127);
        fluid_synth_cc(s, c, 10, clamp(pan, 0, 127));
        if (levelController == 7) {
            fluid_synth_cc(s, c, 7, clamp(level, 0, 127));
        } else {
            fluid_synth_cc(s, c, 7, clamp(channelVolume, 0, 127));
            fluid_synth_cc(s, c, levelController, clamp(level, 0, 127));
        }
        fluid_synth_cc(s, c, 1, clamp(modulation, 0, 127));
        for (i = 0; i < KNOB_COUNT; i++)
            fluid_synth_set_gen(s, c, knob_gens[i].gen,
                                (clamp(knobs[i], 0, 127) - KNOB_CENTRE) * knob_gens[i].scale);
        if (fluid_synth_noteon(s, c, k, clamp(velocity, 0, 127)) == FLUID_OK) {
            remember_note(token, s, c, k);
            ok = JNI_TRUE;
        }
    }
    pthread_mutex_unlock(&lock);
    put_str(env, jkey, key);
    put_str(env, jtoken, token);
    put_str(env, jpath, path);
    return ok;
}

JNIEXPORT void JNICALL ENGINE(noteOff)(JNIEnv *env, jobject thiz, jstring jtoken)
{
    const char *token = get_str(env, jtoken);
    Note **p;
    pthread_mutex_lock(&lock);
    for (p = &notes; token && *p; p = &(*p)->next) {
        Note *n = *p;
        if (strcmp(n->token, token) == 0) {
            fluid_synth_noteoff(n->synth, n->chan, n->key);
            *p = n->next;
            free(n->token);
            free(n);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
    put_str(env, jtoken, token);
}

JNIEXPORT jboolean JNICALL ENGINE(sendPitchBend)(JNIEnv *env, jobject thiz, jstring jkey,
    jstring jpath, jint bank, jint program, jint pitchWheel14Bit, jfloat pitchRangeSemitones)
{
    const char *key = get_str(env, jkey), *path = get_str(env, jpath);
    jboolean ok = JNI_FALSE;
    Route *r;
    pthread_mutex_lock(&lock);
    if (key && path && (r = get_route(key, path, bank, program))) {
        int range = clamp((int)lroundf(pitchRangeSemitones), 0, 127);
        ok = fluid_synth_pitch_wheel_sens(r->out->synth, r->chan, range) == FLUID_OK
            && fluid_synth_pitch_bend(r->out->synth, r->chan, clamp(pitchWheel14Bit, 0, 16383)) == FLUID_OK;
    }
    pthread_mutex_unlock(&lock);
    put_str(env, jkey, key);
    put_str(env, jpath, path);
    return ok;
}

JNIEXPORT jboolean JNICALL ENGINE(sendControl)(JNIEnv *env, jobject thiz, jstring jkey,
    jstring jpath, jint bank, jint program, jint controller, jint value)
{
    const char *key = get_str(env, jkey), *path = get_str(env, jpath);
    jboolean ok = JNI_FALSE;
    Route *r;
    pthread_mutex_lock(&lock);
    if (key && path && (r = get_route(key, path, bank, program)))
        ok = fluid_synth_cc(r->out->synth, r->chan, controller, clamp(value, 0, 127)) == FLUID_OK;
    pthread_mutex_unlock(&lock);
    put_str(env, jkey, key);
    put_str(env, jpath, path);
    return ok;
}

/* Renders every synth (all) or only the synth of `slot` into buf as interleaved 16-bit stereo.
 * An output without a synth gives zeros. Returns frames written; 0 when not initialised. */
static jint render_to(JNIEnv *env, jshortArray buf, jint frames, int all, int slot)
{
    jint done = 0, i;
    Output *o;
    pthread_mutex_lock(&lock);
    if (initialised && buf) {
        if (frames > (*env)->GetArrayLength(env, buf) / 2) frames = (*env)->GetArrayLength(env, buf) / 2;
        if (frames > buf_frames) {
            free(mix_buf);
            free(pcm_buf);
            mix_buf = malloc((size_t)frames * 4 * sizeof *mix_buf);
            pcm_buf = malloc((size_t)frames * 2 * sizeof *pcm_buf);
            buf_frames = (mix_buf && pcm_buf) ? frames : 0;
        }
        if (frames > 0 && frames <= buf_frames) {
            float *mix = mix_buf, *one = mix_buf + 2 * frames;
            memset(mix, 0, (size_t)frames * 2 * sizeof *mix);
            for (o = outputs; o; o = o->next) {
                if (!all && o->slot != slot) continue;
                fluid_synth_write_float(o->synth, frames, one, 0, 2, one, 1, 2);
                for (i = 0; i < 2 * frames; i++) mix[i] += one[i];
            }
            for (i = 0; i < 2 * frames; i++) {
                float v = mix[i] * 32767.0f;
                pcm_buf[i] = (jshort)(v >= 32767.0f ? 32767 : v <= -32768.0f ? -32768 : lrintf(v));
            }
            (*env)->SetShortArrayRegion(env, buf, 0, 2 * frames, pcm_buf);
            done = frames;
        }
    }
    pthread_mutex_unlock(&lock);
    return done;
}

JNIEXPORT jint JNICALL ENGINE(render)(JNIEnv *env, jobject thiz, jshortArray buf, jint frames)
{
    return render_to(env, buf, frames, 1, 0);
}

JNIEXPORT jint JNICALL ENGINE(renderBus)(JNIEnv *env, jobject thiz, jshortArray buf, jint frames,
    jint outputSlotIndex)
{
    return render_to(env, buf, frames, 0, outputSlotIndex);
}

JNIEXPORT void JNICALL ENGINE(allNotesOffForRoute)(JNIEnv *env, jobject thiz, jstring jkey,
    jstring jpath)
{
    const char *key = get_str(env, jkey), *path = get_str(env, jpath);
    Route *r;
    pthread_mutex_lock(&lock);
    if (key && path && (r = find_route(key, path))) {
        fluid_synth_all_notes_off(r->out->synth, r->chan);
        forget_notes(r->out->synth, r->chan);
    }
    pthread_mutex_unlock(&lock);
    put_str(env, jkey, key);
    put_str(env, jpath, path);
}

JNIEXPORT void JNICALL ENGINE(allNotesOff)(JNIEnv *env, jobject thiz)
{
    Output *o;
    pthread_mutex_lock(&lock);
    for (o = outputs; o; o = o->next) fluid_synth_all_notes_off(o->synth, -1);
    forget_notes(NULL, -1);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL ENGINE(shutdown)(JNIEnv *env, jobject thiz)
{
    pthread_mutex_lock(&lock);
    teardown();
    pthread_mutex_unlock(&lock);
}

/* Retrieves what RubberBand has ready into out[] from frame `got` on, up to `want` frames;
 * anything beyond that is read into scratch and dropped. Returns the new `got`. */
static size_t drain(RubberBandState rb, float **out, size_t got, size_t want, float **scratch)
{
    int avail;
    while ((avail = rubberband_available(rb)) > 0) {
        unsigned int n = avail > RB_BLOCK ? RB_BLOCK : (unsigned int)avail, r;
        if (got < want) {
            float *dst[2] = { out[0] + got, out[1] + got };
            got += r = rubberband_retrieve(rb, dst, n < want - got ? n : (unsigned int)(want - got));
        } else {
            r = rubberband_retrieve(rb, scratch, n);
        }
        if (r == 0) break;
    }
    return got;
}

JNIEXPORT jfloatArray JNICALL Java_com_beldavex_smeseq_NativeAudioProcessor_rubberBandProcessStereo(
    JNIEnv *env, jobject thiz, jfloatArray pcmStereo, jint inputFrameCount, jint inputSampleRate,
    jint outputFrameCount, jfloat pitchSemitones, jboolean preserveFormants)
{
    size_t n_in = (size_t)inputFrameCount, n_out = (size_t)outputFrameCount, i, pos, got = 0;
    size_t n_inter = 2 * (n_in > n_out ? n_in : n_out);
    RubberBandOptions opts = RubberBandOptionProcessOffline | RubberBandOptionThreadingNever
        | (preserveFormants ? RubberBandOptionFormantPreserved : 0);
    float *mem, *inter, *in[2], *out[2], *scratch[2];
    RubberBandState rb;
    jfloatArray result;
    int pass;
    if (!pcmStereo || inputFrameCount <= 0 || outputFrameCount <= 0 || outputFrameCount > INT_MAX / 2
        || inputSampleRate <= 0 || (*env)->GetArrayLength(env, pcmStereo) / 2 < inputFrameCount)
        return NULL;
    /* One zeroed block: interleaved buffer, input channels, output channels, retrieve scratch.
     * Output left zero where RubberBand gives fewer frames than asked is the padding. */
    if (!(mem = calloc(n_inter + 2 * n_in + 2 * n_out + 2 * RB_BLOCK, sizeof(float)))) return NULL;
    inter = mem;
    in[0] = inter + n_inter, in[1] = in[0] + n_in;
    out[0] = in[1] + n_in, out[1] = out[0] + n_out;
    scratch[0] = out[1] + n_out, scratch[1] = scratch[0] + RB_BLOCK;
    (*env)->GetFloatArrayRegion(env, pcmStereo, 0, (jsize)(n_in * 2), inter);
    for (i = 0; i < n_in; i++) {
        in[0][i] = inter[2 * i];
        in[1][i] = inter[2 * i + 1];
    }
    rb = rubberband_new((unsigned int)inputSampleRate, 2, opts, (double)n_out / (double)n_in,
                        pow(2.0, pitchSemitones / 12.0));
    rubberband_set_max_process_size(rb, RB_BLOCK);
    rubberband_set_expected_input_duration(rb, (unsigned int)n_in);
    for (pass = 0; pass < 2; pass++) { /* pass 0 studies the whole input, pass 1 processes it */
        for (pos = 0; pos < n_in; pos += RB_BLOCK) {
            const float *chunk[2] = { in[0] + pos, in[1] + pos };
            unsigned int len = (unsigned int)(n_in - pos < RB_BLOCK ? n_in - pos : RB_BLOCK);
            if (pass == 0) {
                rubberband_study(rb, chunk, len, pos + len >= n_in);
            } else {
                rubberband_process(rb, chunk, len, pos + len >= n_in);
                got = drain(rb, out, got, n_out, scratch);
            }
        }
    }
    rubberband_delete(rb);
    for (i = 0; i < n_out; i++) {
        inter[2 * i] = out[0][i];
        inter[2 * i + 1] = out[1][i];
    }
    if ((result = (*env)->NewFloatArray(env, (jsize)(n_out * 2))))
        (*env)->SetFloatArrayRegion(env, result, 0, (jsize)(n_out * 2), inter);
    free(mem);
    return result;
}
