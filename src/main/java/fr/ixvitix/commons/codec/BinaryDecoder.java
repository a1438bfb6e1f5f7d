package fr.ixvitix.commons.codec;

/**
 * BinaryDecoder classe de marquage pour les décodeurs binaires.
 *
 */
public interface BinaryDecoder extends Decoder {

    /**
     * Décode un tableau d'octets.
     * 
     * @param array Les octets à décoder
     * @return Les octets décodés
     * @throws DecoderException en cas d'erreur de décodage
     */
    byte[] decode(byte[] array) throws DecoderException;
}
