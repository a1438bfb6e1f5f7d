package fr.ixvitix.securite;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Clés et paramètres des tests, créés à l'exécution sous target/ avec le keytool du JDK : aucune clé n'est livrée.
 */
public final class Cles {

    public static final String PASSE = "secret1";

    private static Path dossier;

    private Cles() {
    }

    /**
     * Dossier de clés (terminé par un séparateur) : app1 et app2 (.p12 et .crt, CN = id, mot de passe PASSE).
     */
    public static synchronized String dossier() throws Exception {
        if (dossier == null) {
            dossier = Files.createTempDirectory(Paths.get("target"), "cles");
            for (String app : new String[] {"app1", "app2"}) {
                keytool("-genkeypair", "-alias", app, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + app,
                        "-storetype", "PKCS12", "-keystore", app + ".p12", "-storepass", PASSE, "-keypass", PASSE);
                keytool("-exportcert", "-rfc", "-alias", app, "-keystore", app + ".p12", "-storepass", PASSE,
                        "-file", app + ".crt");
            }
        }
        return dossier.toString() + File.separator;
    }

    /**
     * Keystore JCEKS tenant une clé AES sous l'alias donné.
     */
    public static String jceks(String alias) throws Exception {
        dossier();
        keytool("-genseckey", "-alias", alias, "-keyalg", "AES", "-keysize", "128", "-storetype", "JCEKS",
                "-keystore", alias + ".jceks", "-storepass", PASSE, "-keypass", PASSE);
        return dossier.resolve(alias + ".jceks").toString();
    }

    /**
     * Fichier de paramètres écrit dans un dossier temporaire, à partir de lignes "clef=valeur".
     */
    public static String proprietes(String... lignes) throws IOException {
        Path fichier = Files.createTempFile(Paths.get("target"), "conf", ".properties");
        Files.write(fichier, String.join("\n", lignes).getBytes(StandardCharsets.UTF_8));
        return fichier.toString();
    }

    private static void keytool(String... args) throws Exception {
        String[] commande = new String[args.length + 1];
        commande[0] = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        System.arraycopy(args, 0, commande, 1, args.length);
        File journal = dossier.resolve("keytool.log").toFile();
        Process p = new ProcessBuilder(commande).directory(dossier.toFile()).redirectErrorStream(true)
                .redirectOutput(journal).start();
        if (p.waitFor() != 0) {
            throw new IOException("keytool : " + new String(Files.readAllBytes(journal.toPath()), StandardCharsets.UTF_8));
        }
    }
}
