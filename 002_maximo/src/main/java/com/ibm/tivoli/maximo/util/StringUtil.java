package com.ibm.tivoli.maximo.util;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintStream;

public class StringUtil {
	
	// ------------------------------------------------------------------------
	// Method: isEmptyString
	// Purpose: test if the string is an empty string (or null)
	// ------------------------------------------------------------------------
    public static boolean isEmptyString(String v) {
        return (((v == null) || (v.length() == 0)) ? true : false);
    }
    

    // ------------------------------------------------------------------------
 	// Method: isEmptyBytes
 	// Purpose: return true if a byte array is empty
 	// ------------------------------------------------------------------------
     public static boolean isEmptyBytes(byte[] bytes) {
         return (((bytes == null) || (bytes.length == 0)) ? true : false);
     } 
     
     public static boolean isEmptyVarargs(Object ... args){
    	 return (((args == null) || (args.length == 0)) ? true : false);
     }
    
 	// ------------------------------------------------------------------------
 	// Method: getHeader
 	// Purpose: Get the header portion of a string
 	// ------------------------------------------------------------------------
     public static String getHeader(String str, int header_len) {
         // Returns str unchanged when it is null, empty or shorter than header_len. For example,
         // ("abcdef", 3) gives "abc" and ("ab", 3) gives "ab". A negative header_len makes
         // substring throw.
         return ((isEmptyString(str) || (str.length() < header_len)) ? 
         		str : str.substring(0, header_len));
     }
 	
		
		// ------------------------------------------------------------------------
		// Method: stack trace to String
		// Purpose: convert the stack trace to a String for printing
		// ------------------------------------------------------------------------		
		public static String toString(Throwable th) {
			ByteArrayOutputStream stacktrace = new ByteArrayOutputStream();
			th.printStackTrace(new PrintStream(stacktrace));
			// The bytes are decoded with the platform default charset.
			return stacktrace.toString();			
		}
		
		// ------------------------------------------------------------------------
		// Method: toCurrentStackString
		// Purpose: the current call stack as a String
		// ------------------------------------------------------------------------		
		public static String toCurrentStackString() {
			ByteArrayOutputStream stacktrace = new ByteArrayOutputStream();
			// The trace's top frame is this method itself, not its caller.
			new Exception().printStackTrace(new PrintStream(stacktrace));
			return stacktrace.toString();
		}
		
		// ------------------------------------------------------------------------
		// Method: file2String
		// Purpose: read a file as ISO-8859-1 text
		// ------------------------------------------------------------------------
		public static String file2String(File toRead_file) throws Exception {
			return file2String(toRead_file, "ISO-8859-1");
		}
		
		// ------------------------------------------------------------------------
		// Method: file2String
		// Purpose: read a file as text in the given encoding
		// ------------------------------------------------------------------------
		public static String file2String(File toRead_file, String fromEnc_str) throws Exception {
			String ret_str = null;
			
			BufferedReader reader_i = null;
			FileInputStream fis_i = null;
			try {
				if (toRead_file != null && toRead_file.isFile()) {
					fis_i = 
							new FileInputStream(toRead_file);
					
					reader_i = 
							new BufferedReader(new InputStreamReader(fis_i, fromEnc_str));
					
					int 		 b_len;
					char[] 		 c_buf  = new char[b_len = 8192];
					
					StringBuffer sb_str = new StringBuffer();					
					while ((b_len = reader_i.read(c_buf, 0, c_buf.length)) != -1) {
						sb_str.append(c_buf, 0, b_len);								
					}
					
					// An existing empty file yields "", not null; null is never returned because
					// failures throw.
					ret_str = sb_str.toString();
				} else {
					// A null file is reported as "null" in the message; otherwise the canonical
					// path is used, which can itself throw an IOException.
					throw new Exception(new StringBuilder().
							append("Found [").
							append(toRead_file == null ? toRead_file : toRead_file.getCanonicalPath()).
							append("] is not a valid file!!!").
							toString());
				}
			} finally {
				// Closing the reader also closes the underlying FileInputStream; a stream whose
				// reader could not be made (unsupported encoding) is closed on its own.
				if (reader_i != null) {
					reader_i.close();
				} else if (fis_i != null) {
					fis_i.close();
				}
			}
			
			return ret_str;
		}
		
		// ------------------------------------------------------------------------
		// Method: string2File
		// Purpose: write a String to a file as ISO-8859-1 text
		// ------------------------------------------------------------------------
		public static void string2File(String str_to_write, File target_f) throws Exception {
			string2File(str_to_write, target_f, "ISO-8859-1");
		}
		
		// ------------------------------------------------------------------------
		// Method: string2File
		// Purpose: write a String to a file in the given encoding
		// ------------------------------------------------------------------------
		public static void string2File(String str_to_write, File target_f, String toEnc_str) throws Exception {			
			BufferedWriter writer_o = null;
			FileOutputStream fos_o = null;
			
			try {
				// An existing file is truncated and overwritten, and a missing one is created.
				fos_o = new FileOutputStream(target_f);
				writer_o = new BufferedWriter(new OutputStreamWriter(fos_o, toEnc_str));
				// A null string throws a NullPointerException here, after the file has already
				// been opened and truncated.
				writer_o.write(str_to_write, 0, str_to_write.length());				
			} finally {
				if (writer_o != null) { 
					// Closing flushes the BufferedWriter; without it the buffered text would never
					// reach the file.
					writer_o.close();
				} else if (fos_o != null) {
					fos_o.close();
				}
			}
		}
}
