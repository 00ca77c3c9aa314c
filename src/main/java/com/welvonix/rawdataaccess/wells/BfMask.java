package com.welvonix.rawdataaccess.wells;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A mask file: little-endian int32 rows, int32 cols, then rows x cols unsigned 16-bit values, row by
 * row.
 */
public class BfMask {

	private final int rows, cols;
	private final char[] values;

	public BfMask(String file) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(Path.of(file))).order(ByteOrder.LITTLE_ENDIAN);
		rows = b.getInt();
		cols = b.getInt();
		values = new char[rows * cols];
		// The char view starts after the two header ints and keeps the little-endian order set
		// above. Being unsigned, each value reads as 0 to 65535. The file must hold rows * cols
		// values, or the get throws.
		b.asCharBuffer().get(values);
	}

	public int getNrCols() {
		return cols;
	}

	public int getNrRows() {
		return rows;
	}

	public int getMaskAt(int c, int r) {
		// Row-major order: with 100 columns, well (5, 2) is at index 205. Only the array's own
		// bounds are checked.
		return values[r * cols + c];
	}

	/** @return the wells that hold code */
	public BitMask createMaskForCode(String name, int code) {
		BitMask mask = new BitMask(cols, rows);
		for (int i = 0; i < values.length; i++) {
			// Compares the whole value, not a bit, so only wells holding exactly code are set.
			if (values[i] == code) {
				mask.bits.set(i);
			}
		}
		return mask;
	}
}
