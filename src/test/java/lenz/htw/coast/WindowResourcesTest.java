package lenz.htw.coast;

import org.junit.Test;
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

    @Test
    public void theWindowsShadersTextureAndFontLoad() throws Exception {
        Display.setDisplayMode(new DisplayMode(320, 200));
        Display.create();
        try {
            new ShaderProgram("postProcess");
            new MeshRenderer(new World(3)).render();
            new Renderer().draw(2, new float[] {0, 1, 0});
            new Texture("bg.jpg");
            StringBuilder names = new StringBuilder();
            for (char c = ' '; c <= '\\'; c++) {
                names.append(c);
            }
            new Font("font").drawCentered(0, 0, 0, 0.1f, names.toString());
        } finally {
            Display.destroy();
        }
    }
}
