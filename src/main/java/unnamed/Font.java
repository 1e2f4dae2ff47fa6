/*
 * Loads a bitmap font from a resource holding a two-byte header, a table of glyph edges and then
 * the image, and draws text as one textured quad per character in immediate mode. Each table row
 * matches one row of glyphs in the texture and holds cumulative horizontal edges, so glyph j spans
 * entries j to j+1. Characters map to cells by subtracting 32 and splitting the result into row
 * and column.
 */
package unnamed;

import static org.lwjgl.opengl.GL11.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A font for rendering text on a texturized quad.
 */
public final class Font {

	private final Texture texture;

	private final int charsPerRow;

	private final int rows;

	private final float[][] glyphWidths;

	public Font(final String name) {
		try (InputStream stream = getClass().getResourceAsStream("/res/fonts/" + name + ".font")) {
			final DataInputStream in = new DataInputStream(stream);
			charsPerRow = in.readByte();
			rows = in.readByte();
			// One extra column so that row[0] is the left edge 0 and row[j] is the right edge of
			// glyph j-1.
			glyphWidths = new float[rows][charsPerRow + 1];
			float rowWidth = 0;
			for (int i = 0; i < rows; i++) {
				final float[] row = glyphWidths[i];
				row[0] = 0;
				for (int j = 1; j <= charsPerRow; j++) {
					row[j] = in.readShort();
				}
				// The last entry of a row is that row's total width; the widest row becomes the
				// divisor that turns edges into texture coordinates from 0 to 1.
				rowWidth = Math.max(rowWidth, row[charsPerRow]);
			}
			// The image is read from the same stream, directly after the glyph table.
			texture = new Texture(stream);
			for (int i = 0; i < rows; i++) {
				for (int j = 1; j <= charsPerRow; j++) {
					glyphWidths[i][j] /= rowWidth;
				}
			}
		} catch (final IOException e) {
			throw new RuntimeException("Unable to load font: " + name, e);
		}
		// Only the comparison is set here; this class never enables alpha testing.
		glAlphaFunc(GL_GEQUAL, 0.5F);
	}

	public final void drawCentered(final float x, final float y, final float z, final float size,
			final String text) {
		float stringWidth = 0;
		for (int i = 0; i < text.length(); i++) {
			// text may hold only characters from code 32 up, within rows * charsPerRow cells.
			final int c = text.charAt(i) - 32;
			final float l = glyphWidths[c / charsPerRow][c % charsPerRow];
			stringWidth += (glyphWidths[c / charsPerRow][c % charsPerRow + 1] - l)
					* charsPerRow * size / 2;
		}
		drawString(x - stringWidth / 2, y, z, size, text);
	}

	public final void drawString(float x, final float y, final float z, final float size, final String text) {
		glBindTexture(GL_TEXTURE_2D, texture.getTextureId());
		glBegin(GL_QUADS);
		for (int i = 0; i < text.length(); i++) {
			final int c = text.charAt(i) - 32;
			final float l = glyphWidths[c / charsPerRow][c % charsPerRow];
			final float r = glyphWidths[c / charsPerRow][c % charsPerRow + 1];
			// t is the top of the glyph's row, counting rows down from 1: with 8 rows, row 2 spans
			// t from 0.75 down to 0.625.
			final float t = 1F - (float) (c / charsPerRow) / rows;
			// An edge span times charsPerRow is the glyph's width relative to an average cell:
			// with 16 glyphs per row, one spanning 1/16 of the row gives a quad size/2 wide.
			final float width = (r - l) * charsPerRow * size / 2;
			glTexCoord2f(l, t);
			glVertex3f(x, y + size, z);
			glTexCoord2f(l, t - 1F / rows);
			glVertex3f(x, y, z);
			glTexCoord2f(r, t - 1F / rows);
			glVertex3f(x + width, y, z);
			glTexCoord2f(r, t);
			glVertex3f(x + width, y + size, z);
			x += width;
		}
		glEnd();
	}
}
