/*
 * Holds one player's UDP address and port plus game state: active flag, last round, energy
 * starting at 1, name and win message.
 */
package lenz.htw.coast.net;

import java.net.InetAddress;

public final class PeerInfo {

	public InetAddress address;
	public int port;
	public volatile boolean active = true;
	public int lastRound;
	public float energy = 1f;
	public String name;
	public String winMessage;
	
	public PeerInfo(final InetAddress address, final int port) {
		this.address = address;
		this.port = port;
	}
	
}
