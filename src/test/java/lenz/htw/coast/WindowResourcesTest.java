/*
 * Opens a fresh 320 by 200 display before each test and destroys it afterwards, so each test has
 * its own OpenGL context. One test only checks that shaders, mesh and bot renderers, a texture and
 * a font load and draw without throwing. The other uploads a small PNG and reads the texture back
 * byte by byte.
 */
package lenz.htw.coast;

import static org.junit.Assert.assertArrayEquals;
import static org.lwjgl.opengl.GL11.*;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

import lenz.htw.coast.world.MeshRenderer;
import lenz.htw.coast.world.Renderer;
import lenz.htw.coast.world.World;
import unnamed.Font;
import unnamed.ShaderProgram;
import unnamed.Texture;

/** Needs a display: run under xvfb-run where there is none. */
public class WindowResourcesTest {

    @Before
    public void openWindow() throws Exception {
        Display.setDisplayMode(new DisplayMode(320, 200));
        Display.create();
    }

    @After
    public void closeWindow() {
        Display.destroy();
    }

    @Test
    public void theWindowsShadersTextureAndFontLoad() throws Exception {
        new ShaderProgram("postProcess");
        new MeshRenderer(new World(3)).render();
        new Renderer().draw(2, new float[] {0, 1, 0});
        new Texture("bg.jpg");
        StringBuilder names = new StringBuilder();
        // Builds every character from space to backslash, 61 in all, so the font must have a glyph
        // for each.
        for (char c = ' '; c <= '\\'; c++) {
            names.append(c);
        }
        new Font("font").drawCentered(0, 0, 0, 0.1f, names.toString());
    }

    @Test
    public void anRgbImageWhoseWidthIsNoMultipleOfFourLoadsUnsheared() throws Exception {
        // Three RGB pixels make a 9-byte row, not a multiple of four, which is the case where row
        // padding would shear the image.
        BufferedImage image = new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB);
        byte[] expected = new byte[18];
        for (int i = 0; i < 6; i++) {
            // y runs 1 then 0, so the expected bytes start with the image's bottom row; i = 1 puts
            // 0x204060 at (1, 1) and expects bytes 0x20, 0x40, 0x60.
            int x = i % 3, y = 1 - i / 3, rgb = 0x102030 * (i + 1);
            image.setRGB(x, y, rgb);
            expected[3 * i] = (byte) (rgb >> 16);
            expected[3 * i + 1] = (byte) (rgb >> 8);
            expected[3 * i + 2] = (byte) rgb;
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        glBindTexture(GL_TEXTURE_2D, new Texture(new ByteArrayInputStream(png.toByteArray())).getTextureId());
        // With pack alignment 1 the readback rows are 9 bytes each and fit the 18-byte buffer; the
        // default of 4 would pad each row to 12.
        glPixelStorei(GL_PACK_ALIGNMENT, 1);
        ByteBuffer pixels = BufferUtils.createByteBuffer(18);
        glGetTexImage(GL_TEXTURE_2D, 0, GL_RGB, GL_UNSIGNED_BYTE, pixels);
        byte[] actual = new byte[18];
        pixels.get(actual);
        assertArrayEquals(expected, actual);
    }
}
