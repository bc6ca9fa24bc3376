/*
 * Checks KeywordIdentifier's char-by-char matching. evaluate returns the index of the keyword that
 * the given char completes, else -1, and reset drops a partial match.
 */
package eneter.messaging.dataprocessing.serializing;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KeywordIdentifierTest {

    /**
     * Returns only the result of the last char, or -1 when the text is empty.
     */
    private static int feed(KeywordIdentifier identifier, String text) {
        int result = -1;
        for (char ch : text.toCharArray()) {
            result = identifier.evaluate(ch);
        }
        return result;
    }

    @Test
    public void returnsTheIndexOfTheKeywordTheCharCompletes() {
        KeywordIdentifier identifier = new KeywordIdentifier(new String[]{"int", "long"});
        assertEquals(-1, identifier.evaluate('l'));
        assertEquals(-1, identifier.evaluate('o'));
        assertEquals(-1, identifier.evaluate('n'));
        // The 'g' completes "long", which is index 1 in the keyword array.
        assertEquals(1, identifier.evaluate('g'));
        assertEquals(0, feed(identifier, "int"));
        // A completed keyword starts over, and a stray char drops the partial match.
        assertEquals(-1, feed(identifier, "inxt"));
    }

    @Test
    public void resetDropsAPartialMatch() {
        KeywordIdentifier identifier = new KeywordIdentifier(new String[]{"int"});
        feed(identifier, "in");
        identifier.reset();
        // Because reset dropped "in", a lone 't' completes nothing.
        assertEquals(-1, identifier.evaluate('t'));
        assertEquals(0, feed(identifier, "int"));
    }
}
