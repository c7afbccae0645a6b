// Stand-in for the terminal's APK signature library: checks an APK's v1 (jar) signature and
// that its signer's certificate was issued under the CA certificate given as PEM text.
package evretec.middleware.apksignlib.verify;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

public class ApkVerifyApi {
	/**
	 * True when every file of the APK is signed, untouched, by a certificate that the CA's key
	 * verifies. The mode and check flag the callers pass select nothing here.
	 */
	public boolean ApkVerifyWithCapkString(String apkPath, String caString, int mode, boolean check) {
		if (caString == null) {
			return false;
		}
		try (JarFile jar = new JarFile(apkPath, true)) {
			Certificate ca = CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(caString.getBytes()));
			boolean signed = false;
			byte[] buf = new byte[8192];
			for (Enumeration<JarEntry> e = jar.entries(); e.hasMoreElements(); ) {
				JarEntry entry = e.nextElement();
				if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) {
					continue;
				}
				try (InputStream in = jar.getInputStream(entry)) {
					while (in.read(buf) != -1) {
						// reading to the end makes JarFile check the entry's digest
					}
				}
				if (!issuedBy(entry.getCertificates(), ca)) {
					return false;
				}
				signed = true;
			}
			return signed;
		} catch (Exception e) {
			return false;
		}
	}

	private static boolean issuedBy(Certificate[] certs, Certificate ca) {
		if (certs == null) {
			return false;
		}
		for (Certificate cert : certs) {
			try {
				cert.verify(ca.getPublicKey());
				return true;
			} catch (Exception e) {
				// not issued under the CA; try the next one
			}
		}
		return false;
	}
}
