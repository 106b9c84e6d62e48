package de.calravex.app;

import android.util.Base64;

import com.jcraft.jsch.jbcrypt.BCrypt;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Writes Ed25519 keys in OpenSSH's own private key format ("openssh-key-v1"), which JSch can read
 * but not write. With a passphrase the private part is encrypted as OpenSSH does it: bcrypt KDF
 * (16 rounds) and aes256-ctr.
 */
final class OpenSshKeyWriter {

    private static final String TYPE = "ssh-ed25519";
    private static final int KDF_ROUNDS = 16;
    private static final int LINE = 70;

    private OpenSshKeyWriter() { }

    /** Generates a key pair, writes privPath and privPath.pub and returns the public key line. */
    static String generateEd25519(String privPath, String comment, String passphrase) throws Exception {
        KeyPair pair = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
        // X.509 ends with the 32-byte public key; PKCS#8 (v1) holds the 32-byte seed after a
        // 16-byte header.
        byte[] x509 = pair.getPublic().getEncoded();
        byte[] pub = Arrays.copyOfRange(x509, x509.length - 32, x509.length);
        byte[] seed = Arrays.copyOfRange(pair.getPrivate().getEncoded(), 16, 48);
        String text = comment == null ? "" : comment;
        boolean encrypt = passphrase != null && !passphrase.isEmpty();

        ByteArrayOutputStream pubBlob = new ByteArrayOutputStream();
        string(pubBlob, TYPE.getBytes(StandardCharsets.US_ASCII));
        string(pubBlob, pub);

        SecureRandom random = new SecureRandom();
        ByteArrayOutputStream secret = new ByteArrayOutputStream();
        int check = random.nextInt();
        uint32(secret, check);
        uint32(secret, check);
        string(secret, TYPE.getBytes(StandardCharsets.US_ASCII));
        string(secret, pub);
        byte[] both = new byte[64];
        System.arraycopy(seed, 0, both, 0, 32);
        System.arraycopy(pub, 0, both, 32, 32);
        string(secret, both);
        string(secret, text.getBytes(StandardCharsets.UTF_8));
        int block = encrypt ? 16 : 8;
        for (int pad = 1; secret.size() % block != 0; pad++) secret.write(pad);
        byte[] section = secret.toByteArray();

        ByteArrayOutputStream kdfOptions = new ByteArrayOutputStream();
        if (encrypt) {
            byte[] salt = new byte[16];
            random.nextBytes(salt);
            string(kdfOptions, salt);
            uint32(kdfOptions, KDF_ROUNDS);
            byte[] keyIv = new byte[48];
            new BCrypt().pbkdf(passphrase.getBytes(StandardCharsets.UTF_8), salt, KDF_ROUNDS, keyIv);
            Cipher aes = Cipher.getInstance("AES/CTR/NoPadding");
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(keyIv, 0, 32, "AES"),
                    new IvParameterSpec(keyIv, 32, 16));
            section = aes.doFinal(section);
        }

        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write("openssh-key-v1\0".getBytes(StandardCharsets.US_ASCII));
        string(file, (encrypt ? "aes256-ctr" : "none").getBytes(StandardCharsets.US_ASCII));
        string(file, (encrypt ? "bcrypt" : "none").getBytes(StandardCharsets.US_ASCII));
        string(file, kdfOptions.toByteArray());
        uint32(file, 1);
        string(file, pubBlob.toByteArray());
        string(file, section);

        String body = Base64.encodeToString(file.toByteArray(), Base64.NO_WRAP);
        StringBuilder pem = new StringBuilder("-----BEGIN OPENSSH PRIVATE KEY-----\n");
        for (int i = 0; i < body.length(); i += LINE) {
            pem.append(body, i, Math.min(body.length(), i + LINE)).append('\n');
        }
        pem.append("-----END OPENSSH PRIVATE KEY-----\n");
        File priv = new File(privPath);
        write(priv, pem.toString());
        // Only the owner may read the private key, as ssh insists.
        priv.setReadable(false, false);
        priv.setReadable(true, true);
        priv.setWritable(false, false);
        priv.setWritable(true, true);

        String line = TYPE + " " + Base64.encodeToString(pubBlob.toByteArray(), Base64.NO_WRAP)
                + (text.isEmpty() ? "" : " " + text);
        write(new File(privPath + ".pub"), line + "\n");
        return line;
    }

    private static void uint32(ByteArrayOutputStream out, int v) {
        out.write(v >>> 24);
        out.write(v >>> 16);
        out.write(v >>> 8);
        out.write(v);
    }

    private static void string(ByteArrayOutputStream out, byte[] data) throws IOException {
        uint32(out, data.length);
        out.write(data);
    }

    private static void write(File f, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
