/*
 * Lets an existing connected socket be passed wherever a Socket subclass is expected, by routing
 * each overridden call to it. The wrapper's own inherited state comes from the no-argument Socket
 * constructor and stays unconnected, so any Socket method not overridden here acts on that state
 * rather than on the wrapped connection.
 */
package com.obtaren.msms;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;

/**
 * A socket that forwards its calls to the socket it wraps.
 */
public class WrappedSocket extends Socket {

	/**
	 * Holds all connection, stream and option state; the wrapper keeps none of its own.
	 */
	private final Socket socket;

	public WrappedSocket(Socket socket) {
		this.socket = socket;
	}

	@Override
	public void connect(SocketAddress endpoint, int timeout) throws IOException {
		socket.connect(endpoint, timeout);
	}

	@Override
	public InputStream getInputStream() throws IOException {
		return socket.getInputStream();
	}

	@Override
	public OutputStream getOutputStream() throws IOException {
		return socket.getOutputStream();
	}

	/**
	 * The synchronized modifier locks the wrapper, not the wrapped socket.
	 */
	@Override
	public synchronized void close() throws IOException {
		socket.close();
	}

	@Override
	public SocketAddress getRemoteSocketAddress() {
		return socket.getRemoteSocketAddress();
	}

	@Override
	public InetAddress getInetAddress() {
		return socket.getInetAddress();
	}

	@Override
	public int getPort() {
		return socket.getPort();
	}

	@Override
	public void setTcpNoDelay(boolean on) throws SocketException {
		socket.setTcpNoDelay(on);
	}

	@Override
	public void setKeepAlive(boolean on) throws SocketException {
		socket.setKeepAlive(on);
	}

	@Override
	public synchronized void setSoTimeout(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}

	@Override
	public synchronized int getSoTimeout() throws SocketException {
		return socket.getSoTimeout();
	}

	@Override
	public boolean isConnected() {
		return socket.isConnected();
	}

	@Override
	public boolean isClosed() {
		return socket.isClosed();
	}
}
