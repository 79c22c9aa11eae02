package com.obtaren.babysitter;

import java.rmi.Remote;
import java.rmi.RemoteException;

public interface IBabysitterKeepAlive extends Remote{
	
	/**
	 * is alive.
	 * Used to check if the babysitter is running
	 */
	public int isAlive() throws RemoteException;
}
