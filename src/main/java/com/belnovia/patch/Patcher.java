/*
 * Sets one expiration timestamp, 6500 days after the run time, on each devicemap listed in
 * full_usermap and on the first device found for it. main opens the PostgreSQL connection into the
 * shared static field and then runs the patch, which needs that connection to be set first.
 */
package com.belnovia.patch;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.Date;

public class Patcher {

	/**
	 * Set once by main and read by applyExpirationPatch; it stays null if the connection fails.
	 */
	private static Connection pgConnection;
	
	public static void main(String[] args) {
		try {
			Class.forName("org.postgresql.Driver");
			pgConnection = DriverManager.getConnection("jdbc:postgresql://localhost/wikid", "postgres", "");
		} catch (ClassNotFoundException e) {
			System.out.println("Fatal: Couldn't load database driver.");
			e.printStackTrace();
			// Exit code 255 marks a missing driver class, while 254 below marks a failed
			// connection.
			System.exit(255);
		} catch (SQLException e) {
			System.out.println("Fatal: Couldn't load database driver.");
			e.printStackTrace();
			System.exit(254);
		}
		
		// Reached only after a successful connection, since both failure paths exit first.
		applyExpirationPatch();
		
		System.out.println("Patch operations complete.");
	}

	private static void applyExpirationPatch() {
		System.out.println("Applying device expiration patch ...");
		try {
			long id_devicemap, deviceid;
			// Computed once before the loop, so every row gets the same expiry value.
			long now = new Date().getTime();
			// 6500 days from now, in milliseconds
			long expire = now + 561600000000L;
		
			PreparedStatement userSelect = pgConnection.prepareStatement("select id_devicemap from full_usermap");
			
			PreparedStatement deviceSelect = pgConnection.prepareStatement("select deviceid from full_devicemap where id_devicemap=?");
			
			PreparedStatement devMapUpdt = pgConnection.prepareStatement("update full_devicemap set init_expire=? where id_devicemap=?");
			
			PreparedStatement deviceUpdt = pgConnection.prepareStatement("update full_devices set init_expire=? where deviceid=?");
			
			ResultSet usersRS = userSelect.executeQuery();
			while (usersRS.next()) {
				id_devicemap = usersRS.getLong(1);
				
				deviceSelect.setLong(1, id_devicemap);
				ResultSet deviceRS = deviceSelect.executeQuery();
				// Only the first matching row is used; a devicemap with no device still gets its
				// own expiry updated below.
				if (deviceRS.next()) {
					deviceid = deviceRS.getLong(1);
					
					deviceUpdt.setTimestamp(1, new Timestamp(expire));
					deviceUpdt.setLong(2, deviceid);
					deviceUpdt.execute();
					
					System.out.println("Updated expiration for deviceid: " + deviceid);
				}
				
				devMapUpdt.setTimestamp(1, new Timestamp(expire));
				devMapUpdt.setLong(2, id_devicemap);
				devMapUpdt.execute();
				
				System.out.println("Updated expiration for devicemap ID:" + id_devicemap);
			}
			
			System.out.println("Device expiration patch complete.");
		} catch (SQLException e) {
			// A failure ends the loop at that row; under JDBC's default auto-commit, updates
			// already executed stay applied.
			e.printStackTrace();
			System.out.println("Application of device expiration patch failed.");
		}
	}
}
