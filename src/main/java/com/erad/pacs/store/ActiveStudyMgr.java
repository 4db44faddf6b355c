package com.erad.pacs.store;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * The activities running on studies, counted in the database.
 */
public class ActiveStudyMgr {

	public enum Activity {
		STORESCPREG
	}

	/**
	 * Ends one activity of that kind on the study.
	 */
	public void removeActivity(String study, Activity activity) throws InterruptedException {
		try (RegistrationDBConnector rdbc = RegistrationDBConnector.instance()) {
			try (PreparedStatement ps = rdbc.nativeDB().prepareStatement(
					"UPDATE activestudies SET CNT = CNT - 1 WHERE STUDY = ? AND ACTIVITY = ?");
					PreparedStatement del = rdbc.nativeDB().prepareStatement(
							"DELETE FROM activestudies WHERE STUDY = ? AND ACTIVITY = ? AND CNT <= 0")) {
				for (PreparedStatement p : new PreparedStatement[] {ps, del}) {
					p.setString(1, study);
					p.setString(2, activity.name());
					p.executeUpdate();
				}
			} catch (SQLException e) {
				imagemed.util.Helper.defaultCatch(e);
			}
		}
	}
}
