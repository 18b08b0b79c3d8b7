/*
 * Plays the app's speech and sounds for clients that bind to it and call its methods directly
 * through LocalBinder. onCreate must run first: it fetches the AudioManager that the focus methods
 * use, starts text-to-speech and loads the alert sounds. Speech and alert sounds live in
 * SoundUtil's static state, which other services also use. Raw sounds go through one MediaPlayer
 * field that each playraw call releases and replaces, and the last resource is kept in mediaRes
 * for replay. onDestroy gives up the focus, frees that player and shuts speech down.
 */
package com.zensalia.wespeed.model;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.IBinder;

import com.cyteLin.notify.ActivityContext;
import com.cyteLin.notify.ApiClient;
import com.cyteLin.notify.PrefsHelper;
import com.zensalia.wespeed.R;
import com.zensalia.wespeed.util.SoundUtil;

/**
 * Bound service that voices the app: text-to-speech and alert sounds through SoundUtil, raw
 * sounds through a MediaPlayer, and the audio focus held while the user records or plays a voice
 * report.
 */
public class MediaService extends Service {

    /**
     * Returns the running instance itself, so a bound client calls the service's methods in the
     * same process with no IPC.
     */
    public class LocalBinder extends Binder {
        public MediaService getService() {
            return MediaService.this;
        }
    }

    public final IBinder binder = new LocalBinder();
    public AudioManager audioManager;
    /**
     * At most one player is alive, because playraw releases the old one before creating the next;
     * it is null before the first sound, after a failed create and after onDestroy.
     */
    public MediaPlayer mediaPlayer;
    /** The raw sound playMediaPlayer plays: the last one given to playraw. */
    public int mediaRes = R.raw.ring_one;
    /**
     * Ignores focus changes. It is one fixed object because abandonAudioFocus finds the request by
     * the same listener that was passed to requestAudioFocus.
     */
    public final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
        @Override
        public void onAudioFocusChange(int focusChange) {
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        SoundUtil.initTts(this);
        loadSounds();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        releaseFocus();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        SoundUtil.shutdownTts();
        super.onDestroy();
    }

    /** Loads the alert sounds unless FloatingButtonService already has (it releases them on exit). */
    public void loadSounds() {
        if (SoundUtil.soundPool == null) {
            SoundUtil.initSoundPool();
            SoundUtil.loadSoundResources(this);
        }
    }

    /**
     * Whether a sound of this kind may start now. Kind 2 is a spoken broadcast (traffic news,
     * speed-camera list, report summary): false while speech or a raw sound is still playing.
     */
    public boolean isEnable(int kind) {
        // Any kind other than 2 is always allowed; for example isEnable(1) is true even in the
        // middle of speech.
        return kind != 2 || !isPlaying();
    }

    public boolean isPlaying() {
        // Reads the field once, so the null check and isPlaying act on the same player even if
        // playraw swaps the field between them.
        MediaPlayer player = mediaPlayer;
        return SoundUtil.isSpeaking() || (player != null && player.isPlaying());
    }

    /** Speaks the text after anything already queued, in the language of pref voice_language. */
    public void texttoSpeech(String text) {
        SoundUtil.speakText(this, text);
    }

    /**
     * Announces a hit speed point or report. Nothing plays when sound is off (speech_sound_open),
     * nor for reports when report voice is off (report_voice). With warn_open only the point's
     * alert sound plays; otherwise (voice_prompt_open, the default mode) its prelude sound and
     * then its text. Police reports use the police sounds.
     */
    public void playReports(GeoFencePoint point) {
        if (!PrefsHelper.isEnabled(this, "speech_sound_open")) return;
        String type = point.getSpeedType();
        if (type.equals("報告") && !PrefsHelper.isEnabled(this, "report_voice")) return;
        loadSounds();
        // Police reports (drawable _report_type02) use the sound key police; any other point
        // passes its speed type, for example 固定測速, as the key.
        String sound = "_report_type02".equals(point.getAlarm_audio()) ? "police" : type;
        if (PrefsHelper.getBoolean(this, "warn_open")) {
            SoundUtil.playWarnSound(this, sound);
        } else {
            SoundUtil.playReportPrelude(this, sound, point.getSpeekText());
        }
    }

    /** Plays a raw sound once, replacing any raw sound still playing. */
    public void playraw(Context context, int rawRes) {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Set before create, so after a failed create playMediaPlayer still retries this resource.
        mediaRes = rawRes;
        MediaPlayer player = MediaPlayer.create(context, rawRes);
        if (player == null) {
            return; // not decodable
        }
        mediaPlayer = player;
        // Volume is applied before start, so the sound never begins at a stale level.
        setVolume();
        player.start();
    }

    /** Plays the last raw sound again. */
    public void playMediaPlayer() {
        playraw(this, mediaRes);
    }

    /** Applies pref sound_volume (0..100) to the raw sound; speech and alerts read it as they play. */
    public void setVolume() {
        // Divided by 100f rather than 100, so a setting of 40 gives 0.4 instead of integer 0; the
        // default of 100 gives full volume, 1.0.
        float volume = PrefsHelper.getInt(this, "sound_volume", 100) / 100f;
        MediaPlayer player = mediaPlayer;
        if (player != null) {
            player.setVolume(volume, volume);
        }
    }

    /** Takes the audio focus for a recording or a voice report; returns AUDIOFOCUS_REQUEST_*. */
    public int requestAbsFocus() {
        // Asks for short exclusive focus on the music stream; releaseFocus gives it back, and
        // onDestroy calls that as well.
        return audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_EXCLUSIVE);
    }

    public void releaseFocus() {
        audioManager.abandonAudioFocus(focusListener);
    }

    public boolean isinitTexttoSpeechFailure() {
        return SoundUtil.ttsInitFailed;
    }

    /** Push "logout": forgets the member and stops the speed service. */
    public void ForceQuit() {
        new ApiClient(new ActivityContext(this)).logout();
        stopService(new Intent(this, FloatingButtonService.class));
    }
}
