package com.velradex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * File helpers. Texts are read and written as UTF-8 unless an encoding is given.
 */
public class FileUtil
{
	private static final Logger logger = LoggerFactory.getLogger(FileUtil.class);

	public static boolean isWindows()
	{
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/** The text of the file, or null when it cannot be read. */
	public static String readFile(File file)
	{
		return readFile(file, "UTF-8");
	}

	/** The text of the file in the encoding, or null when it cannot be read. */
	public static String readFile(File file, String encoding)
	{
		try
		{
			return new String(Files.readAllBytes(file.toPath()), encoding);
		}
		catch (IOException e)
		{
			logger.error("cannot read file " + file, e);
			return null;
		}
	}

	/**
	 * Writes the text to the file, replacing it; missing parent folders are made. A failure
	 * throws UncheckedIOException.
	 */
	public static void writeFile(File file, String content)
	{
		File parent = file.getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		try
		{
			Files.write(file.toPath(), (content == null ? "" : content).getBytes(StandardCharsets.UTF_8));
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	public static void writeFile(String path, String content)
	{
		writeFile(new File(path), content);
	}

	public static void writeFile(String directory, String fileName, String content)
	{
		writeFile(new File(directory, fileName), content);
	}

	public static boolean deleteFile(String path)
	{
		File f = new File(path);
		return f.exists() && f.delete();
	}

	/** Copies the file; with append set, the bytes are added to the end of an existing target. */
	public static void copyFile(String source, String target, boolean append) throws IOException
	{
		File parent = new File(target).getAbsoluteFile().getParentFile();
		if (parent != null && !parent.exists())
			parent.mkdirs();
		InputStream in = new FileInputStream(source);
		try
		{
			OutputStream out = new FileOutputStream(target, append);
			try
			{
				byte[] buf = new byte[8192];
				int n;
				while ((n = in.read(buf)) != -1)
					out.write(buf, 0, n);
			}
			finally
			{
				out.close();
			}
		}
		finally
		{
			in.close();
		}
	}

	/**
	 * The names of the files in the folder whose extension is ext (any case), sorted. A missing
	 * folder gives an empty list.
	 */
	public static List<String> listFiles(String directory, String ext)
	{
		List<String> names = new ArrayList<String>();
		File[] files = new File(directory).listFiles();
		if (files == null)
			return names;
		String suffix = "." + ext.toLowerCase();
		for (int i = 0; i < files.length; i++)
		{
			if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(suffix))
				names.add(files[i].getName());
		}
		Collections.sort(names);
		return names;
	}

	/** The fully qualified names of the top-level classes in the jar, sorted. */
	public static List<String> listClassNames(String jarPath) throws IOException
	{
		List<String> names = new ArrayList<String>();
		JarFile jar = new JarFile(jarPath);
		try
		{
			Enumeration<JarEntry> entries = jar.entries();
			while (entries.hasMoreElements())
			{
				String name = entries.nextElement().getName();
				if (name.endsWith(".class") && name.indexOf('$') < 0)
					names.add(name.substring(0, name.length() - 6).replace('/', '.'));
			}
		}
		finally
		{
			jar.close();
		}
		Collections.sort(names);
		return names;
	}

	/**
	 * Loads the class from the jar, with the jars in appRoot/lib (when present) on the class
	 * path as well.
	 */
	public static Class<?> loadClass(String appRoot, String jarPath, String className) throws Exception
	{
		List<URL> urls = new ArrayList<URL>();
		urls.add(new File(jarPath).toURI().toURL());
		File[] libs = new File(appRoot, "lib").listFiles();
		if (libs != null)
		{
			for (int i = 0; i < libs.length; i++)
			{
				if (libs[i].getName().toLowerCase().endsWith(".jar"))
					urls.add(libs[i].toURI().toURL());
			}
		}
		URLClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]), FileUtil.class.getClassLoader());
		return loader.loadClass(className);
	}
}
