/*
 * Reads and writes one Java-serialized object per file in the app's private storage, with the file
 * name as the key. load first checks the app's file list, so a missing file returns null without
 * an exception, and read failures are logged and also yield null.
 */
package com.torrania.cardgame.store;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

public class FileStorage {

	private static final String TAG = FileStorage.class.getSimpleName();

	public static void init() {
	}

	public static Object load(final Context context, final String filename) {
		// check if it's present
		final String[] fileList = context.fileList();

		// A name that is not in the context's file list means nothing has been saved under that
		// key yet.
		if (fileList != null && Arrays.asList(fileList).contains(filename)) {
			// restore the state from the file
			ObjectInputStream inputStream = null;

			Object result = null;
			try {
				inputStream = new ObjectInputStream(context.openFileInput(filename));

				// Returns whatever object save wrote, so callers cast it back to the type they
				// stored.
				result = inputStream.readObject();
				
			} catch (IOException e) {
				Log.e(TAG, "Unable to save Mode!", e);
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} catch (ClassNotFoundException e) {
				Log.e(TAG, "Unable to save Mode!", e);
			} finally {
				if (inputStream != null) {
					try {
						inputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			
			return result;
		}
		
		return null;
	}

	/**
	 * Private mode replaces an existing file. Write failures are only logged and
	 * never reach the caller.
	 */
	public static void save(final Context context, String filename, Serializable obj) {

		ObjectOutputStream outStream = null;
		// lets save the state.
		try {
			// Opening the output can fail before outStream is assigned, which is why the cleanup
			// checks it for null.
			outStream = new ObjectOutputStream(context.openFileOutput(
					filename, Context.MODE_PRIVATE));

			outStream.writeObject(obj);
			outStream.flush();

		} catch (IOException e) {
			Log.e(TAG, "Unable to save Mode!", e);

			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		} finally {
			if (outStream != null) {
				try {
					outStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

}
