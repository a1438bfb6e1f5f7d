/*
 * Checks that StringEncoderComparator orders two strings by their encoded forms, here using an
 * encoder that reverses text. It also checks that an encoder failure gives zero instead of an
 * exception.
 */
package fr.ixvitix.commons.codec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Comparaison à travers l'encodeur donné par l'appelant.
 */
class StringEncoderComparatorTest {

    /** Encodeur de l'appelant : renverse la chaine, refuse "x". */
    private static final StringEncoder INVERSE = new StringEncoder() {
        @Override
        public Object encode(Object source) throws EncoderException {
            return encode((String) source);
        }

        @Override
        public String encode(String source) throws EncoderException {
            if ("x".equals(source)) {
                throw new EncoderException("refusé");
            }
            return new StringBuilder(source).reverse().toString();
        }
    };

    @Test
    void compareLesValeursEncodees() {
        StringEncoderComparator comparateur = new StringEncoderComparator(INVERSE);
        // "ab" encodes to "ba" and "ba" encodes to "ab", so the comparison is between "ba" and
        // "ab", and it must be positive.
        assertTrue(comparateur.compare("ab", "ba") > 0);
        assertTrue(comparateur.compare("ba", "ab") < 0);
        // Encoding "x" throws, and the comparator is expected to report equality rather than pass
        // the exception on.
        assertEquals(0, comparateur.compare("x", "ab"));
    }
}
