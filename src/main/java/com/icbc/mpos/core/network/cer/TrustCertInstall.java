/*
 * Builds a KeyStore that trusts one CA certificate supplied by a CertInfo, for use by the network
 * layer. The constructor takes the CA password and the CertInfo, then init() prepares the
 * keystore; while hasLoad is false that is an empty in-memory store of the platform default type.
 * install() then reads the CA stream as an X.509 certificate and adds it under a fixed alias.
 * hasLoad is the shared state: once set, install() returns the same keystore without reading the
 * stream again, so the certificate is parsed at most once per instance.
 */
package com.icbc.mpos.core.network.cer;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * <pre>
 * 安装证书
 * 1.支持用icbc自签名的ca证书
 * 2.需要加入证书流和密码
 * </pre>
 */
public class TrustCertInstall {

	private static final String TAG = "TrustCertInstall";

	private  String mytruststore = "/mnt/sdcard/keystore/mytruststore";
	private boolean hasLoad;

	private File truststoreFile = new File(mytruststore);

	private KeyStore keystore = null;

	private List<String> aliasList = new ArrayList<String>();

	private CertInfo mCertInfo;

	private String trustPassword = null;

	public TrustCertInstall(Context context, CertInfo certInfo)
	{
		super();
		// The CA password is read before init() runs because both init() and saveToFile() use it
		// as the store password, passing null when it is absent.
		trustPassword = certInfo.getCAPassword();
		mCertInfo = certInfo;

		init();
	}

	private void init()
	{
		// With hasLoad still false at construction, this branch loads the store with a null
		// stream, which gives an empty keystore ready for setEntry.
		if (!hasLoad) // first
		{
			try
			{
				keystore = KeyStore.getInstance(KeyStore.getDefaultType());
				keystore.load(null, null);

			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		else
		{
			FileInputStream fileIn = null;
			try
			{

				keystore = KeyStore.getInstance(KeyStore.getDefaultType());
				fileIn = new FileInputStream(truststoreFile);
				keystore.load(fileIn, trustPassword == null ? null : trustPassword.toCharArray());
				fileIn.close();

				Log.d(TAG, "init mytruststore from a file");

				hasLoad = true;
				int size = keystore.size();
				Log.d(TAG, "myks" + " size=" + Integer.toString(size));

				Enumeration<String> aliases = keystore.aliases();
				if (!aliases.hasMoreElements())
				{
					Log.d(TAG, "no any aliases");
					return;
				}

				KeyStore.PasswordProtection pp = null;
				if (trustPassword != null)
				{
					pp = new KeyStore.PasswordProtection(trustPassword.toCharArray());
				}
				else
				{
					pp = new KeyStore.PasswordProtection(null);
				}
				while (aliases.hasMoreElements())
				{
					String alias = aliases.nextElement();
					aliasList.add(alias);
					KeyStore.Entry entry = keystore.getEntry(alias, pp);
					Log.d(TAG, "extracted alias = " + alias + ", entry=" + entry.getClass());
					if (entry instanceof KeyStore.TrustedCertificateEntry)
					{
						Log.d(TAG, "is trustEntry!");
					}
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if (fileIn != null)
					try
					{
						fileIn.close();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}

			}
		}
	}

	/**
	 * Returns the cached keystore on later calls; on the first call it adds the CA certificate,
	 * and it returns null if parsing or storing fails, leaving hasLoad false so a later call tries
	 * again.
	 */
	public KeyStore install()
	{
		if (hasLoad)
		{
			return keystore;
		}

		InputStream trustFile = mCertInfo.getCAInputStream();
		try
		{
			// 获得证书
			CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
			X509Certificate cert = (X509Certificate) certFactory.generateCertificate(trustFile);
			// 将证书加入到keystore中
			keystore.setEntry("icbcCA", new KeyStore.TrustedCertificateEntry(cert), null);
			aliasList.add("icbcCA");

		}
		catch (CertificateException e)
		{
			e.printStackTrace();
			return null;
		}
		catch (KeyStoreException e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			// The CertInfo stream is closed here on every path, so each CertInfo stream is
			// consumed by a single install().
			try
			{
				trustFile.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		hasLoad = true;
		return keystore;
	}

	@SuppressWarnings("unused")
	private KeyStore saveToFile(String truststorename)
	{
		FileOutputStream fileout = null;
		try
		{
			fileout = new FileOutputStream(truststorename);
			// The store is written with the same password used to read it in init(); the keystore
			// is returned even if writing fails, since exceptions are only logged.
			keystore.store(fileout, trustPassword == null ? null : trustPassword.toCharArray());
			Log.d(TAG, "save mytruststore:" + truststorename);
			fileout.flush();
			fileout.close();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (fileout != null)
					fileout.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
		return keystore;
	}

}
