/*
 * Stand-in for ZipResourceFile of Google's expansion-file zip library, which no registry serves: the
 * one call that SellevioZip makes. Commons Compress reads the zip files.
 */
package com.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ZipResourceFile
{
  private final File[] m_files;
  private final ZipFile[] m_zips;

  // The files are searched in the order given: a patch file before the main one
  ZipResourceFile(File... files) throws IOException
  {
    m_files = files;
    m_zips = new ZipFile[files.length];
    for (int i = 0; i < files.length; ++i)
      m_zips[i] = new ZipFile(files[i]);
  }

  /**
   * A descriptor on the zip file at the data of the uncompressed entry with that path, or null when
   * no file holds it.
   */
  public AssetFileDescriptor getAssetFileDescriptor(String assetPath)
  {
    for (int i = 0; i < m_zips.length; ++i)
    {
      ZipArchiveEntry entry = m_zips[i].getEntry(assetPath);
      if (entry != null && entry.getMethod() == ZipArchiveEntry.STORED)
      {
        try
        {
          ParcelFileDescriptor fd = ParcelFileDescriptor.open(m_files[i], ParcelFileDescriptor.MODE_READ_ONLY);
          return(new AssetFileDescriptor(fd, entry.getDataOffset(), entry.getSize()));
        }
        catch (FileNotFoundException e)
        {
          return(null);
        }
      }
    }
    return(null);
  }
}
