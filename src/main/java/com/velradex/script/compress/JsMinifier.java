/*
 * Minifies JavaScript source with the YUI compressor, passing the text through in-memory UTF-8
 * byte streams and reporting parser messages through ScriptErrorReporter. Any exception is printed
 * and the input comes back unchanged, because the result starts as the input and is only replaced
 * after compression succeeds.
 */
package com.velradex.script.compress;

import com.yahoo.platform.yui.compressor.JavaScriptCompressor;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

public class JsMinifier {

    
    public static String compress(String jsCode,String fileName)
    {
        String outCode = jsCode;
		Writer outWriter = null;
		try
		{
 	        ByteArrayOutputStream out = new ByteArrayOutputStream();
	        ByteArrayInputStream in = new ByteArrayInputStream(outCode.getBytes(StandardCharsets.UTF_8));
	        InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
	        ScriptErrorReporter errorReporter = new ScriptErrorReporter();
			JavaScriptCompressor ccompressor = new JavaScriptCompressor(reader, errorReporter);
			outWriter = new BufferedWriter(new OutputStreamWriter(out, StandardCharsets.UTF_8));
			Writer writer = outWriter;
            // No line breaks are inserted (-1), local names are munged, all semicolons are kept
            // and micro-optimizations are switched off.
            ccompressor.compress(writer, -1, true, false, true, true);
            out.flush();
            // The buffered writer must be flushed before the byte array is read, or its tail would
            // be missing from the result.
            writer.flush();
            outCode = new String(out.toByteArray(),StandardCharsets.UTF_8);
            out.close();
            out = null; 
            writer.close();
            writer = null;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return outCode;

    }
}
