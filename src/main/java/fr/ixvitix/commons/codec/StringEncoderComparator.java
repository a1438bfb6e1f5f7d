package fr.ixvitix.commons.codec;

import java.util.Comparator;

/**
 * StringEncoderComparator compartive des éléments d'un codage d'un autre codage.
 *
 */
@SuppressWarnings("unchecked")
public class StringEncoderComparator implements Comparator {

    /**
     * Constructeur sans encodeur.
     */
    public StringEncoderComparator() {
        this.stringEncoder = null;
    }

    /**
     * 
     * @param stringEncoder L'encodeur utilisé pour la comparaison
     */
    public StringEncoderComparator(StringEncoder stringEncoder) {
        this.stringEncoder = stringEncoder;
    }

    /**
     * The StringEncoder used by this comparator.
     */
    private final StringEncoder stringEncoder;

    /**
     * Compare two Objects according to the StringEncoder.
     *
     * @param o1 "Object" to compare
     * @param o2 "Object" to compare
     * @return the comparison of the encoded values, 0 if encoding fails.
     */
    @Override
    public int compare(final Object o1, final Object o2) {

        // Both values are encoded and the results cast to Comparable. An EncoderException from
        // either makes the two objects compare as equal (0).
        int compareCode = 0;

        try {
            final Comparable s1 = (Comparable) this.stringEncoder.encode(o1);
            final Comparable s2 = (Comparable) this.stringEncoder.encode(o2);
            compareCode = s1.compareTo(s2);
        } catch (final EncoderException ee) {
            compareCode = 0;
        }
        return compareCode;
    }
}
