package com.obtaren.serialization;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;

/**
 * This class provides functionality for writing / reading serialized objects.
 * 
 * 
 */
public class InOutSerializationHelper {
	private static final ThreadLocal<StringBuilder> threadLocalStringBuilder = new ThreadLocal<StringBuilder>() {
		@Override
		protected StringBuilder initialValue() {
			return new StringBuilder();
		}
	};

	/**
	 * Writes a string to the output stream.
	 * @param s - string to write.
	 * @param out - the output stream.
	 * @throws IOException In case of any error while writing to the output stream.
	 */
	public static void writeString(String s, ObjectOutput out) throws IOException {
		if(null == s) {
			out.writeInt(-1);
			return;
		}
		
		if(s.isEmpty()) {
			out.writeInt(0);
			return;
		}
		out.writeInt(s.length());
		out.writeChars(s);
	}

	/**
	 * Writes an object to the output stream
	 * @param o - the object to write
	 * @param out -  the output stream
	 * @throws IOException In case of any error while writing to the output stream.
	 */
	public static void writeObject(Object o, ObjectOutput out) throws IOException {
		out.writeObject(o);
	}
	
	/**
	 * Writes an int to the output stream
	 * @param i - the int to write
	 * @param out -  the output stream
	 * @throws IOException In case of any error while writing to the output stream.
	 */
	public static void writeInt(int i, ObjectOutput out) throws IOException{
		out.writeInt(i);
	}
	
	/**
	 * Reads an int from the input stream
	 * @param in - the stream which contains the int to read
	 * @throws IOException In case of any error while reading from the input stream.
	 * @return the int read.
	 */
	public static int readInt(ObjectInput in) throws IOException{
		return in.readInt();
	}
	
	/**
	 * Writes boolean to the output stream
	 * @param b - the boolean to write
	 * @param out -  the output stream
	 * @throws IOException In case of any error while writing to the output stream.
	 */
	public static void writeBoolean(boolean b, ObjectOutput out) throws IOException{
		int intValue = b ? 1 : 0;
		writeInt(intValue,out);
	}
	
	/**
	 * Reads a boolean from the input stream
	 * @param in - the stream which contains the boolean to read
	 * @throws IOException In case of any error while reading from the input stream.
	 * @return the boolean read.
	 */
	public static boolean readBoolean(ObjectInput in) throws IOException{
		return readInt(in) == 1;
	}
	
	/**
	 * Reads an object from the input stream
	 * @param in - the stream which contains the object to read
	 * @throws IOException In case of any error while reading from the input stream.
	 * @return the object read.
	 */
	public static Object readObject(ObjectInput in) throws IOException, ClassNotFoundException{
		return in.readObject();
	}
	

	/**
	 * Reads a string from the input stream.
	 * 
	 * @param in the stream containing the string to read.
	 * @return the string read.
	 * @throws IOException In case of any error while reading from the input stream.
	 */
	public static String readString(ObjectInput in) throws IOException {
		int len = in.readInt();
		if(len < 0) {
			return null;
		}
		if(len == 0) {
			return "";
		}
		
		StringBuilder sb = threadLocalStringBuilder.get();
		for(int i = 0; i <len; i++){
			sb.append(in.readChar());
		}
		String ret = sb.toString();
		sb.setLength(0);
		return ret;
	}

	/**
	 * Trims the thread local string builder's buffer to its current size.
	 * 
	 * Call after a set of <b>readString()</b> calls to release buffer memory that is no longer needed. 
	 */
	public static void clear(){
		threadLocalStringBuilder.get().trimToSize();
	}
	
	public static void main(String[] args) {
		try{
			ObjectOutputStream f = 
					new ObjectOutputStream(new FileOutputStream(new File("c:/tmp/ssd")));
			writeInt(444, f);
			writeString("", f);
			writeString("hello world2", f);
			writeObject(null, f);
			f.flush();
			f.close();
			
			ObjectInputStream in = 
				new ObjectInputStream(new FileInputStream(new File("c:/tmp/ssd")));
			System.out.println(readInt(in));
			System.out.println(readString(in));
			System.out.println(readString(in));
			System.out.println(readObject(in));
			
			in.close();
		}
		catch (Exception e) {
		}
		
	}


}
