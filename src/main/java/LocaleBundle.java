/*
 * Loads a list of available locales from a configuration resource and the name-to-text table of
 * one selected locale. load reads path + ".cfg", whose lines become entries only when a data
 * resource path + lineNumber + ".dat" exists; entry names, resource numbers and tags share an
 * index across entries, entryIds and entryTags. selectIndex loads one data resource and parses its
 * name=value lines into strings, which getText then reads. All state is static, so creating
 * another instance replaces the list and strings for all callers.
 */
import java.util.Hashtable;
import java.util.Vector;

// Loads the locale list from BASENAME.cfg and the strings of one locale from
// BASENAME + number + ".dat".
public final class LocaleBundle{

    private static String basePath;

    private static Vector entries = new Vector(5, 3);
    /**
     * -1 means no locale's strings are loaded; selectIndex ignores a request for the index already
     * loaded.
     */
    private static int currentIndex = -1;

    /**
     * At most 15 entries are kept; further configuration lines are ignored.
     */
    private static final int[] entryIds = new int[15];
    private static final String[] entryTags = new String[15];

    private static String deviceLanguage;
    private static final Hashtable strings = new Hashtable();

    private static void readLocale(){

        String locale = System.getProperty("microedition.locale");
        int dash;

        // With no locale property, deviceLanguage keeps its earlier value (initially null), and
        // then no entry is chosen by language.
        if (locale == null) return;

        // keep the language part before the first '-', or the whole code when it has none
        deviceLanguage = (dash = locale.indexOf('-')) != -1 ? locale.substring(0, dash) : locale;
    }

    public LocaleBundle(String path){
        load(path);
    }

    private static void load(String path){

        byte[] tempBuffer;

        if (path == null) throw new IllegalArgumentException("n");
        // Clearing currentIndex here lets a later selectIndex reload even the index that was
        // loaded before.
        reset();
        entries.removeAllElements();

        basePath = path;

        readLocale();

        // -1 marks unused slots, which selectIndex refuses.
        for (int i = 0; i < entryIds.length; i++) entryIds[i] = -1;

        // Read main configuration file.

        if ((tempBuffer = GraphicsUtil.readResource(path + ".cfg")) != null)
            parseBundle(tempBuffer, true);

        // A lone entry is selected even when its language field did not match; if it already
        // matched, selectIndex returns early because it is current.
        if (getCount() == 1) selectIndex(0);

        System.gc();

    }

    private static void parseBundle(byte[] bundle, boolean config){


        String blob;
        if ((blob = GraphicsUtil.bytesToString(bundle)) == null) return;
        if (config == false) {
            parseProperties(blob);
            return;
        }
        parseIndex(blob);

    }

    // Configuration is a line-oriented list of entries:
    //    locale name, locale tag, language (the device's language selects its entry)
    private static void parseIndex(String blob){
        StringBuffer sb = new StringBuffer();
        int count = 0;
        // line counts every line the loop parses, skipped ones included, so the third parsed line
        // maps to path + "3.dat" whether or not the earlier lines became entries.
        int line = 0;
        int pos = 0;
        while (pos < blob.length()){

            String tag = null;
            boolean own = false;

            sb.setLength(0);

            for (; pos < blob.length() && blob.charAt(pos) != '\n' && blob.charAt(pos) != ','; pos++)
                if (blob.charAt(pos) != '\r') sb.append(blob.charAt(pos));
            String name = sb.toString().trim();


            if (pos < blob.length() && blob.charAt(pos) == ','){
                sb.setLength(0);
                for (pos++; pos < blob.length() && blob.charAt(pos) != '\n' && blob.charAt(pos) != ','; pos++){
                    if (blob.charAt(pos) != '\r') sb.append(blob.charAt(pos));
                }
                tag = sb.toString().trim();
            }

            if (pos < blob.length() && blob.charAt(pos) == ','){
                sb.setLength(0);
                // The language field runs to the end of the line, so any further commas become
                // part of it.
                for (pos++; pos < blob.length() && blob.charAt(pos) != '\n'; pos++){
                    if (blob.charAt(pos) != '\r') sb.append(blob.charAt(pos));
                }

                // The comparison is exact and case-sensitive, so "en" does not match "EN".
                if (deviceLanguage != null)
                    own = deviceLanguage.compareTo(sb.toString().trim()) == 0;
            }

            // Runs of line breaks are consumed together, so blank lines between entries do not
            // advance line.
            for (; pos < blob.length() && (blob.charAt(pos) == '\n' || blob.charAt(pos) == '\r'); pos++);
            if (name.length() > 0 && count < entryIds.length && GraphicsUtil.resourceExists(basePath + (line + 1) + ".dat")){
                entries.addElement(name);
                entryIds[count] = (line + 1);
                entryTags[count++] = tag;
                // Selecting here loads that locale's strings at once; when several entries match,
                // the last one wins because each selection replaces the strings.
                if (own) selectIndex(count - 1);
            }
            line++;

        }
    }

    // props are newline-delimited name=value pairs
    private static void parseProperties(String blob) {
        StringBuffer nameBuf = new StringBuffer();
        StringBuffer valueBuf = new StringBuffer();
        StringBuffer encBuf = new StringBuffer();
        String name;
        String value;
        String enc;
        int i = 0;

        while (i < blob.length()) {
            nameBuf.setLength(0);
            // The name scan stops only at '=', so a line without one runs on into the following
            // lines.
            for(; i < blob.length() && blob.charAt(i) != '='; i++)
                nameBuf.append(blob.charAt(i));
            // skip '='
            i++;
            valueBuf.setLength(0);
            // read till end of line
            for(; i < blob.length() && blob.charAt(i) != '\n' && blob.charAt(i) != '\r'; i++)
                valueBuf.append(blob.charAt(i));
            for (; i < blob.length() && (blob.charAt(i) == '\n' || blob.charAt(i) == '\r'); i++);
            name = nameBuf.toString().trim();
            // Trimming happens before escapes are expanded, so \s can keep a leading or trailing
            // space: "title=\sHi" stores " Hi".
            value = valueBuf.toString().trim();
            encBuf.setLength(0);
            for(int j=0; j<value.length(); j++) {
                // A backslash that ends the value has no following character and is copied
                // unchanged; unknown escapes such as \q keep both characters.
                if(value.charAt(j) == '\\' && j + 1 < value.length()) {
                    switch(value.charAt(++j)) {
                        case '\\':
                        encBuf.append('\\');
                        break;

                        case 'n':
                        encBuf.append('\n');
                        break;

                        case 'r':
                        encBuf.append('\r');
                        break;

                        case 't':
                        encBuf.append('\t');
                        break;

                        case 's':
                        encBuf.append(' ');
                        break;

                        default:
                        // unhandled
                        encBuf.append('\\');
                        encBuf.append(value.charAt(j));
                    }
                } else {
                    encBuf.append(value.charAt(j));
                }
            }
            enc = new String(encBuf);
            // Pairs with an empty name or value are dropped; a repeated name overwrites the
            // earlier value.
            if (name.length() == 0 || enc.length() == 0) continue;
            strings.put(name, enc);
        }
    }

    public static void selectByName(String name){

        int i = 0;

        for (i = 0; i < entries.size(); i++)
            if (((String)(entries.elementAt(i))).compareTo(name) == 0) break;
        // An unknown name leaves the current selection as it is.
        if (i == entries.size()) return;
        selectIndex(i);

    }

    public static void selectIndex(int index){

        if (index < 0 || index >= entries.size()){

            return;
        }
        if (currentIndex == index){

            return;
        }
        if (entryIds[index] < 0){

            return;
        }
        byte[] buf;
        // If the data resource cannot be read, the previously loaded strings and index stay in
        // place.
        if ((buf = GraphicsUtil.readResource(basePath + entryIds[index] + ".dat")) != null){
            reset();
            currentIndex = index;
            parseBundle(buf, false);

        }
    }

    public static String currentName(){

        if (currentIndex >= 0){

            return (String) entries.elementAt(currentIndex);
        } else {

            return null;
        }
    }

    /**
     * The returned Vector is the field itself, so changes to it change the entry list.
     */
    public static Vector getEntries(){ return entries; }
    public static int getCount(){ return entries.size(); }


    public static String getText(String key){
        String str;
        // Missing keys return a fixed placeholder text, never null.
        if ((str = (String) strings.get(key)) == null) {
            str = "Text is missing!";
        }
        return str;
    }

    private static void reset(){
        strings.clear();
        currentIndex = -1;
    }

}
