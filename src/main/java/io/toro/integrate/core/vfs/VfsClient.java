/*
 * Declares a client that reads from and writes to locations given as URL strings, using Apache
 * Commons VFS FileObject as its handle type. Reads return text, bytes, an InputStream or a
 * FileObject. Writes send a local File, a FileObject or a Reader's content to a URL. Most
 * operations also take an options map.
 */
package io.toro.integrate.core.vfs;

import io.toro.integrate.core.exception.ToroException;

import java.io.File;
import java.io.InputStream;
import java.io.Reader;
import java.util.Collections;
import java.util.Map;

import org.apache.commons.vfs2.FileObject;

public interface VfsClient {

    /**
     * Delegates to the two-argument form with an immutable empty map, so implementations always
     * receive a non-null options map.
     */
    default public String getString(String url) throws ToroException {
        return getString(url, Collections.emptyMap());
    }

    public String getString(String url, Map options) throws ToroException;
    
    /**
     * Same as getString: passes an immutable empty map to the two-argument form.
     */
    default public byte[] getBytes(String url) throws ToroException {
        return getBytes(url, Collections.emptyMap());
    }

    public byte[] getBytes(String url, Map options) throws ToroException;

    public FileObject getFileObject(String url) throws ToroException;
    public FileObject getFileObject(Map options) throws ToroException;
    public FileObject getFileObject(String url, Map options) throws ToroException;

    public void sendFile(String url, File file, Map options) throws ToroException;
    public void sendFile(String url, File file) throws ToroException;

    public void sendFile(String url, FileObject file) throws ToroException;
    public void sendFile(String url, FileObject file, Map options) throws ToroException;
    public void sendFile(String url, Reader fileReader, Map options) throws ToroException;
    public void sendFile(String url, Reader fileReader) throws ToroException;

    public InputStream getInputStream(String url) throws ToroException;
    public InputStream getInputStream(String url, Map options) throws ToroException;

}
