/*
 * Builds the entries the language picker lists, each holding a stored code, the name shown and
 * whether it is the chosen one. The factory maps each fixed code to its native name through one
 * table. The system-default entry uses the code "def", with a name given by the caller.
 */
package gal.tic.gapp.elementos;

/** One entry of the language picker: the code stored in "Locale.Helper.Selected.Language" and its name. */
public class LanguageElement {
    /**
     * One shared factory, which holds no state of its own.
     */
    public static final LanguageElementFactory factory = new LanguageElementFactory();

    private final String code;
    private final String name;
    private final boolean selected;

    public LanguageElement(String code, String name, boolean selected) {
        this.code = code;
        this.name = name;
        this.selected = selected;
    }

    public static LanguageElement createSystemDefault(boolean selected, String name) {
        return new LanguageElement("def", name, selected);
    }

    public String getCode() { return code; }
    public String getName() { return name; }
    public boolean isSelected() { return selected; }

    /**
     * Lists that render items through toString show the name.
     */
    @Override
    public String toString() { return name; }

    public static class LanguageElementFactory {
        /**
         * Pairs of code and native name; displayNameOf searches them in this order.
         */
        private static final String[][] NAMES = {{"en", "English"}, {"gl", "Galego"}, {"es", "Español"},
                {"pt", "Português"}, {"ru", "Русский"}, {"fr", "Français"}, {"pl", "Polski"}, {"it", "Italiano"},
                {"zh", "中文"}, {"hr", "Hrvatski"}, {"ca", "Català"}, {"de", "Deutsch"}, {"tr", "Türkçe"}};

        private LanguageElement of(String code, boolean selected) {
            // Every code passed here is in the table, so the name is always found.
            return new LanguageElement(code, displayNameOf(code, code), selected);
        }

        /** The name of a stored code; def for "def" or an unknown code. */
        public String displayNameOf(String code, String def) {
            // Linear scan with an exact, case-sensitive match: displayNameOf("gl", "x") gives
            // "Galego", while "def" or "GL" gives "x".
            for (String[] n : NAMES) if (n[0].equals(code)) return n[1];
            return def;
        }

        public LanguageElement english(boolean s) { return of("en", s); }
        public LanguageElement galician(boolean s) { return of("gl", s); }
        public LanguageElement spanish(boolean s) { return of("es", s); }
        public LanguageElement portuguese(boolean s) { return of("pt", s); }
        public LanguageElement russian(boolean s) { return of("ru", s); }
        public LanguageElement french(boolean s) { return of("fr", s); }
        public LanguageElement polish(boolean s) { return of("pl", s); }
        public LanguageElement italian(boolean s) { return of("it", s); }
        public LanguageElement chinese(boolean s) { return of("zh", s); }
        public LanguageElement croatian(boolean s) { return of("hr", s); }
        public LanguageElement catalan(boolean s) { return of("ca", s); }
        public LanguageElement german(boolean s) { return of("de", s); }
        public LanguageElement turkish(boolean s) { return of("tr", s); }
    }
}
