import fr.ixvitix.securite.authapp.JetonAuthAppUtil;

import java.util.Arrays;
import java.util.List;

/**
 * Exemple : un jeton AuthApp et un jeton v3 créés pour app1 puis vérifiés.
 * Arguments : le dossier des clés (terminé par un séparateur) et le mot de passe de app1.p12.
 */
public class Exemple {

    public static void main(String[] args) throws Exception {
        String dossier = args[0];
        String passe = args[1];

        String jeton = JetonAuthAppUtil.genererJetonV2B64("app1", dossier, passe);
        System.out.println("AuthApp : " + JetonAuthAppUtil.validerJetonAuthAppB64(dossier, jeton));

        List<String> audiences = Arrays.asList("app2");
        String jwt = JetonAuthAppUtil.genererJetonV3(audiences, true, "app1", dossier, passe, "60");
        System.out.println("v3 : " + JetonAuthAppUtil.validerJetonV3(true, audiences, jwt, dossier));
    }
}
