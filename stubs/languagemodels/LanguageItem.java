/** Stand-in for the language picker's item model (the real library is an AAR needing the Android build). */
package languagemodels;

public class LanguageItem {

    private final int id;
    private final String name;
    private final String code;

    public LanguageItem(int id, String name, String code) {
        this.id = id;
        this.name = name;
        this.code = code;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }
}
