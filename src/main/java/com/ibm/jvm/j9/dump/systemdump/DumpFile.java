package com.ibm.jvm.j9.dump.systemdump;

import java.io.IOException;

/**
 * The file that a dump is read from. Multi-byte values are read big-endian; Dump's *Ex readers
 * swap them for little-endian dumps.
 */
public interface DumpFile {
	String getDumpName();

	void close() throws IOException;

	byte readByte() throws IOException;

	void readFully(byte[] b, int off, int len) throws IOException;

	void readFully(byte[] b) throws IOException;

	int readInt() throws IOException;

	long readLong() throws IOException;

	short readShort() throws IOException;

	int readUnsignedByte() throws IOException;

	long length() throws IOException;

	int read() throws IOException;

	int read(byte[] b, int off, int len) throws IOException;

	int read(byte[] b) throws IOException;

	/**
	 * The dump readers seek to an absolute header offset before each group of reads, so every read
	 * continues from the last seek.
	 */
	void seek(long pos) throws IOException;

	long getFilePointer() throws IOException;
}
