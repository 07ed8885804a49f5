/*
 * Keeps the fixed table of emoticon texts and their drawable resources, and builds two lookups
 * from it when the class loads. The first maps exact text to a resource id; the second is one
 * regular expression whose group 1 matches any emoticon. Each Emoticon compiles its own text as a
 * literal pattern, and the static block joins those patterns as alternatives in table order.
 * Callers find emoticons in text with emoticonPattern, then resolve the matched text with
 * getIconResource, which succeeds only for texts that are keys of the map.
 */
package app.chat.ui;

import com.netlive.pbx.R;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Emoticon look up class.
 */
public class Emoticons {

    /**
     * Several texts share one drawable, e.g. "<lol>" and "<LOL>" both give ic_emot_1. Order
     * matters for the combined pattern: at one start position the regex takes the first
     * alternative in this order that matches, not the longest.
     */
    public static final Emoticon[] emoticonList = {
            new Emoticon("<lol>", R.drawable.ic_emot_1),
            new Emoticon("<LOL>", R.drawable.ic_emot_1),
            new Emoticon(";-)", R.drawable.ic_emot_2),
            new Emoticon(";)", R.drawable.ic_emot_2),
            new Emoticon("8-)", R.drawable.ic_emot_3),
            new Emoticon("8)", R.drawable.ic_emot_3),
            new Emoticon("<bigeyes>", R.drawable.ic_emot_3),
            new Emoticon(";-P", R.drawable.ic_emot_4),
            new Emoticon(";P", R.drawable.ic_emot_4),
            new Emoticon(";-p", R.drawable.ic_emot_4),
            new Emoticon(";p", R.drawable.ic_emot_4),
            new Emoticon(";-D", R.drawable.ic_emot_5),
            new Emoticon(";D", R.drawable.ic_emot_5),
            new Emoticon(";-d", R.drawable.ic_emot_5),
            new Emoticon(";d", R.drawable.ic_emot_5),
            new Emoticon("B-|", R.drawable.ic_emot_6),
            new Emoticon("B|", R.drawable.ic_emot_6),
            new Emoticon("B-D", R.drawable.ic_emot_7),
            new Emoticon("BD", R.drawable.ic_emot_7),
            new Emoticon(":-o", R.drawable.ic_emot_8),
            new Emoticon(":o", R.drawable.ic_emot_8),
            new Emoticon(":-O", R.drawable.ic_emot_8),
            new Emoticon(":O", R.drawable.ic_emot_8),
            new Emoticon("O.o", R.drawable.ic_emot_9),
            new Emoticon("o.O", R.drawable.ic_emot_9),
            new Emoticon("X-D", R.drawable.ic_emot_10),
            new Emoticon("XD", R.drawable.ic_emot_10),
            new Emoticon("x-D", R.drawable.ic_emot_10),
            new Emoticon("xD", R.drawable.ic_emot_10),
            new Emoticon(":-*", R.drawable.ic_emot_11),
            new Emoticon(":*", R.drawable.ic_emot_11),
            new Emoticon(":-@", R.drawable.ic_emot_12),
            new Emoticon(":@", R.drawable.ic_emot_12),
            new Emoticon("<love>", R.drawable.ic_emot_13),
            new Emoticon("($)", R.drawable.ic_emot_14),
            new Emoticon("<dollars>", R.drawable.ic_emot_14),
            new Emoticon("(*)", R.drawable.ic_emot_15),
            new Emoticon("<stars>", R.drawable.ic_emot_15),
            new Emoticon(">:o", R.drawable.ic_emot_16),
            new Emoticon(">:-o", R.drawable.ic_emot_16),
            new Emoticon(">:O", R.drawable.ic_emot_16),
            new Emoticon(">:-O", R.drawable.ic_emot_16),
            new Emoticon("B->", R.drawable.ic_emot_17),
            new Emoticon("B>", R.drawable.ic_emot_17),
            new Emoticon("=P", R.drawable.ic_emot_18),
            new Emoticon("=p", R.drawable.ic_emot_18),
            new Emoticon("<3", R.drawable.ic_emot_19),
            new Emoticon("<hearts>", R.drawable.ic_emot_19),
            new Emoticon(":-)", R.drawable.ic_emot_20),
            new Emoticon(":)", R.drawable.ic_emot_20),
            new Emoticon("<omg>", R.drawable.ic_emot_21),
            new Emoticon(":-(", R.drawable.ic_emot_22),
            new Emoticon(":(", R.drawable.ic_emot_22),
            new Emoticon("<smoking>", R.drawable.ic_emot_23),
            new Emoticon(":'-(", R.drawable.ic_emot_24),
            new Emoticon(":'(", R.drawable.ic_emot_24),
            new Emoticon(":-x", R.drawable.ic_emot_25),
            new Emoticon(":x", R.drawable.ic_emot_25),
            new Emoticon(":-X", R.drawable.ic_emot_25),
            new Emoticon(":X", R.drawable.ic_emot_25),
            new Emoticon("=D", R.drawable.ic_emot_26),
            new Emoticon(">:-)", R.drawable.ic_emot_27),
            new Emoticon(">:)", R.drawable.ic_emot_27),
            new Emoticon(":-|", R.drawable.ic_emot_28),
            new Emoticon(":|", R.drawable.ic_emot_28),
            new Emoticon(":-P", R.drawable.ic_emot_29),
            new Emoticon(":P", R.drawable.ic_emot_29),
            new Emoticon(":-p", R.drawable.ic_emot_29),
            new Emoticon(":p", R.drawable.ic_emot_29),
            new Emoticon("8-*", R.drawable.ic_emot_30),
            new Emoticon("8*", R.drawable.ic_emot_30),
            new Emoticon("<search>", R.drawable.ic_emot_31),
            new Emoticon("B-)", R.drawable.ic_emot_32),
            new Emoticon("B)", R.drawable.ic_emot_32),
            new Emoticon(":-<", R.drawable.ic_emot_33),
            new Emoticon(":<", R.drawable.ic_emot_33),
            new Emoticon(">:-D", R.drawable.ic_emot_34),
            new Emoticon(">:D", R.drawable.ic_emot_34),
            new Emoticon(":-D", R.drawable.ic_emot_35),
            new Emoticon(":D", R.drawable.ic_emot_35),
            new Emoticon("<ayfkm>", R.drawable.ic_emot_36),
            new Emoticon("$-D", R.drawable.ic_emot_37),
            new Emoticon("$D", R.drawable.ic_emot_37),
            new Emoticon("|-O", R.drawable.ic_emot_38),
            new Emoticon("|O", R.drawable.ic_emot_38),
            new Emoticon("<tired>", R.drawable.ic_emot_38),
            new Emoticon(":->", R.drawable.ic_emot_39),
            new Emoticon(":>", R.drawable.ic_emot_39),
            new Emoticon("<mustache>", R.drawable.ic_emot_40),
            new Emoticon("<santa>", R.drawable.ic_emot_41),
            new Emoticon("x_x", R.drawable.ic_emot_42),
            new Emoticon("<dead>", R.drawable.ic_emot_42),
            new Emoticon("<reindeer>", R.drawable.ic_emot_43),
            new Emoticon(":-F", R.drawable.ic_emot_44),
            new Emoticon(":F", R.drawable.ic_emot_44),
            new Emoticon("O:-)", R.drawable.ic_emot_45),
            new Emoticon("O:)", R.drawable.ic_emot_45),
            new Emoticon("<sweat>", R.drawable.ic_emot_46),
            new Emoticon(":-]", R.drawable.ic_emot_47),
            new Emoticon(":]", R.drawable.ic_emot_47),
            new Emoticon("<clover>", R.drawable.ic_emot_48),
            new Emoticon("<sun>", R.drawable.ic_emot_49),
            new Emoticon("<flower>", R.drawable.ic_emot_50),
            new Emoticon("<bear>", R.drawable.ic_emot_51),
            new Emoticon("<clown>", R.drawable.ic_emot_52)
    };

    public static final Map<String, Integer> emoticonMap;
    public static final Pattern emoticonPattern;

    static {
        // Keys are the exact, case-sensitive texts; if a text appeared twice, the later entry
        // would overwrite the earlier one.
        emoticonMap = new HashMap<String, Integer>(Emoticons.emoticonList.length);
        for (Emoticon e : Emoticons.emoticonList) {
            Emoticons.emoticonMap.put(e.getText(), e.iconRes);
        }

        int i, last;
        // Builds "((?:p0)|(?:p1)|...)". Each literal pattern is wrapped in a non-capturing group,
        // so only the outer group is group 1, and a bar goes between items but not after the last.
        // With the table [";)", ":)"] this gives "((?:\Q;)\E)|(?:(?<!mailto)\Q:)\E))". An empty
        // table would give "()", which matches empty text at every position.
        StringBuffer patternString = new StringBuffer(512);
        patternString.append("(");
        last = Emoticons.emoticonList.length - 1;
        for (i = 0; i <= last; i += 1) {
            patternString.append(String.format("(?:%s)", Emoticons.emoticonList[i].pattern.pattern()));
            if (i < last) {
                patternString.append("|");
            }
        }
        patternString.append(")");
        emoticonPattern = Pattern.compile(patternString.toString());
    }

    /**
     * Matching is exact, so "<Lol>" throws while "<lol>" and "<LOL>" resolve. EmoticonImageGetter
     * catches this throw for unknown texts.
     */
    public static synchronized int getIconResource(String text) {
        if (!emoticonMap.containsKey(text)) {
            throw new IllegalArgumentException("Icon not found for emot string: " + text);
        }
        return emoticonMap.get(text);
    }

    /**
     * Returns the shared array itself, not a copy; writing into it would change the table but not
     * the map or pattern already built.
     */
    public static synchronized Emoticon[] getEmoticons() {
        return Emoticons.emoticonList;
    }

    /**
     * Emoticon object, contains resource id of the emoticon and matcher pattern for a certain emoticon text .
     */
    public static class Emoticon {

        public int iconRes;
        /**
         * Literal pattern for text, possibly preceded by the mailto lookbehind; the static block
         * joins these into emoticonPattern.
         */
        public Pattern pattern;
        public String text;

        public Emoticon(String _text, int _icon) {
            // \Q...\E quotes the text, so characters such as ')', '*', '$', '|' and '.' in
            // emoticons match literally.
            String t = String.format("\\Q%s\\E", _text);
            this.text = _text;
            this.iconRes = _icon;

            // emoticons starting with ':' must not match right after "mailto"
            if (_text.startsWith(":") &&
                    (t.indexOf(":") - 2) > -1) {
                // In the quoted form the first ':' sits at index 2, right after "\Q", so the
                // lookbehind goes in at index 0, before the quote. For example ":-)" becomes
                // "(?<!mailto)\Q:-)\E". Texts such as ">:o" do not start with ':' and get no
                // lookbehind.
                StringBuilder b = new StringBuilder(t);
                b.insert(t.indexOf(":") - 2, "(?<!mailto)");
                t = b.toString();
            }

            this.pattern = Pattern.compile(t);
        }

        public String getText() {
            return this.text;
        }

        @Override
        public String toString() {
            // Gives the raw, unquoted text, so printing an Emoticon shows the emoticon itself.
            return this.text;
        }
    }
}
