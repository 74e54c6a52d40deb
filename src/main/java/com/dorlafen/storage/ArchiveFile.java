/*
 * Indexes a compressed archive (zip or jar, gzip, bzip2 or tar) into an ordered list of entry
 * names and a case-insensitive name map, and serves entry contents as StorageFiles. open chooses a
 * zip path from mode bit 1 or the suffix; otherwise openStream picks a path from the stream's
 * type, wrapping the stream once by suffix when the type is not recognized. A disk zip keeps its
 * ZipEntry objects and reads content on demand, but stream-based archives copy each entry's body
 * while indexing, because a sequential stream cannot be read again. The mode field records the
 * form: 1 zip, 2 single gzip file, 4 tar, 8 single bzip2 file. The static entry operations fetch a
 * shared CompressFile, work under its monitor and release it in a finally block.
 */
package com.dorlafen.storage;

import com.dorlafen.global.CaseFoldHashMap;
import com.dorlafen.global.ObjectList;
import com.dorlafen.global.SQLState;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Compressed archive file access
 */
public class ArchiveFile extends MemoryRegistry {
  /**
   * Class object for java.io.InputStream, loaded on first use and then reused as the constructor
   * parameter type when tar and bzip2 streams are built by reflection.
   */
  static Class inputStreamClass;

  /***************************************************************************************
   * Archive operation
   ***************************************************************************************/
  private ArchiveFile() {
    // Names are looked up ignoring case, as in the map that writeZip installs.
    entries = new CaseFoldHashMap(32, true);
  }

  /** Release open resources */
  protected void close() throws SQLException {
    try {
      // Nothing is closed unless a source is open and one of the four form bits is set.
      if (source != null && (mode & 0xF) != 0) {
        if (source instanceof ZipFile) {
          // Entries still being copied read from the zip file, so they are copied to the end first.
          Object[] values = entries.values();
          for (int i = 0; i < values.length; i++)
            if (values[i] instanceof ArchiveEntry && ((ArchiveEntry)values[i]).entry != null &&
                ((ArchiveEntry)values[i]).entry.file instanceof StreamPump)
              ((StreamPump)((ArchiveEntry)values[i]).entry.file).awaitCompletion();
          ((ZipFile)source).close();
        }
        else if (source instanceof InputStream)
          ((InputStream)source).close();
      }
    } catch (IOException ex) {
      throw SQLState.SQLException(ex.toString(), 393216);
    } finally {
      // Cleared in finally, so even a failing close leaves the archive without a source and a
      // second close does nothing.
      source = null;
    }
  }

  /** Open related archive file, which supports zip, tar, tgz, tar.gz, gz and bz2 compression form */
  protected static ArchiveFile open(StorageFile file)
    throws SQLException {
    // Open a compression stream
    String name = file.getFullName();
    try {
      // Mode bit 1 or a ".zip" or ".jar" suffix, in any case, selects zip handling; for example
      // "Data.JAR" is read as a zip.
      if ( (file.getMode() & 1) != 0 ||
           name.toLowerCase().endsWith(".zip") ||
           name.toLowerCase().endsWith(".jar")) {
        // A disk file can be opened as a ZipFile with random access, so only names are indexed
        // here and each entry is read later through getEntry.
        if (file instanceof DiskStorageFile) {
          ArchiveFile archive = new ArchiveFile();
          archive.mode = 1;
          ZipFile zfile = new ZipFile(((DiskStorageFile)file).getFile());
          archive.source = zfile;
          Enumeration enu = zfile.entries();
          while (enu.hasMoreElements()) {
            ZipEntry entry = (ZipEntry)enu.nextElement();
            String ename = normalizePath(entry.getName());
            archive.entryNames.add(ename);
            // The map value is the raw ZipEntry; resolveEntry later replaces it with an
            // ArchiveEntry.
            archive.entries.put(ename, entry);
          }
          return archive;
        } else {
          // Other storage offers only a sequential stream, which is read as a zip stream and fully
          // indexed by openStream.
          InputStream stream = file.openInputStream();
          if (!(stream instanceof ZipInputStream))
            stream = new ZipInputStream(stream);
          return openStream(name, stream, file.getContext(), true);
        }
      } else {
        InputStream stream = file.openInputStream();
        // Non-zip names go to openStream, which checks the stream's type first and falls back to
        // the name suffix.
        return openStream(name, stream, file.getContext(), true);
      }
    } catch (IOException ex) {
      throw SQLState.SQLException(null, ex, 393216);
    }
  }

  /** Format path for ZIP file */
  private static String normalizePath(String path) {
    // Backslashes become slashes and one trailing slash is dropped, so "dir\sub/" becomes
    // "dir/sub" and matches the same map key; an empty path makes charAt throw
    // StringIndexOutOfBoundsException.
    String nm = path.replace('\\', '/');
    if (nm.charAt(nm.length() - 1) == '/')
      nm = nm.substring(0, nm.length() - 1);
    return nm;
  }

  /**
   * Create from an input stream. Zip, gzip, bzip2 and tar streams are recognized by their type;
   * when bAuto is set, other streams are wrapped according to the suffix of the name.
   */
  private static ArchiveFile openStream(String name, InputStream stream, ConnectionSettings settings, boolean bAuto)
    throws SQLException {
    ArchiveFile file = new ArchiveFile();

    try {
      // Each entry is read now because the zip stream cannot be rewound; directory entries get a
      // FileEntry with no content.
      if (stream instanceof ZipInputStream) {
        file.mode = 1;
        file.source = stream;
        ZipEntry entry;
        ZipInputStream zs = (ZipInputStream)stream;
        // getNextEntry leaves zs at the start of that entry's data, so fromStream copies just that
        // entry's bytes.
        while ( (entry = zs.getNextEntry()) != null) {
          String ename = normalizePath(entry.getName());

          FileEntry fen = new FileEntry(entry);
          file.entryNames.add(ename);
          file.entries.put(ename, fen);
          if (entry.isDirectory()) continue;

          // Store the entry content so that it can be read later
          fen.file = fromStream(ename, zs, settings);
        }
      } else if (stream instanceof GZIPInputStream) {
        GZIPInputStream gStream = (GZIPInputStream)stream;
        // The gzip stream holds a tar unless the name ends in a plain ".gz": "a.tgz" and
        // "a.tar.gz" give mode 4, while "a.csv.gz" gives a single file in mode 2.
        if (!name.toLowerCase().endsWith(".gz") ||
            name.toLowerCase().endsWith(".tar.gz")) {
          file.mode = 4;
          file.source = file.openTar(gStream, settings);
        } else { // Single gzip-compressed file
          file.mode = 2;
          file.source = gStream;
          // Dropping the three characters of ".gz" gives the entry name, so "a.csv.gz" yields
          // "a.csv"; the map value is the gzip stream, which getEntry copies from later.
          String ename = name.substring(0, name.length() - 3);
          file.entryNames.add(ename);
          file.entries.put(ename, gStream);
        }
      } else if (stream.getClass().getName().equals("org.apache.tools.bzip2.CBZip2InputStream")) {
        // Same rule as for gzip: "a.tar.bz2" or any name without ".bz2" is read as a tar.
        if (!name.toLowerCase().endsWith(".bz2") ||
            name.toLowerCase().endsWith(".tar.bz2")) {
          file.mode = 4;
          file.source = file.openTar(stream, settings);
        } else {
          file.mode = 8;
          file.source = stream;
          // "x.bz2" gives the entry name "x" by removing the last four characters.
          String ename = name.substring(0, name.length() - 4);
          file.entryNames.add(ename);
          file.entries.put(ename, stream);
        }
      } else if (stream.getClass().getName().equals("org.apache.tools.tar.TarInputStream")) {
        file.mode = 4;
        file.source = file.openTar(stream, settings);
      } else if (!bAuto)
        return null;
      else { // Automatically identify the form of compression based on the file name suffix
        // The wrapped stream is matched by a type branch above; passing bAuto false keeps a stream
        // from being wrapped a second time.
        if (name.toLowerCase().endsWith(".zip") ||
            name.toLowerCase().endsWith(".jar")) {
          return openStream(name, new ZipInputStream(stream), settings, false);
        } else if (name.toLowerCase().endsWith(".gz") ||
                   name.toLowerCase().endsWith(".tgz")) {
          return openStream(name, new GZIPInputStream(stream), settings, false);
        } else if (name.toLowerCase().endsWith(".bz2")) {
          // Check and skip the "BZ" header
          char[] begins = new char[] {'B', 'Z'};
          // The two header bytes are consumed here, so the bzip2 decoder receives the stream
          // positioned just after them.
          for (int i = 0; i < begins.length; i++) {
            if (stream.read() != begins[i])
              throw new IOException("Invalid bz2 file " + name);
          }
          InputStream s;
          try {
            // Built by reflection so the bzip2 classes are needed only when such a file is opened;
            // any failure to build the decoder becomes an SQLException.
            s = (InputStream)Class.forName("org.apache.tools.bzip2.CBZip2InputStream").
                getConstructor(new Class[] {inputStreamClass != null ? inputStreamClass : (inputStreamClass = loadClass("java.io.InputStream"))}).
                newInstance(new Object[] {stream});
          } catch (Exception er) {
            throw SQLState.SQLException("For BZ2 support, you should download http://www.acme.example/test/tarbz2.jar package.",
                                  393216);
          }
          return openStream(name, s, settings, false);
        } else {
          // Any other suffix is read as an uncompressed tar.
          file.mode = 4;
          file.source = file.openTar(stream, settings);
        }
      }
    } catch (IOException ex) {
      throw SQLState.SQLException(null, ex, 393216);
    }
    return file;
  }

  /**
   * Read the entries of a tar stream, wrapping the stream into a tar stream when needed.
   */
  private InputStream openTar(InputStream stream, ConnectionSettings settings)
    throws SQLException {
    try {
      Class tClass = Class.forName("org.apache.tools.tar.TarInputStream");
      InputStream tStream = stream;
      // A stream that is already a tar stream is used as is, otherwise it is wrapped.
      if (!stream.getClass().getName().equals("org.apache.tools.tar.TarInputStream"))
        tStream = (InputStream)(tClass.getConstructor(new Class[] {
                                     inputStreamClass != null ? inputStreamClass : (inputStreamClass = loadClass("java.io.InputStream"))
                                     }).newInstance(new Object[] {stream}));
      Method getNextEntry = tClass.getMethod("getNextEntry", null);

      Class tarClass = Class.forName("org.apache.tools.tar.TarEntry");
      Method getName = tarClass.getMethod("getName", null);
      Method isDirectory = tarClass.getMethod("isDirectory", null);
      FileEntry entry;
      Object tarEntry;

      // Each call reads the next header; fromStream then copies that entry's body from the same
      // stream before the next header is read.
      while ( (tarEntry = getNextEntry.invoke(tStream, null)) != null) {
        String ename = normalizePath( (String)getName.invoke(tarEntry, null));
        entryNames.add(ename);
        // The FileEntry is built from the name, which resolveEntry later reads back as the entry
        // name for tar archives.
        entry = new FileEntry(ename);
        entries.put(ename, entry);
        if ( ( (Boolean)isDirectory.invoke(tarEntry, null)).booleanValue())
          continue;
        else
          entry.file = fromStream(ename, tStream, settings);
      }
      // The tar stream becomes the archive's source, so close shuts it.
      return tStream;
    } catch (SQLException ex) {
      // An SQLException from fromStream passes unchanged instead of being reported as missing tar
      // support.
      throw ex;
    } catch (InvocationTargetException ex) {
      // Failures inside reflectively called methods arrive wrapped, so the cause is unwrapped and
      // reported itself.
      Throwable t = ex.getTargetException();
      if (t instanceof SQLException)
        throw (SQLException)t;
      else
        throw SQLState.SQLException(null, t, 393216);
    } catch (Exception e) {
      // Any other failure, such as the tar classes not being found, is reported as missing tar
      // support.
      throw SQLState.SQLException("For TAR support, you should download http://www.acme.example/test/tarbz2.jar package.",
                            e, 393216);
    }
  }

  /***************************************************************************************
   * General entry operation of compressed files
   ***************************************************************************************/
  /**
   * Get the stored file of an entry of a compressed file.
   */
  protected static StorageFile getEntry(StorageFile file, Object source)
    throws SQLException {
    StorageFile result = null;
    CompressFile compressor = null;
    try {
      // The CompressFile is shared; all access to its archive happens under its monitor, and the
      // finally block releases it even when reading fails.
      compressor = CompressFile.getOrCreate(file);
      synchronized (compressor) {
        try {
          if ( (compressor.compressor.mode & 1) != 0) {
            if (compressor.compressor.source instanceof ZipFile) {
              if (source instanceof ZipEntry) {
                // For a disk zip each call opens a new stream for the entry and copies it using
                // the entry's recorded size.
                InputStream stream = ( (ZipFile)compressor.compressor.source).getInputStream( (ZipEntry)source);
                result = storeSizedEntry( ( (ZipEntry)source).getName(), file, stream, file.getContext(), ( (ZipEntry)source).getSize());
              } else
                result = StoreFactory.createTemp("Acme", file.getContext());
            } else if (compressor.compressor.source instanceof ZipInputStream) {
              // The stream was read while indexing, so the content stored for the entry is used.
              Object obj = null;
              if (source instanceof ZipEntry)
                obj = compressor.compressor.entries.get(normalizePath( ( (ZipEntry)source).getName()));
              if (obj instanceof ArchiveEntry)
                obj = ( (ArchiveEntry)obj).entry;
              if (obj instanceof FileEntry && ( (FileEntry)obj).file != null)
                result = ( (FileEntry)obj).file;
              else
                result = StoreFactory.createTemp("Acme", file.getContext());
            }
          } else if ( (compressor.compressor.mode & 2) != 0 ||
                      (compressor.compressor.mode & 8) != 0) {
            // A single gzip or bzip2 file has one entry, so the content is whatever the source
            // stream yields, stored under the archive's full name.
            result = fromStream(file.getFullName(), (InputStream)compressor.compressor.source, file.getContext());
          } else if ( (compressor.compressor.mode & 4) != 0) {
            Object obj = compressor.compressor.entries.get(source);
            FileEntry fen = null;
            if (obj instanceof FileEntry)
              fen = (FileEntry)obj;
            else if (obj instanceof ArchiveEntry)
              fen = ( (ArchiveEntry)obj).entry;
            // When a tar entry's copied content no longer exists, the archive is reopened from
            // compressor.file, which indexes and copies every entry again.
            if (fen == null ||
                fen.file instanceof DiskStorageFile && !fen.file.exists() ||
                fen.file instanceof StreamPump && !fen.file.exists()) {
              compressor.compressor = ArchiveFile.open(compressor.file);
              fen = (FileEntry)compressor.compressor.entries.get(source);
            }

            // The content is returned only if it still exists or is held in memory; otherwise an
            // error names the entry and the archive.
            if (fen != null &&
                ((fen.file instanceof DiskStorageFile && fen.file.exists()) ||
                (fen.file instanceof StreamPump && fen.file.exists()) ||
                (fen.file instanceof MemoryStorageFile)))
              result = fen.file;
            else
              throw SQLState.SQLException("Failed to find " + source + " in " + compressor.file, 393216);
          } else
            throw new SQLException("Inner error for compress file");
        } catch (IOException ie) {
          throw SQLState.SQLException(null, ie, 393216);
        }
      }
    } finally {
      // RemoteFile.release does nothing for null, so this is harmless when getOrCreate itself
      // failed.
      RemoteFile.release(compressor, file.getContext());
    }
    return result;
  }

  /**
   * Parse the compressed object specified StorageFile instance
   */
  protected static StorageFile resolveEntry(StorageFile file,
                                            String name, String ext)
    throws SQLException {
    // The extension is appended unless the name already ends with it and is longer than the
    // suffix: "t" with "dbf" gives "t.dbf", "t.dbf" stays, ".dbf" gives ".dbf.dbf".
    if (ext != null && ext.length() != 0 &&
        (!name.toLowerCase().endsWith("." + ext) || name.length() <= ext.length() + 1))
      name += ("." + ext);
    String entryname = name;
    StorageFile parent = file;
    // A name under an entry that is not itself an archive is looked up in the owning archive with
    // that entry as prefix: entry "data" and name "t.dbf" give "data/t.dbf".
    if (parent instanceof ArchiveEntry && !parent.isArchived()) {
      entryname = ((ArchiveEntry)file).entryName + '/' + name;
      parent = parent.getOwner();
    }

    ArchiveEntry entry = null;
    CompressFile compressor = null;
    try {
      compressor = CompressFile.getOrCreate(parent);
      synchronized (compressor) {
        Object obj = compressor.compressor.entries.get(entryname);
        // An existing ArchiveEntry is reused, so repeated lookups of one name share one object.
        if (obj instanceof ArchiveEntry) {
          entry = (ArchiveEntry)obj;
        } else {
          FileEntry fen = null; // Stays null when the entry does not exist yet
          if (obj != null) {
            fen = (obj instanceof FileEntry) ? (FileEntry)obj :
                new FileEntry(obj);
            // The name is taken from the archive's own record: a zip entry's normalized name or a
            // tar entry's name string; single-file forms keep the name looked up.
            if ( (compressor.compressor.mode & 1) != 0)
              entryname = normalizePath( ( (ZipEntry)fen.source).getName());
            else if ( (compressor.compressor.mode & 2) != 0 ||
                      (compressor.compressor.mode & 8) != 0)
              ;
            else if ( (compressor.compressor.mode & 4) != 0)
              entryname = (String)fen.source;
            else
              throw new SQLException("Inner error for compress file");
          }
          // The entry is created and cached even when fen is null, so a later lookup of the same
          // name returns this same object.
          entry = new ArchiveEntry(parent, fen, entryname, ext);
          compressor.compressor.entries.put(entryname, entry);
        }
      }
    } finally {
      RemoteFile.release(compressor, file.getContext());
    }

    // For a missing entry whose name starts with the archive's path, in any case, the prefix is
    // stripped and the lookup repeats: path "db.zip" and name "db.zip/t.dbf" resolve "t.dbf";
    // "db.zip" itself, or with one more character, returns the archive.
    if (entry.entry == null && name.indexOf('/') >= 0) {
      String parentName = parent.getPath();
      if (name.toLowerCase().startsWith(parentName.toLowerCase())) {
        if (name.length() <= parentName.length() + 1)
          return parent;
        else
          return resolveEntry(file, name.substring(parentName.length() + 1), ext);
      }
    }
    return entry;
  }

  /**
   * List all items in the archive that match a wildcard
   */
  protected static String[] listEntries(StorageFile file, String wildcard)
    throws SQLException {
    CompressFile compressor = null;
    ObjectList names = null;
    try {
      compressor = CompressFile.getOrCreate(file);
      // The name list is taken while the CompressFile is held and matched against the wildcard
      // after release.
      names = compressor.compressor.entryNames;
    } finally {
      RemoteFile.release(compressor, file.getContext());
    }

    return matchNames(names, wildcard);
  }

  /**
   * Write the given entries into the archive.
   */
  public static void rewrite(StorageFile file, StorageFile newFile,
                             ObjectList entries, ObjectList inputs,
                             CaseFoldHashMap excluded)
    throws SQLException {
    CompressFile compressor = null;
    try {
      compressor = CompressFile.getOrCreate(file);
      synchronized (compressor) {
        try {
          if ( (compressor.compressor.mode & 1) != 0) {
            if (compressor.compressor.source instanceof ZipFile) {
              // A ZipFile source is created only from a DiskStorageFile in open, which backs the
              // cast of file.
              writeZip(compressor.compressor, (DiskStorageFile)file, (DiskStorageFile)newFile,
                       entries, inputs, excluded);
            } else if (compressor.compressor.source instanceof ZipInputStream) {
            }
          } else if ( (compressor.compressor.mode & 2) != 0 ||
                      (compressor.compressor.mode & 8) != 0 ||
                      (compressor.compressor.mode & 4) != 0) {
          } else
            throw new SQLException("Inner error for compress file");
        } catch (IOException ie) {
          throw SQLState.SQLException(null, ie, 393216);
        }
      }
    } finally {
      RemoteFile.release(compressor, file.getContext());
    }
  }

  /** Write a zip with the given entries, copying the other entries of the original archive */
  private static void writeZip(MemoryRegistry archive, DiskStorageFile file, DiskStorageFile newFile,
                               ObjectList entries, ObjectList inputs,
                               CaseFoldHashMap excluded)
    throws IOException, SQLException {
    // Writing over the archive goes to a temporary sibling, because the original is still being
    // read through its ZipFile during the copy.
    boolean bReplace = file.equals(newFile);
    DiskStorageFile ret = bReplace ? (DiskStorageFile)file.
        createTempSibling("Acme", "TMP") : newFile;

    ZipOutputStream stream = new ZipOutputStream(new FileOutputStream(ret.getFile()));
    byte[] bytes = new byte[1024];
    ObjectList newNames = new ObjectList(32);
    CaseFoldHashMap entryNames = new CaseFoldHashMap(32, true);
    // New entry names are registered first, so originals with the same name are skipped in the
    // copy loop below.
    for (int i = 0; i < entries.getSize(); i++) {
      ArchiveEntry entry = (ArchiveEntry)entries.get(i);
      newNames.add(entry.entryName);
      entryNames.put(entry.entryName, new ZipEntry(entry.entryName));
    }

    ZipFile zfile = (ZipFile)archive.source;
    for (int i = 0; i < archive.entryNames.getSize(); i++) {
      String name = (String)archive.entryNames.get(i);
      if (entryNames.containsKey(name) || excluded != null && excluded.containsKey(name))
        continue;

      Object obj = archive.entries.get(name);
      // Map values may be a raw ZipEntry, a FileEntry or an ArchiveEntry; each is reduced to its
      // ZipEntry.
      if (obj instanceof FileEntry) obj = ((FileEntry)obj).source;
      else if (obj instanceof ArchiveEntry) obj = ((ArchiveEntry)obj).entry.source;

      ZipEntry entry = (ZipEntry)obj;
      InputStream istream = zfile.getInputStream(entry);
      // A new ZipEntry carrying only the name lets the output stream compute sizes and compression
      // again instead of copying the old values.
      stream.putNextEntry(new ZipEntry(entry.getName()));

      int len;
      while ( (len = istream.read(bytes)) > 0)
        stream.write(bytes, 0, len);
      istream.close();

      // Entry kept from the original archive
      newNames.add(name);
      entryNames.put(name, entry);
    }

    // New entries are written after the kept ones; inputs.get(i) supplies the content of
    // entries.get(i), so both lists must share length and order.
    for (int i = 0; i < entries.getSize(); i++) {
      ZipEntry entry = (ZipEntry)entryNames.get( ( (ArchiveEntry)entries.get(i)).entryName);
      stream.putNextEntry(new ZipEntry(entry.getName()));
      RandomAccessStore pump = (RandomAccessStore)inputs.get(i);
      int len;
      long position = 0;
      // Content is read by absolute position; the loop ends once readAt returns zero or less.
      while ( (len = pump.readAt(position, bytes)) > 0) {
        stream.write(bytes, 0, len);
        position += len;
      }
    }
    // putNextEntry closes the previous entry itself, so only the last entry needs closeEntry.
    stream.closeEntry();
    stream.close();

    // The old ZipFile is closed and the file deleted before the temporary file is renamed into
    // place; if that fails the temporary file is deleted and the original IOException is rethrown.
    if (bReplace) {
      try {
        ((ZipFile)archive.source).close();
        file.delete();
      } catch (IOException ex) {
        try {
          ret.delete();
        } catch (Throwable er) {
          throw ex;
        }
        throw ex;
      }
      ret.rename(file);

      // The archive is reopened from the new file and its index replaced, so later lookups see the
      // rewritten entries.
      archive.source = new ZipFile(file.getFile());
      archive.entryNames = newNames;
      archive.entries = entryNames;
    }
  }

  /**
   * Load a class by name.
   * @param className String Class Name
   */
  static Class loadClass(String className) {
    try {
      // ClassNotFoundException is turned into NoClassDefFoundError, so callers need not declare
      // the checked exception.
      return Class.forName(className);
    } catch (java.lang.ClassNotFoundException e) {
      throw new java.lang.NoClassDefFoundError(e.getMessage());
    }
  }

}
