/*
 * Adds labelled reads on top of the bit reader. Each one decodes a field, prints a line with the
 * field's starting bit offset, its label, the raw traced bits and the value, then clears the trace
 * for the next field.
 */
package bitstream;

import java.io.IOException;
import java.io.InputStream;

import com.googlecode.mp4parser.h264.Debug;

public class LoggingBitReader extends BitReader {
	public LoggingBitReader(InputStream in) throws IOException {
		super(in);
	}

	private int readExpGolomb() throws IOException {
		int numPrefix = 0;
		while (readBit() == 0) numPrefix++;
		// Unsigned Exp-Golomb: for bits 00110, two zeros precede the 1, then the two bits 10 give
		// 2, so the value is 3 + 2 = 5; a lone 1 gives 0.
		return numPrefix > 0 ? (int)((1 << numPrefix) - 1 + readBits(numPrefix)) : 0;
	}
	
	private void logField(String label, String value) {
		StringBuilder sb = new StringBuilder();
		// Offset where this field's bits began; the label starts after nine characters, and
		// padding makes the trace end at character 100.
		String num = String.valueOf(bitCount - trace.length());
		int numLen = 8 - num.length();
		sb.append("@" + num);
		for (int i = 0; i < numLen; i++) sb.append(' ');
		sb.append(label);
		int alignment = 100 - sb.length() - trace.length();
		for (int i = 0; i < alignment; i++) sb.append(' ');
		sb.append(trace).append(" (" + value + ")");
		trace.clear();
		Debug.println(sb.toString());
	}
	
	public boolean readFlag(String label) throws IOException {
		boolean value = readBit() == 0 ? false : true;
		logField(label, value ? "1" : "0");
		return value;
	}
	
	public long readNamedBits(int numBits, String label) throws IOException {
		long value = readBits(numBits);
		logField(label, String.valueOf(value));
		return value;
	}
	
	public int readNamedInt(int numBits, String label) throws IOException {
		return (int)readNamedBits(numBits, label);
	}

	public int readNamedExpGolomb(String label) throws IOException {
		int value = readExpGolomb();
		logField(label, String.valueOf(value));
		return value;
	}

}
