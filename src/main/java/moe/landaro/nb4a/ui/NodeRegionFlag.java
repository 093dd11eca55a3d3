/*
 * Maps a node name to a flag emoji using only local regex rules, and can swap that flag into the
 * name for display. emblem trims the name and checks an access-ordered LRU cache. On a miss it
 * runs identify, which scans an ordered rule array for the earliest match and turns the winning
 * two-letter code into a pair of regional indicator characters. The rules live in a lazily
 * initialized holder built from a fixed keyword table plus one rule per ISO country from JDK
 * locale data, and warmUp forces that build early. displayName calls emblem and edits the name's
 * existing flag in place.
 */
package moe.landaro.nb4a.ui;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Rules-based region emblem recognition — zero network dependency, fully offline.
 *
 * <ol>
 *   <li>Find the earliest hit across the rules (Taiwan table / regional keyword table / rules built
 *       from the ISO code, English and Chinese region names). On a tie take the first rule; the
 *       Taiwan table comes first.
 *   <li>If the name contains a flag emoji before that hit, reuse it; otherwise build the flag from
 *       the region code.
 *   <li>When there is no hit, fall back to the first character, or "?" for an empty name.
 * </ol>
 */
public final class NodeRegionFlag {

    /**
     * The true argument makes the map access-ordered, so each get moves the key to the tail and
     * removeEldestEntry drops the least recently used entry once a put takes size to 2049. The map
     * itself is unsynchronized, so every access locks on CACHE.
     */
    private static final Map<String, String> CACHE = new LinkedHashMap<String, String>(256, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
            return size() > 2048;
        }
    };

    /** Emblem for node name; no nulls. Thread-safe (LRU cache). */
    public static String emblem(String name) {
        // null, "" and "  " all become the key "", which identify maps to "?".
        String key = name == null ? "" : name.trim();
        synchronized (CACHE) {
            String cached = CACHE.get(key);
            if (cached != null) return cached;
        }
        // identify runs outside the lock so a slow regex scan does not block other callers. Two
        // threads missing the same key both compute it, and the second put stores an equal value
        // because the result depends only on the name.
        String result = identify(key);
        synchronized (CACHE) {
            CACHE.put(key, result);
        }
        return result;
    }

    private static String identify(String name) {
        // 取所有规则中最早的命中;同位置取先出现的规则。
        String region = null;
        int best = Integer.MAX_VALUE;
        for (NodeRegionFlag.Rule rule : NodeRegionFlag.Rules.ALL) {
            Matcher m = rule.pattern.matcher(name);
            // Example: for "Node HK US", HK hits at 5 and US at 8, so HK wins; a later rule
            // hitting at 5 would not replace it because the comparison is strict.
            if (m.find() && m.start() < best) {
                best = m.start();
                region = rule.region;
                if (best == 0) break; // 位置 0 已是最早,无须再扫
            }
        }
        if (region != null) {
            // 名里的旗帜若早于区域命中,直接复用;否则由区域代码拼出旗帜。
            Matcher flag = NodeRegionFlag.Rules.FLAG.matcher(name);
            // A flag that is itself the earliest hit has start == best, so it fails this test and
            // is rebuilt from the region code below.
            if (flag.find() && flag.start() < best) return flag.group();
            // Each uppercase letter maps to the regional indicator 0x1F1E6 + (letter - 'A'). For
            // "JP", J gives 0x1F1E6 + 9 = 0x1F1EF and P gives 0x1F1E6 + 15 = 0x1F1F5. Every region
            // code comes from the tables or from Locale.getISOCountries, all two uppercase ASCII
            // letters.
            return new String(Character.toChars(0x1F1E6 + (region.charAt(0) - 'A')))
                    + new String(Character.toChars(0x1F1E6 + (region.charAt(1) - 'A')));
        }

        if (name.isEmpty()) return "?";
        // codePointAt keeps a surrogate pair together, so a name starting with an emoji yields the
        // whole emoji, and "Node 1" yields "N".
        int cp = name.codePointAt(0);
        return new String(Character.toChars(cp));
    }

    /**
     * Name with its existing flag replaced by the recognized emblem. Names without a flag are
     * returned unchanged.
     */
    public static String displayName(String name) {
        // emblem works on the trimmed name, while the substring edits below use the name as given.
        // A null name gets "?", which fails the FLAG match, so null is returned unchanged.
        String flag = emblem(name);
        // Only a region hit produces two indicators; the first-character fallback is a single code
        // point, so names without a hit come back unchanged.
        if (NodeRegionFlag.Rules.FLAG.matcher(flag).matches()) {
            // 名里已有旗帜:原位替换为识别出的旗帜。
            Matcher existing = NodeRegionFlag.Rules.FLAG.matcher(name);
            // The first flag anywhere in the name is replaced, even one that sits after the region
            // hit.
            if (existing.find()) {
                int s = existing.start();
                int e = existing.end();
                return name.substring(0, s) + flag + name.substring(e);
            }
            // 开头只有单个区域指示符:替换掉它。
            int cp = name.codePointAt(0);
            // 0x1F1E6 to 0x1F1FF is the 26-letter indicator range; charCount is 2 for these
            // supplementary code points, so both UTF-16 units are cut. The name is non-empty here
            // because a region hit needs at least one character.
            if (cp >= 0x1F1E6 && cp <= 0x1F1FF) {
                return flag + name.substring(Character.charCount(cp));
            }
        }
        return name;
    }

    private static final class Rule {
        final String region;     // ISO 3166-1 alpha-2 (uppercase)
        final Pattern pattern;

        /**
         * The rewrite affects only a two-uppercase-letter alternative directly after "(?:".
         * "(?:HK|Hong\s*Kong)" becomes "(?:(?-i:HK)|Hong\s*Kong)", so "hk" stops matching while
         * "hong kong" still does; in "(?:UK|GB|...)" only UK is wrapped.
         */
        Rule(String region, String source) {
            this.region = region;
            // Without UNICODE_CASE only ASCII letters fold. The [A-Za-z] guards let digits and
            // symbols touch a code, so "HK01" matches HK but "HKG" does not. Two-letter codes
            // match in upper case only, so words such as "in" or "to" name no region.
            this.pattern = Pattern.compile(source.replaceAll("\\(\\?:([A-Z]{2})\\|", "(?:(?-i:$1)|"),
                    Pattern.CASE_INSENSITIVE);
        }
    }

    /**
     * Holder class: ALL and FLAG are built the first time Rules is touched, not when
     * NodeRegionFlag loads. The JVM runs class initialization once and makes other threads wait
     * for it, so the rules are never built twice.
     */
    private static final class Rules {
        static final Rule[] ALL = buildRules();
        // 两个连续的区域指示符即一面旗帜。
        static final Pattern FLAG = Pattern.compile("[\\x{1F1E6}-\\x{1F1FF}]{2}");
    }

    /**
     * List order is tie priority: the Taiwan rule, then the keyword table, then one rule per ISO
     * code. Regions already in the table get a second ISO rule later, which wins only when its own
     * names hit strictly earlier.
     */
    private static Rule[] buildRules() {
        java.util.ArrayList<Rule> list = new java.util.ArrayList<>();
        // 台湾:地名与运营商排在最前,同位置命中时归台湾。
        list.add(new Rule("TW", "台湾|台灣|臺灣|台北|臺北|新北|桃园|桃園|台中|臺中|台南|臺南|高雄|基隆|新竹|苗栗|彰化"
                + "|南投|云林|雲林|嘉义|嘉義|屏东|屏東|宜兰|宜蘭|花莲|花蓮|台东|臺東|澎湖|金门|金門|马祖|馬祖"
                + "|中华电信|中華電信|HiNet|台湾大哥大|台灣大哥大|远传|遠傳|台湾之星|台灣之星|亚太电信|亞太電信"
                + "|台湾固网|台灣固網|中华民国|中華民國"
                + "|(?<![A-Za-z])(?:TW|Taiwan|Taipei|ROC|TWN)(?![A-Za-z])"));

        // 区域关键词:中文名与地名、英文名或代码(两侧不接字母)、旗帜 emoji。
        list.add(new Rule("CN", "中国|中國|大陆|大陸|北京|上海|广州|深圳|(?<![A-Za-z])(?:CN|China)(?![A-Za-z])"));
        list.add(new Rule("HK", "香港|(?<![A-Za-z])(?:HK|Hong\\s*Kong)(?![A-Za-z])|\uD83C\uDded\uD83C\uddf0"));
        list.add(new Rule("MO", "澳门|澳門|(?<![A-Za-z])(?:MO|Macau|Macao)(?![A-Za-z])|\uD83C\uDDF2\uD83C\uDDF4"));
        list.add(new Rule("JP", "日本|东京|東京|大阪|(?<![A-Za-z])(?:JP|Japan|Tokyo)(?![A-Za-z])|\uD83C\uDDEF\uD83C\uDDF5"));
        list.add(new Rule("US", "美国|美國|洛杉矶|洛杉磯|(?<![A-Za-z])(?:US|USA|United\\s*States)(?![A-Za-z])|\uD83C\uDDFA\uD83C\uDDF8"));
        list.add(new Rule("SG", "新加坡|狮城|獅城|(?<![A-Za-z])(?:SG|Singapore)(?![A-Za-z])|\uD83C\uDDF8\uD83C\uDDEC"));
        list.add(new Rule("KR", "韩国|韓國|首尔|首爾|(?<![A-Za-z])(?:KR|Korea|Seoul)(?![A-Za-z])|\uD83C\uDDF0\uD83C\uDDF7"));
        list.add(new Rule("GB", "英国|英國|伦敦|倫敦|(?<![A-Za-z])(?:UK|GB|Britain|London)(?![A-Za-z])|\uD83C\uDDEC\uD83C\uDDE7"));
        list.add(new Rule("DE", "德国|德國|(?<![A-Za-z])(?:DE|Germany)(?![A-Za-z])|\uD83C\uDDE9\uD83C\uDDEA"));
        list.add(new Rule("FR", "法国|法國|巴黎|(?<![A-Za-z])(?:FR|France|Paris)(?![A-Za-z])|\uD83C\uDDEB\uD83C\uDDF7"));
        list.add(new Rule("CA", "加拿大|(?<![A-Za-z])(?:CA|Canada)(?![A-Za-z])|\uD83C\uDDE8\uD83C\uDDE6"));
        list.add(new Rule("AU", "澳大利亚|澳大利亞|澳洲|(?<![A-Za-z])(?:AU|Australia)(?![A-Za-z])|\uD83C\uDDE6\uD83C\uDDFA"));
        list.add(new Rule("RU", "俄罗斯|俄羅斯|(?<![A-Za-z])(?:RU|Russia)(?![A-Za-z])|\uD83C\uDDF7\uD83C\uDDFA"));
        list.add(new Rule("IN", "印度(?!尼)|(?<![A-Za-z])(?:IN|India)(?![A-Za-z])|\uD83C\uDDEE\uD83C\uDDF3")); // 排除印尼
        list.add(new Rule("NL", "荷兰|荷蘭|阿姆斯特丹|(?<![A-Za-z])(?:NL|Netherlands|Amsterdam)(?![A-Za-z])|\uD83C\uDDF3\uD83C\uDDF1"));
        list.add(new Rule("TR", "土耳其|(?<![A-Za-z])(?:TR|Turkey|Türkiye)(?![A-Za-z])|\uD83C\uDDF9\uD83C\uDDF7"));
        list.add(new Rule("TH", "泰国|泰國|曼谷|(?<![A-Za-z])(?:TH|Thailand|Bangkok)(?![A-Za-z])|\uD83C\uDDF9\uD83C\uDDED"));
        list.add(new Rule("VN", "越南|(?<![A-Za-z])(?:VN|Vietnam)(?![A-Za-z])|\uD83C\uDDFB\uD83C\uDDF3"));
        list.add(new Rule("MY", "马来西亚|馬來西亞|(?<![A-Za-z])(?:MY|Malaysia)(?![A-Za-z])|\uD83C\uDDF2\uD83C\uDDFE"));
        list.add(new Rule("ID", "印度尼西亚|印度尼西亞|印尼|(?<![A-Za-z])(?:ID|Indonesia)(?![A-Za-z])|\uD83C\uDDEE\uD83C\uDDE9"));
        list.add(new Rule("PH", "菲律宾|菲律賓|(?<![A-Za-z])(?:PH|Philippines)(?![A-Za-z])|\uD83C\uDDF5\uD83C\uDDED"));
        list.add(new Rule("NZ", "新西兰|新西蘭|紐西蘭|(?<![A-Za-z])(?:NZ|New\\s*Zealand)(?![A-Za-z])|\uD83C\uDDF3\uD83C\uDDFF"));
        list.add(new Rule("BR", "巴西|(?<![A-Za-z])(?:BR|Brazil)(?![A-Za-z])|\uD83C\uDDE7\uD83C\uDDF7"));
        list.add(new Rule("AR", "阿根廷|(?<![A-Za-z])(?:AR|Argentina)(?![A-Za-z])|\uD83C\uDDE6\uD83C\uDDF7"));
        list.add(new Rule("MX", "墨西哥|(?<![A-Za-z])(?:MX|Mexico)(?![A-Za-z])|\uD83C\uDDF2\uD83C\uDDFD"));
        list.add(new Rule("ZA", "南非|(?<![A-Za-z])(?:ZA|South\\s*Africa)(?![A-Za-z])|\uD83C\uDDFF\uD83C\uDDE6"));
        list.add(new Rule("AE", "阿联酋|阿聯酋|迪拜|(?<![A-Za-z])(?:AE|UAE|Dubai)(?![A-Za-z])|\uD83C\uDDE6\uD83C\uDDEA"));
        list.add(new Rule("IT", "意大利|義大利|(?<![A-Za-z])(?:IT|Italy)(?![A-Za-z])|\uD83C\uDDEE\uD83C\uDDF9"));
        list.add(new Rule("ES", "西班牙|(?<![A-Za-z])(?:ES|Spain)(?![A-Za-z])|\uD83C\uDDEA\uD83C\uDDF8"));
        list.add(new Rule("PT", "葡萄牙|(?<![A-Za-z])(?:PT|Portugal)(?![A-Za-z])|\uD83C\uDDF5\uD83C\uDDF9"));
        list.add(new Rule("CH", "瑞士|(?<![A-Za-z])(?:CH|Switzerland)(?![A-Za-z])|\uD83C\uDDE8\uD83C\uDDED"));
        list.add(new Rule("SE", "瑞典|(?<![A-Za-z])(?:SE|Sweden)(?![A-Za-z])|\uD83C\uDDF8\uD83C\uDDEA"));
        list.add(new Rule("NO", "挪威|(?<![A-Za-z])(?:NO|Norway)(?![A-Za-z])|\uD83C\uDDF3\uD83C\uDDF4"));
        list.add(new Rule("FI", "芬兰|芬蘭|(?<![A-Za-z])(?:FI|Finland)(?![A-Za-z])|\uD83C\uDDEB\uD83C\uDDEE"));
        list.add(new Rule("DK", "丹麦|丹麥|(?<![A-Za-z])(?:DK|Denmark)(?![A-Za-z])|\uD83C\uDDE9\uD83C\uDDF0"));
        list.add(new Rule("PL", "波兰|波蘭|(?<![A-Za-z])(?:PL|Poland)(?![A-Za-z])|\uD83C\uDDF5\uD83C\uDDF1"));
        list.add(new Rule("UA", "乌克兰|烏克蘭|(?<![A-Za-z])(?:UA|Ukraine)(?![A-Za-z])|\uD83C\uDDFA\uD83C\uDDE6"));
        list.add(new Rule("IE", "爱尔兰|愛爾蘭|(?<![A-Za-z])(?:IE|Ireland)(?![A-Za-z])|\uD83C\uDDEE\uD83C\uDDEA"));
        list.add(new Rule("BE", "比利时|比利時|(?<![A-Za-z])(?:BE|Belgium)(?![A-Za-z])|\uD83C\uDDE7\uD83C\uDDEA"));
        list.add(new Rule("AT", "奥地利|奧地利|(?<![A-Za-z])(?:AT|Austria)(?![A-Za-z])|\uD83C\uDDE6\uD83C\uDDF9"));
        list.add(new Rule("IL", "以色列|(?<![A-Za-z])(?:IL|Israel)(?![A-Za-z])|\uD83C\uDDEE\uD83C\uDDF1"));
        list.add(new Rule("SA", "沙特|沙烏地|(?<![A-Za-z])(?:SA|Saudi\\s*Arabia)(?![A-Za-z])|\uD83C\uDDF8\uD83C\uDDE6"));

        // ISO 代码、英文名、简繁中文名覆盖全部 ISO 区域。
        for (String code : java.util.Locale.getISOCountries()) {
            // A locale with an empty language and the code as its country, used only to look up
            // display names.
            java.util.Locale country = new java.util.Locale("", code);
            // Pattern.quote makes display names match literally, so dots or parentheses in them
            // are not read as regex syntax. The code sits right after "(?:", so the constructor
            // makes it case-sensitive.
            String names = java.util.regex.Pattern.quote(country.getDisplayCountry(java.util.Locale.SIMPLIFIED_CHINESE))
                    + "|" + java.util.regex.Pattern.quote(country.getDisplayCountry(java.util.Locale.TRADITIONAL_CHINESE))
                    + "|(?<![A-Za-z])(?:" + code + "|" + java.util.regex.Pattern.quote(country.getDisplayCountry(java.util.Locale.ENGLISH))
                    + ")(?![A-Za-z])";
            list.add(new Rule(code, names));
        }
        return list.toArray(new Rule[0]);
    }

    /** 在低优先级后台线程预先编译整套规则,免首次识别时在调用线程上编译。 */
    public static void warmUp() {
        // 读取 Rules.ALL 即触发 Rules 类初始化。
        Thread thread = new Thread(() -> { int n = NodeRegionFlag.Rules.ALL.length; }, "jj-region-rules");
        // Minimum priority keeps the one-time compile behind UI work. Nothing waits on this
        // thread; an emblem call that arrives mid-build blocks on the same class initialization
        // instead of compiling a second set.
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

}
