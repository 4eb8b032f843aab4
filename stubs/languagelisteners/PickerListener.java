/** Stand-in for the language picker's listener (the real library is an AAR needing the Android build). */
package languagelisteners;

import languagemodels.LanguageItem;

public interface PickerListener {
    void singleModeData(LanguageItem languageItem);
}
