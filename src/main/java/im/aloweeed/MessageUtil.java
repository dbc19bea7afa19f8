/*
 * Turns ampersand-coded text into Adventure components and sends them to command senders.
 * component() first runs text through toMiniMessage, which rewrites colour and format codes as
 * MiniMessage tags. It then runs toSmall, which swaps letters for small-capital look-alikes but
 * leaves tags and placeholders alone, and finally parses the result. The send methods apply
 * literal key replacements first, then PlaceholderAPI for players when the plugin reports it
 * enabled, and only then build the component.
 */
package im.aloweeed;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import me.clip.placeholderapi.PlaceholderAPI;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.TextDecoration;
import net.kyori.adventure.text.minimessage.MiniMessage;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public final class MessageUtil {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();
    private static final Pattern HEX_PATTERN = Pattern.compile("(?i)&#([0-9A-F]{6})");
    /**
     * Spigot-style hex: &x followed by six ampersand-prefixed digits, such as &x&f&f&0&0&a&a.
     */
    private static final Pattern LEGACY_HEX_PATTERN = Pattern.compile("(?i)&x(?:&[0-9A-F]){6}");
    private static final Pattern LEGACY_PATTERN = Pattern.compile("(?i)&([0-9A-FK-OR])");
    private static final Pattern STYLE_BOUNDARY = Pattern.compile("(?i)<(?!/?(?:gradient|rainbow)(?:[:>]))[^>]+>|&(?:#[A-F0-9]{6}|[0-9A-FK-OR])");

    private MessageUtil() {
    }

    public static Component component(String text) {
        // toMiniMessage must run before toSmall, because toSmall protects only one character after
        // an '&' but skips whole tags. Italic is switched off at the root, so text stays upright
        // unless a tag turns italic on.
        return MINI_MESSAGE.deserialize("<reset>" + toSmall(toMiniMessage(text == null ? "" : text)))
                .decoration(TextDecoration.ITALIC, false);
    }

    /**
     * The passes run in a fixed order. The long &x form goes first, since the single-code pass
     * would otherwise turn each &f inside it into a colour tag and leave the &x behind. Then comes
     * &#rrggbb, then single codes.
     */
    public static String toMiniMessage(String input) {
        Matcher legacyHex = LEGACY_HEX_PATTERN.matcher(input);
        StringBuffer hexBuffer = new StringBuffer();
        while (legacyHex.find()) {
            String sequence = legacyHex.group();
            StringBuilder hex = new StringBuilder(6);
            // The digits sit at each odd index from 3. In &x&f&f&0&0&a&a (length 14), indexes 3,
            // 5, 7, 9, 11 and 13 give ff00aa, which becomes <reset><#ff00aa>.
            for (int index = 3; index < sequence.length(); index += 2) {
                hex.append(sequence.charAt(index));
            }
            legacyHex.appendReplacement(hexBuffer, Matcher.quoteReplacement("<reset><#" + hex + ">"));
        }
        legacyHex.appendTail(hexBuffer);

        Matcher compactHex = HEX_PATTERN.matcher(hexBuffer.toString());
        String withHex = compactHex.replaceAll(match -> "<reset><#" + match.group(1) + ">");

        Matcher legacy = LEGACY_PATTERN.matcher(withHex);
        StringBuffer result = new StringBuffer();
        while (legacy.find()) {
            legacy.appendReplacement(result, Matcher.quoteReplacement(legacyTag(Character.toLowerCase(legacy.group(1).charAt(0)))));
        }
        legacy.appendTail(result);
        return result.toString();
    }

    /**
     * Colour codes emit <reset> before the colour, so a colour clears earlier formats, while k-o
     * only add a decoration. For example, &c&lHi becomes <reset><red><bold>Hi.
     */
    private static String legacyTag(char code) {
        return switch (code) {
            case '0' -> "<reset><black>";
            case '1' -> "<reset><dark_blue>";
            case '2' -> "<reset><dark_green>";
            case '3' -> "<reset><dark_aqua>";
            case '4' -> "<reset><dark_red>";
            case '5' -> "<reset><dark_purple>";
            case '6' -> "<reset><gold>";
            case '7' -> "<reset><gray>";
            case '8' -> "<reset><dark_gray>";
            case '9' -> "<reset><blue>";
            case 'a' -> "<reset><green>";
            case 'b' -> "<reset><aqua>";
            case 'c' -> "<reset><red>";
            case 'd' -> "<reset><light_purple>";
            case 'e' -> "<reset><yellow>";
            case 'f' -> "<reset><white>";
            case 'k' -> "<obfuscated>";
            case 'l' -> "<bold>";
            case 'm' -> "<strikethrough>";
            case 'n' -> "<underlined>";
            case 'o' -> "<italic>";
            case 'r' -> "<reset>";
            default -> "";
        };
    }

    /**
     * Null or blank text sends nothing. Placeholders are filled before parsing, so codes in a
     * placeholder's output are converted and small-capped too.
     */
    public static void send(CommandSender sender, String text) {
        if (text == null || text.isBlank()) return;
        String parsed = text;
        if (sender instanceof Player player && RBXTituls.get().isPlaceholderApiEnabled()) {
            parsed = PlaceholderAPI.setPlaceholders(player, parsed);
        }
        sender.sendMessage(component(parsed));
    }

    /**
     * Keys are replaced literally, not as regexes, in the map's iteration order and before
     * PlaceholderAPI runs. For example, {%id%: vip} turns Created %id% into Created vip.
     */
    public static void send(CommandSender sender, String text, Map<String, String> replacements) {
        String result = text;
        for (Map.Entry<String, String> entry : replacements.entrySet()) {
            result = result.replace(entry.getKey(), entry.getValue());
        }
        send(sender, result);
    }

    private static final Map<Character, Character> SMALL_CAPS = new HashMap<>();
    static {
        String plainAlphabet = "abcdefghijklmnopqrstuvwxyzабвгдеёжзийклмнопрстуфхцчшщъыьэюя";
        String smallAlphabet = "ᴀʙᴄᴅᴇꜰɢʜɪᴊᴋʟᴍɴᴏᴘꞯʀꜱᴛᴜᴠᴡxʏᴢᴀбʙᴦдᴇёжзийᴋᴫᴍʜᴏᴨᴘᴄᴛуфхцчшщъыьэюᴙ";
        // Characters are paired by position, so both alphabets must keep the same order and length
        // (59 each).
        for (int i = 0; i < plainAlphabet.length(); i++) {
            SMALL_CAPS.put(plainAlphabet.charAt(i), smallAlphabet.charAt(i));
        }
    }

    // Characters inside tags, placeholders and right after '&' are kept as they are.
    public static String toSmall(String text) {
        StringBuilder out = new StringBuilder(text.length());
        boolean inTag = false;
        boolean inPlaceholder = false;
        boolean inColor = false;
        // This is a single pass with three flags. '<' to '>' is a tag, '{' to '}' or a pair of '%'
        // is a placeholder, and '&' protects only the next character. Example: Hi %player_name%
        // becomes ʜɪ %player_name%.
        for (char c : text.toCharArray()) {
            if (c == '<') {
                inTag = true;
                out.append(c);
            } else if (c == '>') {
                inTag = false;
                out.append(c);
            } else if (c == '&') {
                inColor = true;
                out.append(c);
            } else if (inColor) {
                inColor = false;
                out.append(c);
            } else if (c == '{' || (c == '%' && !inPlaceholder)) {
                inPlaceholder = true;
                out.append(c);
            } else if (c == '}' || (c == '%' && inPlaceholder)) {
                inPlaceholder = false;
                out.append(c);
            } else if (inTag || inPlaceholder) {
                out.append(c);
            } else {
                // The lookup uses the lower-case letter, so H and h both give ʜ. Characters with
                // no entry keep their original case.
                out.append(SMALL_CAPS.getOrDefault(Character.toLowerCase(c), c));
            }
        }
        return out.toString();
    }

}
