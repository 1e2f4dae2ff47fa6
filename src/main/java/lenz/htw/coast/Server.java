/*
 * Starts the game and draws it. main reads the window size, game length and seed from the
 * arguments, builds the World and a GameRunner, and opens an LWJGL window. The game thread starts
 * only on the first space press. Before and after that, the render loop draws two views of the
 * same globe with each team's three particles. It then copies the depth buffer into a texture for
 * a full-screen post-process pass over the background image. Last it overlays the countdown, the
 * scores and, once GameRunner publishes a winner, a result banner. Closing the window ends main,
 * and with it the program.
 */
package lenz.htw.coast;

import static org.lwjgl.opengl.GL11.*;
import static org.lwjgl.opengl.GL12.*;
import static org.lwjgl.opengl.GL13.*;
import static org.lwjgl.opengl.GL14.*;
import static org.lwjgl.opengl.GL20.*;

import java.util.Random;

import lenz.htw.coast.world.MeshRenderer;
import lenz.htw.coast.world.Renderer;
import lenz.htw.coast.world.World;

import org.lwjgl.LWJGLException;
import org.lwjgl.input.Keyboard;
import org.lwjgl.opengl.Display;
import org.lwjgl.opengl.DisplayMode;

import unnamed.Font;
import unnamed.ShaderProgram;
import unnamed.Texture;

public class Server {

    private static GameRunner gameRunner;
	
	public static void main(final String[] args) {
		// parse parameters
		int screenWidth = 1800;
		int screenHeight = 1000;
		int gameLengthInSeconds = 60;
		long worldSeed = (new Random()).nextLong();

		// Two to four arguments override the defaults in order. Any other count prints the usage
		// text and runs with every default. A non-numeric argument makes Integer.valueOf or
		// Long.valueOf throw NumberFormatException, which ends startup.
		if (args.length >= 2 && args.length <= 4) {
			screenWidth = Integer.valueOf(args[0]);
			screenHeight = Integer.valueOf(args[1]);
			if (args.length >= 3) {
				gameLengthInSeconds = Integer.valueOf(args[2]);
				if (args.length == 4) {
					worldSeed = Long.valueOf(args[3]);
				}
			}
		} else {
			System.out.println("Start with 2-4 integer parameters:\n" + //
					"	<window width> <window height> <play time in seconds> <random seed>\n" + //
					"	defaults: 1800 1000 60 random");
		}
		// With the defaults, 1800 / 1000 gives aspectRatio 1.8. The frustum width and both globe
		// offsets below are derived from it.
		final float width = screenWidth, height = screenHeight, aspectRatio = width / height;
		System.out.println("Seed for this level: " + worldSeed);
		
		// precompute deterministic level data
		final World world = new World(worldSeed);
		
		// initialize the game
		gameRunner = new GameRunner(gameLengthInSeconds, worldSeed, world);
		final Thread gameThread = new Thread(gameRunner);
		// As a daemon, the game thread cannot keep the JVM running once the window closes and main
		// returns.
		gameThread.setDaemon(true);
		
		// open window
		try {
			Display.setDisplayMode(new DisplayMode(screenWidth, screenHeight));
			Display.create();
		} catch (final LWJGLException e) {
			throw new RuntimeException("Unable to intialize display", e);
		}
		Display.setTitle("Color On A Sphere... Totally?");
		
		// initialize OpenGL
        final ShaderProgram postProcess = new ShaderProgram("postProcess");
        // The program must be in use while its uniforms are set. bgSampler is tied to texture unit
        // 0 and depthSampler to unit 1, matching the binds in the render loop.
        glUseProgram(postProcess.getProgramId());
        glUniform1i(glGetUniformLocation(postProcess.getProgramId(), "bgSampler"), 0);
        glUniform1i(glGetUniformLocation(postProcess.getProgramId(), "depthSampler"), 1);
        glUniform2f(glGetUniformLocation(postProcess.getProgramId(), "screenDimensions"), screenWidth, screenHeight);
        glUseProgram(0);
        
        // This texture gets its storage each frame from glCopyTexImage2D. Nearest filtering means
        // depth values are never interpolated, and edge clamping keeps them from repeating at the
        // borders.
        final int depthTextureId = glGenTextures();
        glBindTexture(GL_TEXTURE_2D, depthTextureId);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MIN_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_MAG_FILTER, GL_NEAREST);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
        glTexParameteri(GL_TEXTURE_2D, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
        
        final Texture bgTex = new Texture("bg.jpg");
		final Font font = new Font("font");
		
		final MeshRenderer renderer = new MeshRenderer(world);
		final Renderer particleRenderer = new Renderer();
		glEnable(GL_CULL_FACE);
		glBlendFunc(GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA);
		glLineWidth(3f);
		
		float globeRotationY = 0f;
        // globeOffset is the fractional part of a wide aspect ratio: 1.8 gives 0.8, so the main
        // globe sits right of centre, while 2.0 or a ratio of at most 1 keeps it centred.
        // globeFrustum widens the horizontal half-extent by the ratio (1.8 × 0.65 = 1.17), so the
        // globe is not stretched.
        float globeOffset = (aspectRatio > 1f) ? (aspectRatio - (float) Math.floor(aspectRatio)) : 0f;
        float globeFrustum = aspectRatio * 0.65f;
		
		// listen for key input and wait for game start
        boolean waitingForPlayers = true;
        System.out.println("Press <space> to start the game...");
		
        // as long as the window is running...
		while (!Display.isCloseRequested()) {
			// once everyone is ready, start running the game
			if (waitingForPlayers && Keyboard.isKeyDown(Keyboard.KEY_SPACE)) {
				// The flag is cleared first, so only the first space press starts the thread; a
				// second Thread.start would throw IllegalThreadStateException.
				waitingForPlayers = false;
				gameThread.start();
			}
			
			// clear screen
			glClear(GL_COLOR_BUFFER_BIT | GL_DEPTH_BUFFER_BIT);
			
			// first planet at screen center
			glMatrixMode(GL_PROJECTION);
            // glFrustum multiplies the current matrix. This relies on both matrices having been
            // reset to identity at the end of the previous frame.
            glFrustum(-globeFrustum, globeFrustum, -0.65f, 0.65f, 1f, 150f);
			glMatrixMode(GL_MODELVIEW);
            glTranslatef(globeOffset, 0, -2.1f);
			// The angle grows by 0.6 degrees per frame, about 18 degrees per second at the 30 fps
			// cap. The corner globe reuses this angle without adding to it.
			glRotatef(globeRotationY += 0.6f, 1f, 4f, 1f);
			glEnable(GL_DEPTH_TEST);
			renderer.render();
			for(int i=0;i<3;++i){
			    // Team i uses ownerColors entries 3i+3 to 3i+5. Entries 0 to 2 are never used for
			    // a team here.
			    glColor3f(renderer.ownerColors[3*i+3], renderer.ownerColors[3*i+4], renderer.ownerColors[3*i+5]);
	            
	            for(int j=0;j<3;++j){
	                glPushMatrix();
	                // Scaling by 1.017 draws each particle marker along the same ray but 1.7%
	                // farther from the globe centre than its stored position.
	                glTranslatef(world.positions[i][j][0]*1.017f, world.positions[i][j][1]*1.017f, world.positions[i][j][2]*1.017f);
	                particleRenderer.draw(j, world.velocities[i][j]);
	                glPopMatrix();
	            }
	        }
			
			// second planet in corner
			glLoadIdentity();
            // The corner globe sits on the opposite side, 1.3 times as far off centre (-1.04 with
            // the default size). It is turned 225 degrees about the vertical axis and shrunk to
            // 70%.
            glTranslatef(-globeOffset * 1.3f, 0, -2.1f);
            glRotatef(225, 0f, 1f, 0f);
			glRotatef(globeRotationY, 1f, 4f, 1f);
			glScalef(0.7f, 0.7f, 0.7f);
			glEnable(GL_DEPTH_TEST);
			renderer.render();
			
			for(int i=0;i<3;++i){
                glColor3f(renderer.ownerColors[3*i+3], renderer.ownerColors[3*i+4], renderer.ownerColors[3*i+5]);
                for(int j=0;j<3;++j){
                    glPushMatrix();
                    glTranslatef(world.positions[i][j][0]*1.017f, world.positions[i][j][1]*1.017f, world.positions[i][j][2]*1.017f);
                    particleRenderer.draw(j, world.velocities[i][j]);
                    glPopMatrix();
                }
            }
			
			// render background image
            glDisable(GL_DEPTH_TEST);
            glActiveTexture(GL_TEXTURE1);
            glBindTexture(GL_TEXTURE_2D, depthTextureId);
            // This copy must follow all 3D drawing of the frame, so the texture on unit 1 holds
            // the depth of both globes and their particles.
            glCopyTexImage2D(GL_TEXTURE_2D, 0, GL_DEPTH_COMPONENT16, 0, 0, screenWidth, screenHeight, 0);
            glActiveTexture(GL_TEXTURE0);
            glBindTexture(GL_TEXTURE_2D, bgTex.getTextureId());
            glUseProgram(postProcess.getProgramId());
            glMatrixMode(GL_PROJECTION);
            glLoadIdentity();
            glMatrixMode(GL_MODELVIEW);
            glLoadIdentity();
            // With identity matrices this quad spans clip space from -1 to +1 and so covers the
            // whole window. Depth testing is off, so the globes' depth cannot reject it.
            glBegin(GL_QUADS);
                glVertex2i(-1, -1);
                glVertex2i(+1, -1);
                glVertex2i(+1, +1);
                glVertex2i(-1, +1);
            glEnd();
            glUseProgram(0);
            // Resetting both matrices here lets the next frame's glFrustum and glTranslatef start
            // from identity. The HUD below also draws in these identity coordinates.
            glMatrixMode(GL_PROJECTION);
            glLoadIdentity();
            glMatrixMode(GL_MODELVIEW);
            glLoadIdentity();
            glEnable(GL_TEXTURE_2D);
            glEnable(GL_ALPHA_TEST);
            
            // The countdown takes a team's colour only when that team's score is strictly above
            // both others; any tie for the lead leaves it white.
            if(world.ownerCounts[0] > world.ownerCounts[1] && world.ownerCounts[0] > world.ownerCounts[2]){
                glColor3f(renderer.ownerColors[3], renderer.ownerColors[4], renderer.ownerColors[5]);
            } else if(world.ownerCounts[1] > world.ownerCounts[0] && world.ownerCounts[1] > world.ownerCounts[2]){
                glColor3f(renderer.ownerColors[6], renderer.ownerColors[7], renderer.ownerColors[8]);
            } else if(world.ownerCounts[2] > world.ownerCounts[0] && world.ownerCounts[2] > world.ownerCounts[1]){
                glColor3f(renderer.ownerColors[9], renderer.ownerColors[10], renderer.ownerColors[11]);
            }else{
                glColor3f(1f, 1f, 1f);
            }
			// Until the game thread sets its deadline, getRemainingMillis returns the full length,
			// so 60 shows while waiting with the default.
			font.drawString(-0.98f, +0.69f, 0f, 0.24f, String.valueOf(gameRunner.getRemainingMillis() / 1000));
			for (int team = 0; team < 3; ++team) {
				//set color to corresponding color
				glColor3f(renderer.ownerColors[3*team+3], renderer.ownerColors[3*team+4], renderer.ownerColors[3*team+5]);
				//draw stats
			    font.drawString(-0.98f, -0.73f - 0.12f*team, 0f, 0.09f, gameRunner.getPlayerName(team) + ": " + world.ownerCounts[team]);
			}
			// winner stays 0 while the game runs. GameRunner sets it once, to the winning index
			// plus one or to -1 for a tie.
			if (gameRunner.winner != 0) {
				// dim screen
				glDisable(GL_TEXTURE_2D);
				glEnable(GL_BLEND);
				// With the blend function set earlier, alpha 0.5 halves the brightness of the band
				// from y = -0.5 to 0.5 behind the result text. Texturing is off, so the band is a
				// flat colour.
				glColor4f(0f,0f,0f,0.5f);
					glBegin(GL_QUADS);
					glVertex3f(-1.0f,0.5f,-1.0f);
					glVertex3f(-1.0f,-0.5f,-1.0f);
					glVertex3f(1.0f,-0.5f,-1.0f);
					glVertex3f(1.0f,0.5f,-1.0f);
					glEnd();
				glDisable(GL_BLEND);
				glEnable(GL_TEXTURE_2D);
				
				// draw winner message
				if (gameRunner.winner > 0) {
				    // For example, winner 2 means player index 1, whose colour starts at
				    // ownerColors[6].
				    int winner = gameRunner.winner - 1;
				    glColor3f(renderer.ownerColors[3*winner+3], renderer.ownerColors[3*winner+4], renderer.ownerColors[3*winner+5]);
					font.drawCentered(+0.0f - 2*0.05f, +0.4f - 0.25f, -1.0f, 0.22f, gameRunner.getPlayerName(winner));
					font.drawString(-0.0f - 2*0.05f, -0.1f - 0.2f, -1.0f, 0.4f, "WINS!");
					font.drawCentered(+0.00f, -0.17f - 0.27f, 0f, 0.1f, gameRunner.getWinMessage(winner));
				} else { // tie
				    glColor3f(1.0f,1.0f,1.0f);
					font.drawCentered(+0.00f, -0.0f - 0.27f, -1.0f, 0.6f, "DRAW!");
				}
			}
			
			glDisable(GL_ALPHA_TEST);
			glDisable(GL_TEXTURE_2D);
			
			// render new frame
			Display.update();
			// Capping the loop at 30 frames per second also fixes the globe's rotation speed.
			Display.sync(30);
		}
	}

}
