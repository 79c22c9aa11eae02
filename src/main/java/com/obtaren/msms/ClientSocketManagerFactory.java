/*
 * Opens SSL client sockets for RMI and keeps each open one in a shared static queue, so that
 * closeSockets can close every socket this factory made. createSocket wraps a default SSL socket
 * in a ClientSocket, connects it with the configured timeout, and only then adds it to the queue.
 * Each ClientSocket removes itself from the queue when it is closed, before the underlying close.
 */
package com.obtaren.msms;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.net.ssl.SSLSocketFactory;
import javax.rmi.ssl.SslRMIClientSocketFactory;

import org.apache.log4j.Logger;

public class ClientSocketManagerFactory extends SslRMIClientSocketFactory implements Serializable {
  	private static final long serialVersionUID = -4741596768150404389L;

	private final static Logger log = Logger.getLogger(ClientSocketManagerFactory.class);

  	/**
  	 * Sockets join this queue only after connect succeeds, so a socket whose connect throws is
  	 * never tracked.
  	 */
  	public static ConcurrentLinkedQueue<Socket> sockets = new ConcurrentLinkedQueue<Socket>();
        
	/**
	 * Inner (non-static) class, so each instance refers back to the factory that created it.
	 */
	public class ClientSocket extends WrappedSocket{

		public ClientSocket(String host, Socket socket) {
			super(socket);
			if (log.isDebugEnabled())
				log.debug(String.format("Created client socket for host %s", host));

		}

		@Override
		public synchronized void close() throws IOException {
			if (log.isDebugEnabled())
				log.debug(String.format("Closing socket for host %s", getRemoteSocketAddress()));
			
			if (sockets == null) {
				log.error(String.format("No sockets list for host %s ", getRemoteSocketAddress()));
			}
			else {
				// An error is logged when the socket is not in the queue, which happens when close
				// is called a second time.
				if (!sockets.remove(this)) {
					log.error(String.format("Socket is not in the list for host %s ", getRemoteSocketAddress()));						
				}
				else {
					if (log.isDebugEnabled())
						log.debug("Socket removed from list");
				}
			}
			super.close();
		}
	}

	private int connectTimeout;

	public ClientSocketManagerFactory(int connectTimeout) {
		this.connectTimeout = connectTimeout;
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		// The host is passed only for the debug message; the address is given at connect below.
		Socket socket = new ClientSocket(host, SSLSocketFactory.getDefault().createSocket());
		// A timeout of 0 makes Socket.connect wait with no limit.
		socket.connect(new InetSocketAddress(host, port), connectTimeout);
		sockets.add(socket);
		return socket;
	}
	
	public static void closeSockets() throws IOException {
		log.info("Closing all client sockets");
		// ConcurrentLinkedQueue iterators tolerate concurrent removal, so each close can remove
		// its socket from the queue while this loop is still walking it.
		for (Iterator<Socket> iterator = sockets.iterator(); iterator.hasNext();) {
			Socket socket = iterator.next();
			socket.close();
		}		
	}

}
