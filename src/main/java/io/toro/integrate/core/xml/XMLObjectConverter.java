/*
 * Converts between Java objects and XML or JSON text. Subclasses implement one set of from and to
 * methods that take a Type. The fromXML/toXML and fromJSON/toJSON helpers only fix that Type
 * argument. Reads take a string, Reader, InputStream, URL or File and return an instance of the
 * requested class. Writes return a string or write into a Writer or OutputStream.
 */
package io.toro.integrate.core.xml;

import io.toro.integrate.core.exception.ToroException;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.URL;

public abstract class XMLObjectConverter {

	/**
	 * The Type chooses the format to parse; the class gives the type of the returned object.
	 */
	public abstract <T> T from(Type type, String content, Class<T> c) throws ToroException;
	public abstract <T> T from(Type type, Reader reader, Class<T> c) throws ToroException;
	public abstract <T> T from(Type type, InputStream input, Class<T> c) throws ToroException;
	public abstract <T> T from(Type type, URL url, Class<T> c) throws ToroException;
	public abstract <T> T from(Type type, File file, Class<T> c) throws ToroException;

	/**
	 * Returns the serialized text; the two overloads below write the same output into a
	 * caller-supplied Writer or OutputStream instead.
	 */
	public abstract String to(Type type, Object object) throws ToroException;
	public abstract void to(Type type, Object object, Writer writer) throws ToroException;
	public abstract void to(Type type, Object object, OutputStream output) throws ToroException;


	/**
	 * Each XML helper calls the matching abstract method with Type.XML and returns its result
	 * unchanged.
	 */
	public <T> T fromXML(String content, Class<T> c) throws ToroException {
		return from(Type.XML, content, c);
	}

	public <T> T fromXML(Reader reader, Class<T> c) throws ToroException {
		return from(Type.XML, reader, c);
	}

	public <T> T fromXML(InputStream input, Class<T> c) throws ToroException {
		return from(Type.XML, input, c);
	}

	public <T> T fromXML(URL url, Class<T> c) throws ToroException {
		return from(Type.XML, url, c);
	}

	public <T> T fromXML(File file, Class<T> c) throws ToroException {
		return from(Type.XML, file, c);
	}

	public String toXML(Object object) throws ToroException {
		return to(Type.XML, object);
	}

	public void toXML(Object object, Writer writer) throws ToroException {
		to(Type.XML, object, writer);
	}

	public void toXML(Object object, OutputStream output) throws ToroException {
		to(Type.XML, object, output);
	}

	/**
	 * Each JSON helper calls the matching abstract method with Type.JSON.
	 */
	public <T> T fromJSON(String content, Class<T> c) throws ToroException {
		return from(Type.JSON, content, c);
	}

	public <T> T fromJSON(Reader reader, Class<T> c) throws ToroException {
		return from(Type.JSON, reader, c);
	}

	public <T> T fromJSON(InputStream input, Class<T> c) throws ToroException {
		return from(Type.JSON, input, c);
	}

	public <T> T fromJSON(URL url, Class<T> c) throws ToroException {
		return from(Type.JSON, url, c);
	}

	public <T> T fromJSON(File file, Class<T> c) throws ToroException {
		return from(Type.JSON, file, c);
	}

	public String toJSON(Object object) throws ToroException {
		return to(Type.JSON, object);
	}

	public void toJSON(Object object, Writer writer) throws ToroException {
		to(Type.JSON, object, writer);
	}

	public void toJSON(Object object, OutputStream output) throws ToroException {
		to(Type.JSON, object, output);
	}

	/**
	 * Abstract with no shared behaviour; each subclass decides what cached state it drops.
	 */
	public abstract void clearCaches();


	/**
	 * The two formats the abstract from and to methods must handle.
	 */
	public enum Type {
		XML,
		JSON
	}

}
