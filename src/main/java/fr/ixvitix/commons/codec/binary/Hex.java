package fr.ixvitix.commons.codec.binary;

/**
 * Hex : encodage hexadécimal, confié à commons-codec.
 *
 */
public class Hex {

    /**
     * Encode des octets en chaine hexadécimale (minuscules).
     *
     * @param data Les octets à encoder
     * @return La chaine hexadécimale
     */
    public static String encodeHexString(byte[] data) {
        return org.apache.commons.codec.binary.Hex.encodeHexString(data);
    }

    /**
     * Encode des octets en caractères hexadécimaux (minuscules).
     *
     * @param data Les octets à encoder
     * @return Les caractères hexadécimaux
     */
    public static char[] encodeHex(byte[] data) {
        return org.apache.commons.codec.binary.Hex.encodeHex(data);
    }
}
