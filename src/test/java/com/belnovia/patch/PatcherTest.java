package com.belnovia.patch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;

import org.junit.Test;

public class PatcherTest {

	@Test
	public void mappedDevicesExpire6500DaysFromNowAndUnmappedKeepTheirs() throws Exception {
		Connection c = DriverManager.getConnection("jdbc:postgresql://localhost/wikid", "postgres", "");
		Statement st = c.createStatement();
		// users of devicemaps 1 and 2, a user whose devicemap 4 does not exist; devicemap 3 has no user
		st.execute("delete from full_usermap; delete from full_devicemap; delete from full_devices;"
				+ " insert into full_usermap values (1), (2), (4);"
				+ " insert into full_devicemap values (1, 11, '2000-01-01'), (2, 12, null), (3, 13, '2000-01-01');"
				+ " insert into full_devices values (11, '2000-01-01'), (12, null), (13, '2000-01-01')");

		long before = System.currentTimeMillis();
		Patcher.main(new String[0]);
		long after = System.currentTimeMillis();

		// 6500 days is 561,600,000,000 ms, too big for int, hence 6500L.
		long days6500 = 6500L * 24 * 60 * 60 * 1000;
		long old = Timestamp.valueOf("2000-01-01 00:00:00").getTime();
		ResultSet rs = st.executeQuery("select id_devicemap = 3, init_expire from full_devicemap"
				+ " union all select deviceid = 13, init_expire from full_devices");
		int patched = 0;
		while (rs.next()) {
			long expire = rs.getTimestamp(2).getTime();
			// Devicemap 3 and device 13 have no user, so they keep their old expiry.
			if (rs.getBoolean(1)) {
				assertEquals(old, expire);
			} else {
				// Patcher reads the clock between before and after, so a patched expiry must fall
				// in that window shifted by 6500 days.
				assertTrue(expire >= before + days6500 && expire <= after + days6500);
				patched++;
			}
		}
		// Devicemaps 1 and 2 and devices 11 and 12, including the two that started null.
		assertEquals(4, patched);
		c.close();
	}
}
