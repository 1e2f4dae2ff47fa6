/*
 * Three-float vector whose arithmetic methods change the vector in place and return it for
 * chaining; only cross builds a new one. A caller that needs the original values must copy them
 * first with the copy constructor.
 */
package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public final class Vec3 {

	public float x;
	public float y;
	public float z;

	public Vec3() {
	}

	public Vec3(final Vec3 other) {
		x = other.x;
		y = other.y;
		z = other.z;
	}

	public Vec3(final float x, final float y, final float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vec3(final float[] values) {
		x = values[0];
		y = values[1];
		z = values[2];
	}

	public final Vec3 normalize() {
		final float length = (float) Math.sqrt(x * x + y * y + z * z);
		// A zero-length vector is left unchanged rather than divided by zero.
		if (length != 0) {
			scale(1 / length);
		}
		return this;
	}

	public final Vec3 scale(final float f) {
		x *= f;
		y *= f;
		z *= f;
		return this;
	}

	public final Vec3 add(final Vec3 other) {
		x += other.x;
		y += other.y;
		z += other.z;
		return this;
	}

	public final Vec3 subtract(final Vec3 other) {
		x -= other.x;
		y -= other.y;
		z -= other.z;
		return this;
	}

	public final float dot(final Vec3 other) {
		return x * other.x + y * other.y + z * other.z;
	}

	public final Vec3 cross(final Vec3 other) {
		// For example, (1,0,0) cross (0,1,0) gives (0,0,1).
		return new Vec3(y * other.z - z * other.y, z * other.x - x * other.z, x * other.y - y * other.x);
	}

	@Override
	public final String toString() {
		return "x=" + x + " y=" + y + " z=" + z;
	}

	public static FloatBuffer createFloatBuffer(int elementCount) {
		// Four bytes per float, in the platform's native byte order.
		return ByteBuffer.allocateDirect(elementCount << 2).order(ByteOrder.nativeOrder()).asFloatBuffer();
	}
}
