// Once the service's speech engine is ready in Chinese, the guard message is spoken on a block too.
package unnamed;

import android.speech.tts.TextToSpeech;

import com.talsatra.www.ZhibaoAccessibilityService;

import java.util.Locale;

public final class TtsInitListener implements TextToSpeech.OnInitListener {
    public final ZhibaoAccessibilityService service;

    public TtsInitListener(ZhibaoAccessibilityService service) {
        this.service = service;
    }

    @Override
    public final void onInit(int status) {
        TextToSpeech tts = service.tts;
        service.speakOnBlock = status == TextToSpeech.SUCCESS && tts != null
                && tts.setLanguage(Locale.SIMPLIFIED_CHINESE) >= TextToSpeech.LANG_AVAILABLE;
    }
}
