package Api;

public class Module_String {

    /**
     * Doubles each single quote so the text can stand inside a quoted SQL literal, e.g. "it's"
     * becomes "it''s".
     */
    public static String sqliteEscape(String keyWord) {
        return keyWord.replace("'", "''");
    }
}
