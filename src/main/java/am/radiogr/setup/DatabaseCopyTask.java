package am.radiogr.setup;

import am.radiogr.util.RadioUtils;

import android.content.Context;
import android.os.AsyncTask;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An asynchronous {@link AsyncTask} task that copies the
 * bundled database from the assets into the app's
 * database path, publishing the progress in percent.
 */
public class DatabaseCopyTask extends AsyncTask<Void, Integer, Boolean> {
	/*
	 * All the required attributes within this class.
	 */
	private Context context = null;
	
	/**
	 * The constructor of the class.
	 * 
	 * @param context The context specified
	 */
	public DatabaseCopyTask(Context context) {
		this.context = context;
	}

	@Override
	protected Boolean doInBackground(Void... args) {
		// Initialize with default values
		InputStream is = null;
		OutputStream os = null;
		
		try {
			// We first set the input stream to the database
			is = this.context.getAssets().open(RadioUtils.getDatabaseName());
			
			// Ensure it is valid
			if (is != null) {
				// The number of bytes available, used for
				// calculating the progress percentage
				int available = is.available();
				
				// Create a file stream
				String file = this.context.getDatabasePath(RadioUtils.getDatabaseName()).getAbsolutePath();
				os = new FileOutputStream(file);
				
				// Declare all the initial metrics
				byte[] buffer = new byte[1024];
				int length = 0;
				long total = 0L;
				
				while((length = is.read(buffer)) != -1) {
					// Increment the total transfer bytes
					total = total + length;
					
					// We will publish the progress, only if the
					// available size is known
					if (available > 0) {
						// Get the total progress in percent format
						int progress = (int) ((total * 100) / available);
						
						// Publish the progress
						publishProgress(progress);
					}
					
					// Write the actual
					os.write(buffer, 0, length);
				}
				
				// Close the output stream
				os.close();
				
				// The copy succeeded
				return true;
			} else {
				return false;
			}
		} catch(Exception ex) {
			// We just return false, in order
			// to continue the after-populated
			// database actions
			return false;
		} finally {
			// Close the streams
			if (is != null) {
				try {
					is.close();
				} catch (IOException ex) {}
			}
			
			if (os != null) {
				try {
					os.flush();
					os.close();
				} catch (IOException ex) {}
			}
		}
	}
}
