package fr.ixvitix.commons.codec.binary;

/**
 * Base64 : encodage et décodage Base64, confiés à commons-codec.
 *
 */
public class Base64 {

    /**
     * Encode des octets en Base64.
     *
     * @param binaryData Les octets à encoder
     * @return Les octets encodés en Base64
     */
    public static byte[] encodeBase64(byte[] binaryData) {
        return org.apache.commons.codec.binary.Base64.encodeBase64(binaryData);
    }

    /**
     * Décode des octets Base64.
     *
     * @param base64Data Les octets Base64 à décoder
     * @return Les octets décodés
     */
    public static byte[] decodeBase64(byte[] base64Data) {
        return org.apache.commons.codec.binary.Base64.decodeBase64(base64Data);
    }
}
