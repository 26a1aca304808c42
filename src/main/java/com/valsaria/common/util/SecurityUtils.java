package com.valsaria.common.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.bouncycastle.asn1.ASN1BitString;
import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.asn1.pkcs.RSAPrivateKey;
import org.bouncycastle.asn1.sec.ECPrivateKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.util.io.pem.PemHeader;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

/**
 * Key store, key, certificate and TLS helpers.
 */
public class SecurityUtils {

	private static final String PEM_PRIVATE_KEY = "PRIVATE KEY";
	private static final String PEM_ENCRYPTED_PRIVATE_KEY = "ENCRYPTED PRIVATE KEY";
	private static final String PEM_RSA_PRIVATE_KEY = "RSA PRIVATE KEY";
	private static final String PEM_EC_PRIVATE_KEY = "EC PRIVATE KEY";

	private SecurityUtils() {
	}

	/**
	 * Registers the BouncyCastle provider, once.
	 */
	public static synchronized void loadBC() {
		// The check and the add happen under the class lock, so concurrent callers register the
		// provider only once.
		if (Security.getProvider(BouncyCastleProvider.PROVIDER_NAME) == null) {
			Security.addProvider(new BouncyCastleProvider());
		}
	}

	/**
	 * Loads a key store of the given type from the file. When there is no such file (or no file
	 * is named) an empty key store is returned, which the caller may fill and store to the file.
	 */
	public static KeyStore loadKeyStore(String file, String password, String type) throws Exception {
		KeyStore keyStore = KeyStore.getInstance(type);
		// A null password still loads the store, but its integrity is not checked.
		char[] passArray = password != null ? password.toCharArray() : null;
		if (file != null && new File(file).isFile()) {
			try (InputStream in = new FileInputStream(file)) {
				keyStore.load(in, passArray);
			}
		} else {
			// Loading from null creates an empty store. A KeyStore has to be loaded before any
			// entry can be read or set.
			keyStore.load(null, passArray);
		}
		return keyStore;
	}

	/**
	 * Key managers for the key entries of the key store, whose keys are protected by keyPassword.
	 */
	public static KeyManager[] getKeyManagers(KeyStore keyStore, String keyPassword) throws Exception {
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, keyPassword != null ? keyPassword.toCharArray() : null);
		return kmf.getKeyManagers();
	}

	/**
	 * Trust managers for the certificates of the trust store. With includeDefaultCAs the JVM's
	 * default trusted CAs are trusted as well. Without a trust store only the JVM's defaults are
	 * trusted.
	 */
	public static TrustManager[] getTrustManagers(KeyStore trustStore, boolean includeDefaultCAs) throws Exception {
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		// When the trust store is null, init(null) falls back to the JVM's default trust, whatever
		// includeDefaultCAs says.
		if (trustStore == null || !includeDefaultCAs) {
			tmf.init(trustStore);
			return tmf.getTrustManagers();
		}

		// A fresh in-memory store is filled instead, so the caller's trust store is left as it
		// was.
		KeyStore merged = KeyStore.getInstance(KeyStore.getDefaultType());
		merged.load(null, null);
		TrustManagerFactory defaultTmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		defaultTmf.init((KeyStore) null);
		int i = 0;
		for (TrustManager trustManager : defaultTmf.getTrustManagers()) {
			if (trustManager instanceof X509TrustManager) {
				for (X509Certificate cert : ((X509TrustManager) trustManager).getAcceptedIssuers()) {
					// The counter runs across all default trust managers so every alias is unique.
					// A repeated alias would replace the earlier entry.
					merged.setCertificateEntry("default-ca-" + i++, cert);
				}
			}
		}
		// For a key entry, getCertificate gives the first certificate of its chain, so key entries
		// add their own certificate as trusted.
		for (String alias : Collections.list(trustStore.aliases())) {
			Certificate cert = trustStore.getCertificate(alias);
			if (cert != null) {
				// The "truststore-" prefix keeps these aliases apart from the "default-ca-N" ones.
				merged.setCertificateEntry("truststore-" + alias, cert);
			}
		}
		tmf.init(merged);
		return tmf.getTrustManagers();
	}

	/**
	 * Builds an initialised SSLContext for the protocol from the key store (its password also
	 * protects the keys) and the optional trust store, both of the given type.
	 */
	public static SSLContext getSslContext(String keyStoreFile, String keyStorePassword, String trustStoreFile,
			String trustStorePassword, String type, String protocol) throws Exception {
		KeyStore keyStore = loadKeyStore(keyStoreFile, keyStorePassword, type);
		// The key store is always loaded. With a null key store file it is empty, so the context
		// has no client key.
		KeyStore trustStore = trustStoreFile != null ? loadKeyStore(trustStoreFile, trustStorePassword, type) : null;
		SSLContext sslContext = SSLContext.getInstance(protocol);
		// The key store password also unlocks the keys, so every key entry must share it. The
		// JVM's default CAs are always trusted here as well.
		sslContext.init(getKeyManagers(keyStore, keyStorePassword), getTrustManagers(trustStore, true), new SecureRandom());
		return sslContext;
	}

	/**
	 * Reads the first private key from PEM text: PKCS#8 ("PRIVATE KEY", "ENCRYPTED PRIVATE KEY"),
	 * PKCS#1 RSA or SEC1 EC keys, the latter two also in OpenSSL's legacy encrypted form. The
	 * password is used only when the key is encrypted. The public half is filled in where it can
	 * be derived from the private key (RSA, and EC keys that carry their public point); otherwise
	 * it is null.
	 */
	public static KeyPair getKeyPair(Reader reader, String password) throws Exception {
		loadBC();
		try (PemReader pemReader = new PemReader(reader)) {
			PemObject pemObject;
			// PEM objects of other types, such as certificates before the key, are skipped. Only
			// the first key is read.
			while ((pemObject = pemReader.readPemObject()) != null) {
				String type = pemObject.getType();
				if (PEM_PRIVATE_KEY.equals(type) || PEM_ENCRYPTED_PRIVATE_KEY.equals(type)
						|| PEM_RSA_PRIVATE_KEY.equals(type) || PEM_EC_PRIVATE_KEY.equals(type)) {
					PrivateKeyInfo keyInfo = toPrivateKeyInfo(pemObject, password);
					// A null result means no key converter exists for the algorithm. It becomes an
					// exception naming the algorithm's OID.
					PrivateKey privateKey = BouncyCastleProvider.getPrivateKey(keyInfo);
					if (privateKey == null) {
						throw new IllegalArgumentException("Unsupported private key algorithm: "
								+ keyInfo.getPrivateKeyAlgorithm().getAlgorithm().getId());
					}
					return new KeyPair(derivePublicKey(keyInfo, privateKey), privateKey);
				}
			}
		}
		// Also reached on empty input.
		throw new IllegalArgumentException("No private key found in the PEM data");
	}

	/**
	 * Reads an unencrypted PEM private key file and returns its PKCS#8 encoding in Base64, on one
	 * line and without the PEM header and footer.
	 */
	public static String parsePrivateKey(String filename) throws Exception {
		try (Reader reader = new FileReader(filename, StandardCharsets.UTF_8)) {
			KeyPair keyPair = getKeyPair(reader, null);
			// The password is null, so an encrypted key makes this throw IllegalArgumentException.
			return Base64.getEncoder().encodeToString(keyPair.getPrivate().getEncoded());
		}
	}

	/**
	 * Reads the first X.509 certificate from PEM (or DER) data and closes the stream.
	 */
	public static X509Certificate loadCertificateFromPEM(InputStream in) throws Exception {
		// The caller's stream is closed here on success and on failure alike.
		try (InputStream input = in) {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			return (X509Certificate) factory.generateCertificate(input);
		}
	}

	/**
	 * Reads every X.509 certificate from PEM (or DER) data, in order, and closes the stream.
	 */
	public static List<X509Certificate> loadCertificatesFromPEM(InputStream in) throws Exception {
		try (InputStream input = in) {
			CertificateFactory factory = CertificateFactory.getInstance("X.509");
			List<X509Certificate> certificates = new ArrayList<>();
			for (Certificate certificate : factory.generateCertificates(input)) {
				certificates.add((X509Certificate) certificate);
			}
			return certificates;
		}
	}

	private static PrivateKeyInfo toPrivateKeyInfo(PemObject pemObject, String password) throws Exception {
		String type = pemObject.getType();
		byte[] content = pemObject.getContent();

		if (PEM_ENCRYPTED_PRIVATE_KEY.equals(type)) {
			if (password == null) {
				throw new IllegalArgumentException("The private key is encrypted but no password was given");
			}
			EncryptedPrivateKeyInfo encryptedInfo = new EncryptedPrivateKeyInfo(content);
			String algorithm = encryptedInfo.getAlgName();
			// Depending on the provider, the algorithm is reported as "PBES2" or as its OID
			// string, so both forms are checked.
			if ("PBES2".equalsIgnoreCase(algorithm) || PKCSObjectIdentifiers.id_PBES2.getId().equals(algorithm)) {
				// The PBES2 parameters name the full scheme, e.g. PBEWithHmacSHA256AndAES_256
				algorithm = encryptedInfo.getAlgParameters().toString();
			}
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance(algorithm);
			// The same scheme name serves the key factory and the cipher. The algorithm parameters
			// carry the salt, iteration count and IV.
			Cipher cipher = Cipher.getInstance(algorithm);
			cipher.init(Cipher.DECRYPT_MODE, keyFactory.generateSecret(new PBEKeySpec(password.toCharArray())),
					encryptedInfo.getAlgParameters());
			return PrivateKeyInfo.getInstance(encryptedInfo.getKeySpec(cipher).getEncoded());
		}

		if (PEM_PRIVATE_KEY.equals(type)) {
			return PrivateKeyInfo.getInstance(content);
		}

		// PKCS#1 RSA or SEC1 EC, possibly with OpenSSL's legacy encryption headers
		String dekInfo = null;
		// Only DEK-Info is looked at. If it appears more than once, the last value wins. Proc-Type
		// is not checked.
		for (Object header : pemObject.getHeaders()) {
			PemHeader pemHeader = (PemHeader) header;
			if ("DEK-Info".equalsIgnoreCase(pemHeader.getName())) {
				dekInfo = pemHeader.getValue();
			}
		}
		if (dekInfo != null) {
			if (password == null) {
				throw new IllegalArgumentException("The private key is encrypted but no password was given");
			}
			content = decryptLegacyPem(content, dekInfo, password);
		}

		if (PEM_RSA_PRIVATE_KEY.equals(type)) {
			// PKCS#1 content is wrapped as PKCS#8 with the rsaEncryption OID and NULL parameters.
			return new PrivateKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, DERNull.INSTANCE),
					RSAPrivateKey.getInstance(content));
		}
		// Only the four PEM types reach this method, so anything not RSA here is SEC1 EC. The
		// curve comes from the key's own parameters field.
		ECPrivateKey ecKey = ECPrivateKey.getInstance(content);
		return new PrivateKeyInfo(new AlgorithmIdentifier(X9ObjectIdentifiers.id_ecPublicKey, ecKey.getParametersObject()),
				ecKey);
	}

	/**
	 * Decrypts a PEM body encrypted the OpenSSL "Proc-Type: 4,ENCRYPTED" way: the key comes from
	 * EVP_BytesToKey with MD5, one round, and the first 8 bytes of the IV as salt.
	 */
	private static byte[] decryptLegacyPem(byte[] content, String dekInfo, String password) throws Exception {
		// Expected form: "AES-128-CBC,<hex IV>".
		String[] parts = dekInfo.split(",");
		if (parts.length != 2) {
			throw new IllegalArgumentException("Invalid DEK-Info header: " + dekInfo);
		}
		// Upper-casing lets lowercase algorithm names match the cases below.
		String dekAlgorithm = parts[0].trim().toUpperCase();
		byte[] iv = Hex.decode(parts[1].trim());

		String cipherName;
		String keyAlgorithm;
		int keyLength;
		// Key lengths are in bytes: 16, 24 or 32 for AES-128, -192 or -256, 24 for three-key
		// DES-EDE3 and 8 for DES.
		switch (dekAlgorithm) {
		case "AES-128-CBC":
			cipherName = "AES/CBC/PKCS5Padding";
			keyAlgorithm = "AES";
			keyLength = 16;
			break;
		case "AES-192-CBC":
			cipherName = "AES/CBC/PKCS5Padding";
			keyAlgorithm = "AES";
			keyLength = 24;
			break;
		case "AES-256-CBC":
			cipherName = "AES/CBC/PKCS5Padding";
			keyAlgorithm = "AES";
			keyLength = 32;
			break;
		case "DES-EDE3-CBC":
			cipherName = "DESede/CBC/PKCS5Padding";
			keyAlgorithm = "DESede";
			keyLength = 24;
			break;
		case "DES-CBC":
			cipherName = "DES/CBC/PKCS5Padding";
			keyAlgorithm = "DES";
			keyLength = 8;
			break;
		default:
			throw new IllegalArgumentException("Unsupported PEM encryption: " + dekAlgorithm);
		}

		byte[] salt = new byte[8];
		// An IV shorter than 8 bytes makes this copy throw IndexOutOfBoundsException.
		System.arraycopy(iv, 0, salt, 0, 8);
		// ASCII passwords give the same bytes in UTF-8 as in any ASCII-based charset.
		byte[] passwordBytes = password.getBytes(StandardCharsets.UTF_8);
		byte[] key = new byte[keyLength];
		// Block 1 is MD5(password || salt), and each further block is MD5(previous block ||
		// password || salt). MD5 yields 16 bytes, so AES-256 takes two full blocks, AES-192 takes
		// the first block plus 8 bytes of the second, and AES-128 and DES need one block.
		byte[] block = new byte[0];
		int filled = 0;
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		while (filled < keyLength) {
			md5.update(block);
			md5.update(passwordBytes);
			md5.update(salt);
			// digest() resets md5, so each round hashes only its own three inputs.
			block = md5.digest();
			int n = Math.min(block.length, keyLength - filled);
			System.arraycopy(block, 0, key, filled, n);
			filled += n;
		}

		Cipher cipher = Cipher.getInstance(cipherName);
		// The whole IV is the CBC IV, while only its first 8 bytes served as the salt.
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, keyAlgorithm), new IvParameterSpec(iv));
		return cipher.doFinal(content);
	}

	private static PublicKey derivePublicKey(PrivateKeyInfo keyInfo, PrivateKey privateKey) throws Exception {
		// Only CRT keys expose the public exponent. A plain RSAPrivateKey gets a null public key.
		if (privateKey instanceof RSAPrivateCrtKey) {
			RSAPrivateCrtKey rsaKey = (RSAPrivateCrtKey) privateKey;
			return KeyFactory.getInstance("RSA")
					.generatePublic(new RSAPublicKeySpec(rsaKey.getModulus(), rsaKey.getPublicExponent()));
		}
		if (X9ObjectIdentifiers.id_ecPublicKey.equals(keyInfo.getPrivateKeyAlgorithm().getAlgorithm())) {
			// The SEC1 structure inside the PKCS#8 key is parsed again to read its optional public
			// point.
			ASN1BitString publicPoint = ECPrivateKey.getInstance(keyInfo.parsePrivateKey()).getPublicKey();
			if (publicPoint != null) {
				return BouncyCastleProvider.getPublicKey(
						new SubjectPublicKeyInfo(keyInfo.getPrivateKeyAlgorithm(), publicPoint.getBytes()));
			}
		}
		// Reached for EC keys without a public point, non-CRT RSA keys and every other algorithm.
		return null;
	}
}
