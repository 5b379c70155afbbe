/*
 * Checks a downloaded APK against the running app in two steps. The first is the package name the
 * PackageManager reads from the archive. The second is the MD5 of the certificate on its
 * AndroidManifest.xml entry, compared case-insensitively with the expected hex digest. compare
 * returns the code of the first mismatch, or AllSAME.
 */
package com.dornebex.forcedUpdate;

import android.app.Activity;
import android.content.pm.PackageInfo;

import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

//比较安装包与本应用的包名和签名
public class CompareSignNameUtil {

	public int compare(Activity activity, String apkPath, String md5) {
		PackageInfo info = activity.getPackageManager().getPackageArchiveInfo(apkPath, 0);
		if (info == null || !activity.getPackageName().equals(info.packageName)) {
			return UpdateGame.APPID_DIFFERENT;
		}
		String signMd5 = getSignMd5(apkPath);
		if (signMd5 == null || !signMd5.equalsIgnoreCase(md5)) {
			return UpdateGame.SIGN_DIFFERENT;
		}
		return UpdateDownloadCallback.AllSAME;
	}

	//签名证书的MD5（小写十六进制），读不到证书时为null
	private String getSignMd5(String apkPath) {
		try {
			JarFile jarFile = new JarFile(apkPath);
			JarEntry entry = jarFile.getJarEntry("AndroidManifest.xml");
			InputStream in = jarFile.getInputStream(entry);
			byte[] buffer = new byte[8192];
			while (in.read(buffer) != -1) {
				//证书要在读完条目后才能取得
			}
			in.close();
			Certificate[] certs = entry.getCertificates();
			jarFile.close();
			if (certs == null) {
				return null;
			}
			byte[] digest = MessageDigest.getInstance("MD5").digest(certs[0].getEncoded());
			// Signum 1 reads the digest as unsigned, and %032x pads it with leading zeros. A
			// digest whose first byte is 0x0a still gives 32 digits, starting with 0a.
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception ends in null, which compare reports as SIGN_DIFFERENT.
			return null;
		}
	}
}
