package miveren.android.app.tools;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import galnofen.android.DefaultAppConfig;
import miveren.android.sdk.utils.AESEncryptor;

/**
 * Remakes the encrypted CSV assets from the plain ones in data/, with the app secret of DefaultAppConfig.
 * Usage: EncryptAssets <data-dir> <assets-dir>
 */
public class EncryptAssets {

    public static void main(String[] args) throws Exception {
        AESEncryptor encryptor = new AESEncryptor(new DefaultAppConfig().getAppSecret());
        for (File csv : new File(args[0]).listFiles((dir, name) -> name.endsWith(".csv"))) {
            String plain = new String(Files.readAllBytes(csv.toPath()), StandardCharsets.UTF_8);
            File out = new File(args[1], csv.getName());
            Files.write(out.toPath(), encryptor.encrypt(plain).getBytes(StandardCharsets.US_ASCII));
            System.out.println("Wrote " + out);
        }
    }
}
