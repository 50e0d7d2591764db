/*
 * Checks a SHA256withRSA signature over a string against the public key of an X.509 certificate
 * embedded as Base64 text. verifySigning gets the key from generatePublicKey, which decodes the
 * text from getCertificateData with Android's Base64 and parses it through CertificateFactory. The
 * UTF-8 bytes of the data and the Base64-decoded signature then go to java.security.Signature. The
 * certificate is parsed again on every call, and no state is kept between calls.
 */
package io.rollout.security;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

public class SignatureVerifier {



    /**
     * Returns true when the signature matches the data under the certificate key and false on a
     * mismatch; setup problems surface as the declared checked exceptions.
     */
    public boolean verifySigning(String data , String signature) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, CertificateException {

       PublicKey publicKey = this.generatePublicKey();
       Signature sig = Signature.getInstance("SHA256withRSA");
       sig.initVerify(publicKey);
       // data is hashed as its UTF-8 bytes, so the signer must encode the text the same way.
       sig.update(data.getBytes(StandardCharsets.UTF_8));
       // Android's Base64.decode throws IllegalArgumentException on malformed input, which is not
       // among the declared exceptions.
       byte[] sigBytes = Base64.decode(signature, Base64.DEFAULT);
       return sig.verify(sigBytes);

    }

    private PublicKey generatePublicKey() throws  NoSuchAlgorithmException, CertificateException {

        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        String cert = getCertificateData();
        byte[] decoded = Base64.decode(cert, Base64.DEFAULT);
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        // The decoded bytes are read as one certificate, and only its public key is used.
        Certificate certificate = certFactory.generateCertificate(new ByteArrayInputStream(decoded));
        return certificate.getPublicKey();
    }

    /**
     * Supplies the certificate as one Base64 string for generatePublicKey to decode.
     */
    private String getCertificateData()
    {
        return "MIIDWDCCAkACCQDR039HDUMyzTANBgkqhkiG9w0BAQUFADBuMQswCQYDVQQHEwJjYTETMBEGA1UEChMKcm9sbG91dC5pbzERMA8GA1UECxMIc2VjdXJpdHkxFzAVBgNVBAMTDnd3dy5yb2xsb3V0LmlvMR4wHAYJKoZIhvcNAQkBFg9leWFsQHJvbGxvdXQuaW8wHhcNMTQwODE4MDkzNjAyWhcNMjQwODE1MDkzNjAyWjBuMQswCQYDVQQHEwJjYTETMBEGA1UEChMKcm9sbG91dC5pbzERMA8GA1UECxMIc2VjdXJpdHkxFzAVBgNVBAMTDnd3dy5yb2xsb3V0LmlvMR4wHAYJKoZIhvcNAQkBFg9leWFsQHJvbGxvdXQuaW8wggEiMA0GCSqGSIb3DQEBAQUAA4IBDwAwggEKAoIBAQDq8GMRFLyaQVDEdcHlYm7NnGrAqhLP2E/27W21yTQein7r8FOT/7jJ0PLpcGLw/3zDT5wzIJ3OtFy4HWre2hn7wmt+bI+bbS/9kKrmqkpjAj1+PwnB4lhEad27lolMCuz5purqi209k7q51IMdfq0/Ot7P/Bmp+LBNs2F4jMsPYxZUUYkVTAmPqgnwxuWoJZan/OGNjtj9OGg8eOcOfcyxC4GDR/Yail+kht4I/HHesSXVukqXntsbdgnXKFkX682TuFPc3pd8ly+6N6OSWpbNV8UmEVZygnxWT3vxBT2TWvFexbW52KOFY91wIkjt+IPEMPJBPPDiN9J2nuttvfMpAgMBAAEwDQYJKoZIhvcNAQEFBQADggEBAIXrD6YsIhZa6fYDAR8huP0V3BRwMKjeLGLCXLzvuPaoQGDhn4RJNgz3leNcomIkV/AwneeS9BXgBAcEKjNeLD+nW58RSRnAfxDT5cUtQgIeR6dFmEK05u+8j/cK3VO410xr0taNMbmJfEn07WjfCdcJS3hsGJuVmEUC85KYznbIcafQMGklLYArXYVnR3XKqzxcLohSPX99weujH5wt78Zy3pXxuYCDETwhgcCYCQaZz7mpvtSOub3JQT+Ir5cBSdyI1oPI2dIamUL5+ntTyll/1rbYj83qREw8PKA9Q0KIIgfpggy19TS9zknwOLz44wRdLyT2tFoaiRqHvm6JKaA=";
    }

}
