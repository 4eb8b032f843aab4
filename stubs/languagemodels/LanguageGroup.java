/** Stand-in for the language picker's group model (the real library is an AAR needing the Android build). */
package languagemodels;

import java.util.ArrayList;

public class LanguageGroup {

    private final ArrayList<LanguageItem> items;
    private final String title;

    public LanguageGroup(ArrayList<LanguageItem> items, String title) {
        this.items = items;
        this.title = title;
    }

    public ArrayList<LanguageItem> getItems() {
        return items;
    }

    public String getTitle() {
        return title;
    }
}
