/*
 * Gives local java.io.File objects and jcifs SmbFile objects matching static helpers, so callers
 * can size, test, delete, create, name and list files the same way on either kind. Each SmbFile
 * overload lets SmbException reach the caller unchanged. The File overloads return the java.io
 * result directly. The two fileMove methods report failure as exception text instead of throwing.
 * The SettingVo overload uses SMB when NTLM use is on and otherwise delegates to the local
 * overload, which tries a rename, then a channel copy, then a buffered stream copy.
 */
package com.galvilio.kupload.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.channels.FileChannel;

import jcifs.smb.NtlmPasswordAuthentication;
import jcifs.smb.SmbException;
import jcifs.smb.SmbFile;
import jcifs.smb.SmbFilenameFilter;

/**
 * SmbFile과 File객체를 동일한 기능을 사용하기 위해 선언되었다.
 */
public class RaonFileUtils
{
    /**
     * File.length returns 0 for a missing file, so a zero size does not prove the file exists.
     */
    public static long getSize(File pFileObj)
    {
        return pFileObj.length();
    }

    public static long getSize(SmbFile pFileObj) throws jcifs.smb.SmbException
    {
        long lSize = 0;

        try
        {
            lSize = pFileObj.length();
        }
        catch (jcifs.smb.SmbException ex)
        {
            throw ex;
        }

        return lSize;
    }

    public static boolean getExist(File pFileObj)
    {
        return pFileObj.exists();
    }

    public static boolean getExist(SmbFile pFileObj) throws jcifs.smb.SmbException
    {
        boolean bExist = false;

        try
        {
            bExist = pFileObj.exists();
        }
        catch (jcifs.smb.SmbException ex)
        {
            throw ex;
        }

        return bExist;
    }

    /**
     * Returns false instead of throwing when the file cannot be deleted. The SmbFile overload has
     * no result and reports failure only by exception.
     */
    public static boolean execDelete(File pFileObj)
    {
        return pFileObj.delete();
    }

    public static void execDelete(SmbFile pFileObj) throws jcifs.smb.SmbException
    {
        try
        {
            pFileObj.delete();
        }
        catch (jcifs.smb.SmbException ex)
        {
            throw ex;
        }
    }

    public static boolean execMakeFolder(File pFileObj)
    {
        return pFileObj.mkdirs();
    }

    public static void execMakeFolder(SmbFile pFileObj) throws jcifs.smb.SmbException
    {
        try
        {
            pFileObj.mkdirs();
        }
        catch (jcifs.smb.SmbException ex)
        {
            throw ex;
        }
    }

    public static boolean isFile(File pFileObj)
    {
        return pFileObj.isFile();
    }

    public static boolean isFile(SmbFile pFileObj) throws jcifs.smb.SmbException
    {
        boolean bExist = false;

        try
        {
            bExist = pFileObj.isFile();
        }
        catch (jcifs.smb.SmbException ex)
        {
            throw ex;
        }

        return bExist;
    }

    public static String getName(File pFileObj)
    {
        return pFileObj.getName();
    }

    public static String getName(SmbFile pFileObj)
    {
        return pFileObj.getName();
    }

    public static String getAbsolutePath(File pFileObj)
    {
        return pFileObj.getAbsolutePath();
    }

    public static String getPath(SmbFile pFileObj)
    {
        return pFileObj.getPath();
    }

    /**
     * Returns null rather than an empty array when the path is not a directory or cannot be read,
     * so callers must check for null.
     */
    public static File[] getListFiles(File pFileObj)
    {
        return pFileObj.listFiles();
    }

    public static SmbFile[] getListFiles(SmbFile pFileObj) throws jcifs.smb.SmbException
    {
        SmbFile[] aryFile = null;
        try
        {
            aryFile = pFileObj.listFiles();
        }
        catch (jcifs.smb.SmbException ex)
        {
            throw ex;
        }

        return aryFile;
    }

    public static File[] getListFiles(File pFileObj, final String pFilterString)
    {
        return pFileObj.listFiles(new FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                // This is a plain case-sensitive substring test. Filter "log" accepts "app.log"
                // and "logbook.txt" but not "App.LOG", and an empty filter accepts every name.
                if (name.indexOf(pFilterString) > -1)
                {
                    return true;
                }
                return false;
            }
        });
    }

    public static SmbFile[] getListFiles(SmbFile pFileObj, final String pFilterString
    ) throws jcifs.smb.SmbException
    {
        try
        {
            return pFileObj.listFiles(new SmbFilenameFilter()
            {
                public boolean accept(SmbFile dir, String name)
                {
                    if (name.indexOf(pFilterString) > -1)
                    {
                        return true;
                    }
                    return false;
                }
            });
        }
        catch (jcifs.smb.SmbException ex)
        {
            throw ex;
        }
    }

    /**
     * 파일을 이동한다. 이름 변경이 실패하면 복사로 대신한다.
     */
    public static String fileMove(SettingVo pSettingVo, String pInFileName, String pOutFileName,
            boolean pOldFileDelete)
    {
        // The NTLM flag alone picks the branch. When it is on, both names are opened as SMB paths
        // with the stored credentials.
        boolean bNtlmUse = pSettingVo.getNtlmUse();
        NtlmPasswordAuthentication ntlmAuth = pSettingVo.getNtlmAuth();

        if (bNtlmUse)
        {
            try
            {
                SmbFile file = new SmbFile(pInFileName, ntlmAuth);
                file.renameTo(new SmbFile(pOutFileName, ntlmAuth));

                if (pOldFileDelete)
                {
                    // The existence check keeps delete from running when the rename already
                    // removed the source. Any SMB failure lands in the catch and is returned as
                    // text.
                    if (new SmbFile(pInFileName, ntlmAuth).exists())
                    {
                        new SmbFile(pInFileName, ntlmAuth).delete();
                    }
                }
            }
            catch (Exception ex)
            {
                return ex.toString();
            }
        }
        else
        {
            return fileMove(pInFileName, pOutFileName, pOldFileDelete);
        }

        // The result is an empty string on success and the exception text when the move fails.
        return "";
    }

    /**
     * 파일을 이동한다. 이름 변경이 실패하면 복사로 대신한다.
     */
    public static String fileMove(String pInFileName, String pOutFileName, boolean pOldFileDelete)
    {
        File file = new File(pInFileName);
        // renameTo reports failure with false rather than an exception, for example across file
        // systems, which sends the move into the copy fallbacks.
        boolean move_flag = file.renameTo(new File(pOutFileName));

        if (!move_flag)
        {
            FileInputStream fis = null;
            FileOutputStream fos = null;
            try
            {
                fis = new FileInputStream(pInFileName);
                fos = new FileOutputStream(pOutFileName);
                // First fallback copies the whole file with channel transfers sized from the
                // source channel.
                FileChannel fci = fis.getChannel();
                FileChannel fco = fos.getChannel();
                long size = fci.size();
                long pos = 0;
                long count;
                // transferTo may move fewer bytes than asked, so the loop advances pos by each
                // count. For a 10 MB file, transfers of 8 MB then 2 MB end with pos equal to size.
                while (pos < size && (count = fci.transferTo(pos, size - pos, fco)) > 0)
                {
                    pos += count;
                }
                // A transfer that returns 0 before the end leaves pos short of size. The exception
                // then routes into the buffered copy instead of reporting a truncated file as
                // moved.
                if (pos < size)
                {
                    throw new IOException("Incomplete channel copy");
                }
                fis.close();
                fos.close();

                move_flag = true;
            }
            catch (Exception ex1)
            {
                // Streams from the failed channel attempt are closed before reopening. The new
                // FileOutputStream truncates the target, so the retry starts from an empty file.
                closeQuietly(fis);
                closeQuietly(fos);
                try
                {
                    fis = new FileInputStream(pInFileName);
                    fos = new FileOutputStream(pOutFileName);
                    BufferedInputStream bin = new BufferedInputStream(fis);
                    BufferedOutputStream bout = new BufferedOutputStream(fos);

                    int bytesRead = 0;
                    byte[] buffer = new byte[StaticVariables.iBufferSize];
                    while ((bytesRead = bin.read(buffer, 0, buffer.length)) != -1)
                    {
                        bout.write(buffer, 0, bytesRead);
                    }
                    // The buffered output is closed first so its remaining bytes are flushed into
                    // fos before the raw streams close.
                    bout.close();
                    bin.close();
                    fos.close();
                    fis.close();

                    move_flag = true;
                }
                catch (Exception ex)
                {
                    closeQuietly(fis);
                    closeQuietly(fos);
                    return ex.toString();
                }
            }
        }

        // This is reached after a successful rename or copy. After a rename the delete finds no
        // source and its false result is ignored; after a copy it removes the original.
        if (move_flag)
        {
            if (pOldFileDelete)
            {
                new File(pInFileName).delete();
            }
        }

        return "";
    }

    /**
     * Ignores null and swallows close errors, so cleanup inside a catch block cannot replace the
     * failure being handled.
     */
    private static void closeQuietly(Closeable pCloseable)
    {
        try
        {
            if (pCloseable != null)
            {
                pCloseable.close();
            }
        }
        catch (Exception ex)
        {
        }
    }
}
