package lenz.htw.coast;

import lenz.htw.coast.net.GameServer;
import lenz.htw.coast.world.World;

/**
 * Runs the simulation on its own thread. winner is volatile because the render thread polls it.
 */
public final class GameRunner implements Runnable {

    private final GameServer server;
	private final int playSeconds;
	private long deadline;
	private World world;
	public volatile int winner = 0;

	public GameRunner(final int playSeconds, final long worldSeed, World world) {
		this.playSeconds = playSeconds;
		this.world = world;
		this.server = new GameServer();
		server.startGame(worldSeed);
	}
	
	@Override
	public final void run() {
		server.startThreads(world);
		
		// total time for this game
		deadline = System.currentTimeMillis() + 1000 * playSeconds;

		long simulationTime = System.currentTimeMillis();
		
		int active;
		// Each active player's step is paced to 20 ms. Energy drains 0.002 per step, so it goes
		// from 1 to 0 in 500 steps.
		do {
			active = 3;
			for (int p=0; p<3; ++p) {
				if (server.clients[p].active) {
					server.clients[p].energy = Math.max(0f, server.clients[p].energy - 0.002f);
	                for(int i=0;i<3;++i){
	                    world.moveParticle(p,i);
	                }
					
					// next round now
					long now = System.currentTimeMillis(), duration = now - simulationTime;
					if (duration < 20) try { Thread.sleep(20 - duration); } catch (final InterruptedException ignored) {}
					// Advancing by a fixed 20 ms instead of to now lets late steps catch up by
					// skipping sleeps.
					simulationTime += 20;
				} else {
					--active;
				}
			}
		} while (active > 0 && System.currentTimeMillis() < deadline);
		
		server.stop();
		
		// determine winner
		System.out.println("\nFinal result:");
		// winner is the index plus one of the best score. A tie sets -1, but a later higher score
		// overrides it: counts 5, 5, 7 give 3. It is worked out locally and published once, so the
		// render thread never sees an intermediate value.
		int winnerScore = Integer.MIN_VALUE, best = 0;
		for (int p=0; p<3; ++p) {
			// check for winner
			if (world.ownerCounts[p] > winnerScore) {
				best = p+1;
				winnerScore = world.ownerCounts[p];
			} else if (world.ownerCounts[p] == winnerScore) {
				best = -1;
			}
		}
		winner = best;
		for (int p=0; p<3; ++p) {
			// Every player holding the top score is marked.
			System.out.println(getPlayerName(p) + ": " + world.ownerCounts[p] + //
								(world.ownerCounts[p] == winnerScore ? "  WINNER!" : ""));
			server.disableClient(p);
		}
	}

	public final String getPlayerName(final int playerNr) {
		return server.clients[playerNr].name;
	}
	public final String getWinMessage(final int playerNr) {
		return server.clients[playerNr].winMessage;
	}
	
	
	public final int getRemainingMillis() {
		if (deadline == 0) return playSeconds * 1000;
		
		int remainingMillis = (int) (deadline - System.currentTimeMillis());
		return (remainingMillis > 0) ? remainingMillis : 0;
	}
}
