/*
 * Checks MessageUtil through MiniMessage serialisation: legacy &-codes, &#RRGGBB and &x hex
 * colours become tags, letters turn into small capitals, italics are switched off, and
 * placeholders and braces pass through untouched.
 */
package im.aloweeed;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.kyori.adventure.text.minimessage.MiniMessage;

import org.junit.jupiter.api.Test;

final class MessageUtilTest {
    private static String rendered(String text) {
        return MiniMessage.miniMessage().serialize(MessageUtil.component(text));
    }

    @Test
    void legacyAndHexColoursSmallCapitalsAndNoItalics() {
        assertEquals("ᴀʙᴄ", MessageUtil.toSmall("abc"));
        assertEquals("<!italic><green>ʜɪ <bold>ʙᴏʟᴅ", rendered("&aHi &lBold&r"));
        assertEquals("<!italic><#ff00aa>ʜᴇx", rendered("&#FF00aaHex"));
        assertEquals("<!italic><#ff0000>ʀᴇᴅ", rendered("&x&f&f&0&0&0&0Red"));
        assertEquals("<!italic><gold>ʜиᴋ %rbxtituls_title% {x}", rendered("<gold>Ник %rbxtituls_title% {x}"));
    }
}
