/*
 * Reads an input stream bit by bit, most significant bit first, holding the current byte and one
 * byte of lookahead. Each bit read is added to a trace buffer and to a static count shared by
 * every reader.
 */
package bitstream;

import java.io.IOException;
import java.io.InputStream;

import com.googlecode.mp4parser.h264.CharCache;

public abstract class BitReader {
	protected static int bitCount;
	protected CharCache trace = new CharCache(50);
	private InputStream stream;
	/**
	 * Position in current, from 0 to 8; 8 means the byte is used up and the next readBit advances.
	 */
	int bitIndex;
	private int current;
	private int next;

	public BitReader(InputStream stream) throws IOException {
		this.stream = stream;
		current = stream.read();
		next = stream.read();
	}
	
	private void advance() throws IOException {
		current = next;
		next = stream.read();
		bitIndex = 0;
	}

	public int readBit() throws IOException {
		if (bitIndex == 8) {
			advance();
			if (current == -1) return -1;
		}
		int value = (current >> (7 - bitIndex)) & 0x1;
		bitIndex++;
		trace.append(value == 0 ? '0' : '1');
		bitCount++;
		return value;
	}

	public boolean readBoolean() throws IOException {
		return readBit() == 1;
	}

	public int readByte() throws IOException {
		// A partly read byte is dropped, and whole bytes bypass the trace and the bit count.
		if (bitIndex > 0) advance();
		int value = current;
		advance();
		return value;
	}

	public long readBits(int numBits) throws IOException {
		if (numBits > 64) throw new IllegalArgumentException("Can not readByte more then 64 bit");
		long value = 0;
		for (int i = 0; i < numBits; i++) {
			value <<= 1;
			value |= readBit();
		}
		
		return value;
	}
}
