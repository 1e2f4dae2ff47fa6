/*
 * Creates an OpenGL 2D texture from an image read with ImageIO, taken either from a named resource
 * or from a caller's stream. upload copies the pixels bottom row first into RGB or RGBA bytes and
 * creates and binds the texture; loadStream then limits how many mipmap levels may be used and,
 * for streams, generates them. The texture is left bound after construction.
 */
package unnamed;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.GL_TEXTURE_MAX_LEVEL;
import static org.lwjgl.opengl.GL30.glGenerateMipmap;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * Represents a texture in OpenGL.
 */
public final class Texture {

	static {
		// Disables ImageIO's disk cache, so streams are buffered in memory.
		ImageIO.setUseCache(false);
	}

	private int textureId;

	public Texture(final String resourceName) {
		// ImageIO.read leaves the stream open, so the resource is closed here.
		try (InputStream stream = getClass().getResourceAsStream(
				resourceName.startsWith("/") ? resourceName : "/res/textures/" + resourceName)) {
			// One level and no mipmaps: MAX_LEVEL 0 lets the LINEAR_MIPMAP_LINEAR minifying filter
			// use the base level alone.
			loadStream(resourceName, stream, 1, false);
		} catch (final IOException e) {
			throw new RuntimeException("Unable to close texture resource: " + resourceName, e);
		}
	}

	public Texture(final InputStream stream) {
		// Allows levels 0 to 5 and generates them; this constructor does not close the stream.
		loadStream("input stream", stream, 6, true);
	}

	private void loadStream(final String description, final InputStream stream, final int levels,
			final boolean generateMipmaps) {
		try {
			// When the stream holds no readable image, ImageIO.read returns null and upload throws
			// NullPointerException, which is reported together with IOException below.
			upload(ImageIO.read(stream));
			glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, levels - 1);
			if (generateMipmaps) {
				try {
					glEnable(GL_TEXTURE_2D);
					glGenerateMipmap(GL_TEXTURE_2D);
				} catch (final IllegalStateException e) {
					// If mipmap generation throws IllegalStateException, the texture falls back to
					// its base level only.
					glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAX_LEVEL, 0);
				}
			}
		} catch (IOException | NullPointerException e) {
			throw new RuntimeException("Unable to read texture from stream: " + description, e);
		}
	}

	private void upload(final BufferedImage image) {
		final int width = image.getWidth();
		final int height = image.getHeight();
		final boolean hasAlpha = image.getColorModel().hasAlpha();
		final ByteBuffer buffer = ByteBuffer.allocateDirect((hasAlpha ? 4 : 3) * width * height);
		// Rows run bottom to top because GL puts the first row at t = 0, while the image has y = 0
		// at the top.
		for (int y = height - 1; y >= 0; y--) {
			for (int x = 0; x < width; x++) {
				final int rgb = image.getRGB(x, y);
				buffer.put((byte) (rgb >> 16)); // red
				buffer.put((byte) (rgb >> 8)); // green
				buffer.put((byte) rgb); // blue
				if (hasAlpha) {
					buffer.put((byte) (rgb >>> 24)); // alpha
				}
			}
		}
		buffer.flip();
		textureId = glGenTextures();
		glBindTexture(GL_TEXTURE_2D, textureId);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_LINEAR);
		glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_LINEAR_MIPMAP_LINEAR);
		// The rows are tightly packed, so GL must not expect them padded to 4 bytes.
		glPixelStorei(GL_UNPACK_ALIGNMENT, 1);
		glTexImage2D(GL_TEXTURE_2D, 0, hasAlpha ? GL_RGBA : GL_RGB, width, height, 0,
				hasAlpha ? GL_RGBA : GL_RGB, GL_UNSIGNED_BYTE, buffer);
	}

	public final int getTextureId() {
		return textureId;
	}
}
