/*
 * Collects everything written through the DataOutputStream methods in an in-memory byte buffer,
 * and toByteArray returns those bytes as an array.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;

public final class ByteDataOutput extends DataOutputStream implements DataOutput {

	private final ByteArrayOutputStream byteBuffer;

	public ByteDataOutput() {
		this(new ByteArrayOutputStream());
	}

	private ByteDataOutput(ByteArrayOutputStream out) {
		super(out);
		this.byteBuffer = out;
	}

	public final byte[] toByteArray() {
		return byteBuffer.toByteArray();
	}
}
