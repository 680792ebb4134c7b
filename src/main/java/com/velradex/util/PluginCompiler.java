/*
 * Writes a plug-in's source text into a tenant folder and compiles it there with the system Java
 * compiler. preparePackageDir gives the folder, ending in "/", that compile expects as its root.
 * compile returns a CompileResult with a success flag and one message per compiler diagnostic,
 * each carrying its line and column.
 */
package com.velradex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import com.velradex.rpc.igcServer;

/**
 * Compiles plug-in sources into appRoot/plugins/&lt;tenant&gt;/, the folder PluginRunner loads
 * plug-in classes from.
 */
public class PluginCompiler
{
	/** Makes (when missing) and returns the tenant's plug-in folder, ending with "/". */
	public static String preparePackageDir(String appRoot, String mts)
	{
		String dir = appRoot + "/plugins/" + mts + "/";
		// mkdirs leaves an existing folder as it is, so calling this again for the same tenant is
		// harmless.
		new File(dir).mkdirs();
		return dir;
	}

	/**
	 * Writes the source as root/&lt;package path&gt;/className.java and compiles it into root,
	 * with the server's class path and root on the class path.
	 */
	public static CompileResult compile(igcServer server, String root, String packageName, String className,
			String source)
	{
		// success keeps its default when no compiler is found, since the early return skips the
		// task.
		CompileResult result = new CompileResult();
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		if (compiler == null)
		{
			result.addMessage("no Java compiler is available (the server runs on a JRE)", 0, 0);
			return result;
		}
		// Package "a.b" gives "a/b/"; a null or empty package gives "", so the source sits
		// directly in root.
		String pkgDir = (packageName == null || packageName.equals("")) ? "" : packageName.replace('.', '/') + "/";
		// root is joined without a separator, so it must end with "/", as preparePackageDir's
		// result does.
		File srcFile = new File(root + pkgDir + className + ".java");
		FileUtil.writeFile(srcFile, source);

		DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<JavaFileObject>();
		StandardJavaFileManager fm = compiler.getStandardFileManager(diagnostics, null, null);
		try
		{
			List<String> options = new ArrayList<String>();
			options.add("-encoding");
			options.add("UTF-8");
			options.add("-d");
			options.add(root);
			options.add("-classpath");
			// Putting root on the class path lets this source use classes compiled into the same
			// folder earlier.
			options.add(System.getProperty("java.class.path") + File.pathSeparator + root);
			Iterable<? extends JavaFileObject> units = fm.getJavaFileObjectsFromFiles(Arrays.asList(srcFile));
			result.success = compiler.getTask(null, fm, diagnostics, options, null, units).call();
			// Diagnostics are copied after the task has run, whether it succeeded or not.
			for (Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics())
				result.addMessage(d.getKind() + ": " + d.getMessage(Locale.ENGLISH), d.getLineNumber(), d.getColumnNumber());
		}
		finally
		{
			// A failure while closing is ignored so that it cannot replace the compile result.
			try
			{
				fm.close();
			}
			catch (Exception ignore)
			{
			}
		}
		return result;
	}
}
