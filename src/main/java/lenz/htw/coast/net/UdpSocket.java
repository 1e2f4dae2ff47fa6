/*
 * Wraps one DatagramSocket with two reusable fixed buffers, a single send packet and a single
 * receive packet, for either the server or a client. The server constructor receives into the
 * 128-byte inputBuffer and sends from the 1200-byte outputBuffer, while the client constructor
 * swaps them, so the buffer names follow the server's view. Callers fill or read these
 * package-private buffers directly, then call send, sendTo or receive.
 */
package lenz.htw.coast.net;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

public final class UdpSocket {

    byte[] inputBuffer = new byte[128];
    byte[] outputBuffer = new byte[1200];
    private DatagramSocket socket;
    private DatagramPacket sendPacket, receivePacket;

    /**
     * For the game server
     */
    public UdpSocket() throws SocketException {
        socket = new DatagramSocket(22135);
        receivePacket = new DatagramPacket(inputBuffer, inputBuffer.length);
        sendPacket = new DatagramPacket(outputBuffer, outputBuffer.length);
        // sendTo replaces this port and sets the address before every send.
        sendPacket.setPort(22135);
    }

    /**
     * For the game clients
     *
     * @param hostname for send packets
     */
    public UdpSocket(String hostname) throws SocketException, UnknownHostException {
        socket = new DatagramSocket();
        // The client receives the server's 1200-byte packets into outputBuffer and sends its own
        // from the 128-byte inputBuffer.
        receivePacket = new DatagramPacket(outputBuffer, outputBuffer.length); // gets reused in receive()
        sendPacket = new DatagramPacket(inputBuffer, inputBuffer.length, InetAddress.getByName(hostname), 22135);
    }

    public final void applyDefaultTimeout() throws SocketException {
        if (socket.getSoTimeout() == 0) {
            // A timeout of 0 means none, so a timeout already set through setTimeoutSeconds is
            // kept; otherwise receive fails after 2.5 seconds.
            socket.setSoTimeout(2500);
        }
    }

    public final void setTimeoutSeconds(int seconds) throws SocketException {
        socket.setSoTimeout(1000 * seconds);
    }

    public final void send() throws IOException {
        socket.send(sendPacket);
    }

    public final void sendTo(PeerInfo destination) throws IOException {
        sendPacket.setAddress(destination.address);
        sendPacket.setPort(destination.port);
        socket.send(sendPacket);
    }

    public final int receive() throws IOException {
        socket.receive(receivePacket);
        // Byte 0 is sign-extended and byte 1 masked, so bytes 0x01 0x02 give 258.
        return (receivePacket.getData()[0] << 8) | (receivePacket.getData()[1] & 0xFF);
    }

    public final InetAddress getSenderAddress() {
        return receivePacket.getAddress();
    }

    public final int getSenderPort() {
        return receivePacket.getPort();
    }
}
