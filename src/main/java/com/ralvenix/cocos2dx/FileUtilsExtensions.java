/*
 * Static file helpers for the cocos2d-x side. They find the app's internal files directory through
 * the activity context, check whether a path exists, and copy one file to another in 1 KB chunks.
 */
package com.ralvenix.cocos2dx;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.cocos2dx.lib.Cocos2dxActivity;

public class FileUtilsExtensions{

	public static String getInternalPath(){
		// The absolute path of the app-private files directory, taken from the shared activity
		// context.
		return Cocos2dxActivity.getContext().getFilesDir().getAbsolutePath();
	}
	
	public static boolean fileExistsAtPath(String path){
		
		File file = new File(path);

		return file.exists();		
	}
	
	public static void copyFile(String source, String destination)
	{
		File src = new File(source);
		File dst = new File(destination);

		// Copies whenever the source exists; FileOutputStream creates the destination or
		// truncates the existing one.
		if (src.exists())
		{

			InputStream in = null;
			OutputStream out = null;

			try
			{

				// open the files for reading and writing

				in = new FileInputStream(src);
				out = new FileOutputStream(dst);

				byte[] buffer = new byte[1024];

				int read;

				// Reads up to 1024 bytes at a time and writes only the count actually read, so the
				// last partial chunk is copied exactly; the loop ends when read returns -1 at end
				// of stream.
				while ((read = in.read(buffer)) > 0)
				{
					out.write(buffer, 0, read);

				}

			}
			catch (final FileNotFoundException fnfe)
			{

				// Errors are only printed; the caller gets no return value or exception and cannot
				// tell that the copy failed.
				fnfe.printStackTrace();

			}
			catch (final IOException ioe)
			{

				ioe.printStackTrace();

			}
			finally
			{

				// close the file streams

				try
				{

					if (in != null)
					{

						in.close();

					}

					if (out != null)
					{

						out.close();

					}

				}

				catch (IOException e)
				{

					/* no worries */

				}

			}

		}
	}

}
