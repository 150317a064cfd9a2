/*
 * Marks the speech engine ready once it has started and speaks the text that started it.
 */
package geo;

import android.speech.tts.TextToSpeech;

import com.fenvafen.biketourplanner.MainActivity;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final MainActivity activity;
    public final String text;
    public final String lang;

    public TtsInitListener(MainActivity activity, String text, String lang) {
        this.activity = activity;
        this.text = text;
        this.lang = lang;
    }

    @Override
    public void onInit(int status) {
        if (status != TextToSpeech.SUCCESS) return;
        activity.ttsReady = true;
        activity.speak(text, lang);
    }
}
