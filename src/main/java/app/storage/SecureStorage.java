/*
 * Static helpers for subclasses that store objects in private files: Java serialization to and
 * from bytes, AES encryption and decryption, and whole-file reads and writes. Every helper catches
 * its own exceptions and reports failure by returning null or by doing nothing, so callers check
 * return values instead of handling exceptions.
 */
package app.storage;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public abstract class SecureStorage {

	protected static Object deserialize (byte[] data) {

		Object object = null;

		try {

			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			object = new ObjectInputStream(bais).readObject();

		} catch (Exception e) {
		}

		return object;

	}

	protected static byte[] encrypt (byte[] data) {

		byte[] result = null;

		try {

			// The key bytes come from a string constant that decrypt repeats; the key and the
			// cipher name must match in both methods for saved data to decrypt.
			SecretKeySpec sks = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), ("AES"));
			// Naming only "AES" leaves the mode and padding to the provider's default.
			Cipher cipher = Cipher.getInstance("AES");

			cipher.init(Cipher.ENCRYPT_MODE, sks);
			result = cipher.doFinal(data);

		} catch (Exception e) {
		}

		return result;

	}

	protected static byte[] decrypt (byte[] data) {

		byte[] result = null;

		try {

			SecretKeySpec sks = new SecretKeySpec("YOUR_AES_KEY_16B".getBytes(), ("AES"));
			Cipher cipher = Cipher.getInstance("AES");

			cipher.init(Cipher.DECRYPT_MODE, sks);
			result = cipher.doFinal(data);

		} catch (Exception e) {
		}

		return result;

	}

	protected static byte[] readFile (File path, String filename) {

		byte[] data = null;
		int result = -1;

		FileInputStream fis = null;

		try {

			File file = new File(path, filename);

			fis = new FileInputStream(file);

			// The whole file goes into one array sized from its length; a missing file or an empty
			// read yields null.
			data = new byte[(int)file.length()];
			result = fis.read(data);

		} catch (Exception e) {
		} finally {

			if (fis != null) {
				try {
					fis.close();
				} catch (Exception e) {
				}
			}

		}

		return ((result > 0 && data != null) ? data : null);

	}

	protected static byte[] serialize (Object object) {

		byte[] result = null;

		try {

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			ObjectOutputStream oos = new ObjectOutputStream(baos);

			oos.writeObject(object);
			oos.flush();

			result = baos.toByteArray();

		} catch (Exception e) {
		}

		return result;

	}

	protected static void writeFile (byte[] data, android.content.Context context, String filename) {

		if (data == null || data.length == 0)
			return;

		FileOutputStream fos = null;

		try {

			// MODE_PRIVATE replaces any existing file in the context's files directory, the
			// directory ConnectionStorage passes to readFile.
			fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			fos.write(data);

		} catch (Exception e) {
		} finally {

			if (fos != null){
				try {
					fos.close();
				} catch (Exception e) {
				}
			}

		}

	}

}
