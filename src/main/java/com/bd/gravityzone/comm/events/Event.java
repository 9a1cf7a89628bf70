/*
 * Plain record of one stored event row as read back from the database.
 */
package com.bd.gravityzone.comm.events;

class Event {
	int		id; 
	String	type;
	int		priority;
	String	raw_data;
	String	server;
	int		unlink;
	long	ts;
}
