/*
 * Saves one Device to a private app file by Java serialization and reads it back, so a chosen
 * reader is kept across restarts. put overwrites the file, get deserializes it and returns null on
 * any read or class error, remove deletes it, and getDeviceParams turns the stored device into a
 * two-item list. Device must stay serializable and class-compatible with what was written, or get
 * returns null.
 */
package com.melnenia.lib.reader.utils.rp750x;

import android.content.Context;

import com.roam.roamreaderunifiedapi.data.Device;
import com.roam.roamreaderunifiedapi.utils.LogUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class PreferredDevice
{
    private static final String TAG = PreferredDevice.class.getSimpleName();

    private static final String FILE_NAME = "PREFERRED_ROAM_DEVICE";

    public static void put(Context context, Device device)
    {
        // A null device leaves any saved file untouched.
        if(null == device)
            return;

        ObjectOutputStream objectOut = null;
        FileOutputStream fileOut = null;

        try
        {
            // MODE_PRIVATE replaces an existing file rather than appending, so only the latest
            // device is kept.
            fileOut = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE);
            objectOut = new ObjectOutputStream(fileOut);

            objectOut.writeObject(device);

            // Flushes and syncs to disk before close so the saved device survives a crash right
            // after the write.
            objectOut.flush();
            fileOut.getFD().sync();
        }
        catch (IOException e)
        {
            // Write errors are only printed; the caller gets no signal.
            e.printStackTrace();
        }
        finally
        {
            if (null != objectOut)
            {
                try
                {
                    // Closing the object stream also closes the file stream beneath it.
                    objectOut.close();
                }
                catch (IOException e)
                {
                    LogUtils.write(TAG, e);
                }
            }
            // Without the object stream, which would close it, the file is closed here.
            else if (null != fileOut)
            {
                try
                {
                    fileOut.close();
                }
                catch (IOException e)
                {
                    LogUtils.write(TAG, e);
                }
            }
        }
    }

    public static Device get(Context context)
    {
        Device device = null;

        ObjectInputStream objectIn = null;
        FileInputStream fileIn = null;

        try
        {
            // The application context shares the app's files directory with the context put uses,
            // so both reach the same file.
            fileIn = context.getApplicationContext().openFileInput(FILE_NAME);

            objectIn = new ObjectInputStream(fileIn);

            device = (Device) objectIn.readObject();
        }
        catch (FileNotFoundException e)
        {
            // A missing file, meaning nothing was saved or it was removed, ends in a null return.
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        finally
        {
            if (null != objectIn)
            {
                try
                {
                    objectIn.close();
                }
                catch (IOException e)
                {
                    LogUtils.write(TAG, e);
                }
            }
            // Without the object stream, which would close it, the file is closed here.
            else if (null != fileIn)
            {
                try
                {
                    fileIn.close();
                }
                catch (IOException e)
                {
                    LogUtils.write(TAG, e);
                }
            }
        }

        return device;
    }

    public static void remove(Context context)
    {
        context.deleteFile(FILE_NAME);
    }

    public static List<String> getDeviceParams(Context context)
    {
        List<String> result = null;

        Device preferredDevice = PreferredDevice.get(context);

        if (null != preferredDevice)
        {
            // The order is fixed: identifier at index 0, name at index 1; with no stored device
            // the method returns null, not an empty list.
            result = new ArrayList<String>();
            result.add(preferredDevice.getIdentifier());
            result.add(preferredDevice.getName());
        }

        return result;
    }
}
