/*
 * Connects to a game server as a player, spins until the game is running, then queries its player
 * number, score and some bot state once. While the player is alive it keeps steering bots 0, 1 and
 * 2 at fixed angles and fetching the graph.
 */
package unnamed;

import lenz.htw.coast.net.NetworkClient;

public class Client {

	public static void main(final String[] args) {
		final NetworkClient nc = new NetworkClient(null, "PLAYER", "I BIN ZIEJER!");
		// Busy-waits without sleeping until the server reports a running game.
		while (!nc.isGameRunning()) {
		}
		nc.getMyPlayerNumber();
		nc.getScore(nc.getMyPlayerNumber());
		nc.getBotSpeed(0);
		nc.getBotSpeed(2);
		nc.getBotPosition(0, 1);
		nc.getBotDirection(0);
		while (nc.isAlive()) {
			nc.changeMoveDirection(0, (float) Math.PI);
			nc.changeMoveDirection(1, (float) Math.PI / 2F);
			nc.changeMoveDirection(2, -(float) Math.PI);
			nc.getGraph();

		}

	}
}
