/*
 * Downloads a recovery package from the URL in a RecoveryInfo on an AsyncTask worker thread and
 * checks its MD5 hash. The package is written into a fixed subdirectory of the first listed
 * partition that is writable and has room, and the task ends with a RecoveryLoaderResult that
 * carries a status, the info and the file path. onPreExecute clears leftover packages before the
 * download starts. Progress percentages and the final result reach the RecoveryLoaderListener on
 * the main thread. cancel() sets a volatile flag that the copy loop checks after each chunk, and
 * on failure the partial file is deleted.
 */
package com.lanvolor.android.irene.tickets.gallery.firmware;

import android.content.Context;
import android.os.AsyncTask;
import android.os.StatFs;

import com.lanvolor.android.irene.remote.RecoveryInfo;
import com.lanvolor.android.irene.utils.MD5;
import com.lanvolor.android.irene.utils.report.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class RecoveryLoader extends AsyncTask<RecoveryInfo, Integer, RecoveryLoaderResult>
{
    public static final String TAG = RecoveryLoader.class.getName();


    // Tmp recovery name
    private final static String RECOVERY_PACKAGE = "update_signed.zip";

    // Recovery directory, created when missing
    private final static String RECOVERY_DIRECTORY = "ota_irene";    

    // Recovery partitions, priority in accordance with array index
    private final static String[] RECOVERY_PARTITIONS = {"/cache", "/data"};

    @Deprecated
    private final static String DEFAULT_RECOVERY_PATH = "/cache/"+RECOVERY_PACKAGE;

    class NoFreeSpaceException extends Exception
    {
        public NoFreeSpaceException(String message)
        {
            super(message);
        }
    };

    class NetworkRequestException extends Exception
    {
        public NetworkRequestException(String message)
        {
            super(message);
        }
    };

    class FileAlreadyExistsException extends Exception
    {
        public FileAlreadyExistsException(String message)
        {
            super(message);
        }
    };

    private Context            mContext   = null;
    private RecoveryLoaderListener mListener  = null;
    /**
     * Set by doInBackground to the target file, and set to null when a failure deletes it; read at
     * the end to fill result.source.
     */
    private File               mRecoveryFile = null;

    // Flag allow cancel on AsyncTask
    private volatile boolean   mIsCancelled  = false;

    public RecoveryLoader(Context context, RecoveryLoaderListener listener)
    {
        mContext  = context;
        mListener = listener;
    }

    //
    // Finds preferred location for recovery package
    protected String findPreferredPartition(long space)
    {
        // Returns the first partition that exists, is writable and has at least the requested free
        // bytes, or null if none qualifies.
        String preferred = null;

        for (int i=0; i<RECOVERY_PARTITIONS.length; i++)
        {
            File partition = new File(RECOVERY_PARTITIONS[i]);

            if (partition.exists() && partition.canWrite())
            {
                StatFs statfs = new StatFs(partition.getAbsolutePath());
                if (statfs.getAvailableBytes() >= space)
                {
                    preferred = RECOVERY_PARTITIONS[i];
                    break;
                }
            }
        }

        return preferred;
    }

    // Deletes recovery packages left in any known location
    public static void cleanUp()
    {
        // Static so callers can clear stale packages without a task; it removes the legacy /cache
        // file and the package inside each partition's recovery directory.
        Log.i(TAG, "cleanUp");
        File tmpRecovery = new File("/cache/"+RECOVERY_PACKAGE);
        if (tmpRecovery.exists())
            tmpRecovery.delete();

        File temp;
        for (int i=0; i<RECOVERY_PARTITIONS.length; i++)
        {
            temp = new File(new File(RECOVERY_PARTITIONS[i]+File.separator+RECOVERY_DIRECTORY), RECOVERY_PACKAGE);
            if (temp.exists())
            {
                if (temp.delete())
                    Log.i(TAG, temp.getAbsolutePath()+" deleted");
                else
                    Log.i(TAG, temp.getAbsolutePath()+" delete failed");
            }
        }
    }

    @Override
    protected void onPreExecute()
    {
        // Runs on the main thread before doInBackground, so a new download never finds an old
        // package already in place.
        cleanUp();
    }

    // Update current download progress
    // Call onProgress listener
    @Override
    protected void onProgressUpdate(Integer... progress)
    {
        // publishProgress is given one value per call, so only progress[0] is read.
        Log.d(TAG, String.format("onProgressUpdate::%d", progress[0]));

        if (mListener != null)
            mListener.onProgress(progress[0]);
    }

    @Deprecated
    public boolean isAlreadyExists(RecoveryInfo recoveryInfo)
    {
        // Looks only at the legacy /cache path, and returns true only when that file exists and
        // its MD5 matches the expected hash.
        File file = new File(DEFAULT_RECOVERY_PATH);
        if (file.exists())
        {
            return MD5.checkMD5(recoveryInfo.getMd5(), file);
        }

        return false;
    }


    // Download recovery package
    @SuppressWarnings("null")
    @Override
    protected RecoveryLoaderResult doInBackground(RecoveryInfo... params)
    {
        RecoveryInfo ri = params[0];
        Log.d(TAG, String.format("doInBackground::%s", ri.toString()));

        RecoveryLoaderResult result = null;

        InputStream     input     = null;
        FileOutputStream output   = null;
        HttpURLConnection connection;

        try
        {
            // Find preferred location for recovery package
            String partition = findPreferredPartition((long)(1.1 * ri.getSize()));

            if (partition == null || partition.isEmpty())
                throw new NoFreeSpaceException("No free space");

            File recoveryDirectory = new File(partition+File.separator+RECOVERY_DIRECTORY);
            if (!recoveryDirectory.exists())
            {
                // A failed mkdir is reported as NoFreeSpace too, so the caller sees one status for
                // both cases.
                if (!recoveryDirectory.mkdir())
                    throw new NoFreeSpaceException("No free space");
            }


            // Create recovery by path in preferred partition
            mRecoveryFile = new File(recoveryDirectory, RECOVERY_PACKAGE);
            // Drops any stale copy so the stream below starts from an empty file.
            if (mRecoveryFile.exists())
                mRecoveryFile.delete();

            // open the URL connection.
            connection = (HttpURLConnection)(new URL(ri.getUrl()).openConnection());
            // A 60 second limit applies to connecting and to each read; a timeout raises an
            // IOException, which the generic catch turns into Failed.
            connection.setConnectTimeout(60000);
            connection.setReadTimeout(60000);
            connection.connect();

            int responseCode = connection.getResponseCode();
            // input stream to read file
            input  = connection.getInputStream();
            // HttpURLConnection can throw from getInputStream for error codes before this check
            // runs; that also reaches the generic catch and gives Failed.
            if (responseCode != HttpURLConnection.HTTP_OK)
            {
                // The status is set before throwing because the NetworkRequestException handler
                // does not set one.
                result = new RecoveryLoaderResult(RecoveryLoaderResult.Status.Failed);
                throw new NetworkRequestException(String.format("Network error #%s", responseCode));
            }

            // output stream to write file
            output = new FileOutputStream(mRecoveryFile.getPath());

            int count  = 0;
            // getContentLength returns -1 when the server sends no length, and then no progress is
            // published.
            int contentLength = connection.getContentLength();
            int total  = 0;
            int prevProgress = 0;
            int currentProgress;

            byte data[] = new byte[1024];
              
            while ((count = input.read(data)) != -1)
            {
                output.write(data, 0, count);

                total += count;

                // Send the current status of the downloading as a percentage, when the length is known
                currentProgress = (int)((double)total / contentLength * 100.0);
                if (contentLength > 0 && currentProgress != prevProgress)
                {
                    prevProgress = currentProgress;
                    publishProgress(currentProgress);                    
                }

                // Cancelled?
                if (mIsCancelled)
                {
                    // Status is set first, then the generic catch below closes the streams and
                    // deletes the partial file while keeping Cancelled.
                    result = new RecoveryLoaderResult(RecoveryLoaderResult.Status.Cancelled);
                    Log.e(TAG, "doInBackground::Cancelled");
                    throw new Exception();
                }
            }

            // Runs after the whole body is written, and compares the file on disk against the
            // expected hash.
            if (!MD5.checkMD5(ri.getMd5(), mRecoveryFile))
            {            
                result = new RecoveryLoaderResult(RecoveryLoaderResult.Status.MD5Failed);
                Log.e(TAG, "doInBackground::MD5Failed");
                throw new Exception();
            }
        }
        catch (NoFreeSpaceException e)
        {
            Log.e(TAG, e.toString());
            result = new RecoveryLoaderResult(RecoveryLoaderResult.Status.NoFreeSpace);
        }
        catch (NetworkRequestException e)
        {
            Log.e(TAG, e.toString());
        }
        catch (FileAlreadyExistsException e)
        {
            Log.e(TAG, e.toString());
        }
        catch (Exception e)
        {
            // Reached for cancel, MD5 mismatch and I/O errors; it closes the streams and deletes
            // the file, and it sets them to null so the finally block does not close them again.
            Log.e(TAG, e.toString());

            // Close streams
            try
            {
                if (input != null)
                {
                    input.close();
                    input = null;
                }

                if (output != null)
                {
                    output.close();
                    output = null;
                }

                // Delete file
                if (mRecoveryFile != null)
                {
                    if (mRecoveryFile.exists())
                    {
                        mRecoveryFile.delete();
                        mRecoveryFile = null;
                    }
                }
            }
            catch (IOException ie)
            {
                Log.e(TAG, ie.toString());
            }

            // If result is null - default
            if (result == null)
                result = new RecoveryLoaderResult(RecoveryLoaderResult.Status.Failed);
        }
        finally
        {
            // Close streams
            try
            {
                // Closes whatever is still open on the success path and on the paths that skip the
                // generic cleanup; a close error turns the result into Failed, even after a good
                // download.
                if (input != null)
                    input.close();

                if (output != null)
                    output.close();
            }
            catch (Exception ie)
            {
                Log.e(TAG, ie.toString());
                result = new RecoveryLoaderResult(RecoveryLoaderResult.Status.Failed);
            }
        }

        // Success result
        if (result == null)
        {
            result = new RecoveryLoaderResult(RecoveryLoaderResult.Status.Completed);
            Log.e(TAG, "doInBackground::Completed");
        }

        // Save reference to recovery info
        result.recoveryInfo = ri;
        // Save source recovery package location
        result.source       = mRecoveryFile != null ? mRecoveryFile.getPath() : "";

        return result;
    }

    // Stops the download loop and cancels the task
    public void cancel()
    {
        // The flag is set before cancel(true) so the loop stops at its next chunk even when the
        // interrupt does not break a blocking read.
        mIsCancelled = true;
        cancel(true);
    }

    // On operation cancelled
    @Override
    protected void onCancelled(RecoveryLoaderResult result)
    {
        Log.d(TAG, "onCancelled");

        // After a cancel, AsyncTask calls this instead of onPostExecute, so the listener still
        // gets onFinished with the result of doInBackground.
        super.onCancelled(result);
        if (mListener != null)
            mListener.onFinished(result);
    }

    // On operation finished
    @Override
    protected void onPostExecute(RecoveryLoaderResult result)
    {
        Log.d(TAG, "onPostExecute");

        // Runs on the main thread with the value returned by doInBackground.
        if (mListener != null)
            mListener.onFinished(result);
    }
}
